/*
 * Turns a throwable into the text sent to Google Analytics: the full stack trace, prefixed by the
 * app's package name and, when the package manager can report them, its version code and version
 * name.
 */
package com.weltenex.analytics;

import android.content.pm.PackageInfo;

import com.google.analytics.tracking.android.ExceptionParser;
import com.weltenex.WelteNexApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnalyticsExceptionParser implements ExceptionParser {

    WelteNexApplication app;

    public AnalyticsExceptionParser(WelteNexApplication app){
        this.app = app;
    }
	@Override
	public String getDescription(String thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

		String s;
		// If the package lookup throws, the description still has the package name and stack
		// trace, only without version details.
		try {
		     PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		     s = "App: " + app.getPackageName() + 
		    		 ", VersionCode: " + pInfo.versionCode + 
		    		 ", VersionNumber: " + pInfo.versionName + 
		    		 "\n\nException: " + sw.toString();
		} catch (Exception e) {
			s = "App: " + app.getPackageName() +  
		    		 "\n\nException: " + sw.toString();
		}
	    return s;
	}

}
