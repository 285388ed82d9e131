/*
 * Fills in the shared ApplicationConfiguration settings once, when the class is first loaded and
 * before any instance exists. It sets the web service address, package name, website host and
 * analytics key, then the keyed options for logos, the sign-up code switch, the custom dashboard
 * activity and the licence URL. It calls setupNewStyleMenu last.
 */
package com.weltenex.aalborglife;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class AalborgLifeApplication extends WelteNexApplication {

    static {
        setupApplication();
    }

    private static void setupApplication() {
        try {
            ApplicationConfiguration.WEBSERVICE_URL = new URL("https://webservice.example/plugins/sample/json");
        } catch (MalformedURLException e) {
            WelteNexApplication.LogError(e);
        }

        ApplicationConfiguration.PACKAGE_NAME = "com.weltenex.aalborglife";
        ApplicationConfiguration.WEBSITE_HOSTNAME = "sample.example";
        ApplicationConfiguration.FLURRY_ANALYTICS_KEY = "YOUR_FLURRY_API_KEY";

        ApplicationConfiguration.set("slide_menu.logo", R.drawable.menu_slide_logo);
        ApplicationConfiguration.set("dashboard.header_logo", R.drawable.menu_slide_logo);
        ApplicationConfiguration.set("signup_welcome.use_signupcode", true);
        ApplicationConfiguration.set("app.custom_dashboard", SwipableDashboardActivity.class);
        ApplicationConfiguration.set("signup.eula_url", "http://content.example/content/pdf/sample/terms_sample.pdf");

        ApplicationConfiguration.setupNewStyleMenu();
    }
}
