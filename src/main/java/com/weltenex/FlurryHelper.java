/*
 * Wraps the Flurry analytics agent for one application instance, and checks isFlurryEnabled before
 * every call so that nothing reaches the agent when no analytics key is configured or the app is
 * in debugging mode. The public constants are the event names and parameter keys that callers pass
 * to the logEvent overloads. Several keys share the same string, so within one parameter map they
 * collapse into a single entry. Session start and end, error reports and user attributes go
 * straight to the agent after the same check.
 */
package com.weltenex;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.weltenex.config.ApplicationConfiguration;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper
{
    /**
     * Event name pattern with a single %s placeholder, filled in with String.format.
     */
    public static final String EVENT_ACTIVITY_STARTED_FORMAT = "Åben %s";
    public static final String PARAM_ARTICLE_NAME = "Artikel";
    public static final String PARAM_ARTICLE_CATEGORY_NAME = "Kategori";

    public static final String PARAM_EXERCISE_GUIDE_CATEGORY_NAME = "Kategori";
    public static final String PARAM_QUIZ_NAME="Quiz";
    public static final String PARAM_QUIZ_CATEGORY_NAME="Kategori";

    public static final String PARAM_RECIPES_RECIPE_NAME ="Opskrift";
    public static final String PARAM_RECIPES_RECIPE_CATEGORY_NAME ="Kategori";

    public static final String PARAM_TEST_DIG_SELV_TEST_NAME = "Test";
    public static final String PARAM_DEBAT_CATEGORY_NAME = "Kategori";
    public static final String PARAM_DEBAT_THREAD_NAME = "Emne";
    public static final String PARAM_DEBAT_GROUP_NAME = "Gruppe";

    public static final String PARAM_VIDEOS_GROUP_NAME = "Gruppe";
    public static final String PARAM_VIDEOS_CATEGORY_NAME = "Kategori";
    public static final String PARAM_VIDEOS_TYPE_NAME = "Type";
    public static final String PARAM_VIDEOS_VIDEO_NAME = "Video";

    public static final String EVENT_DIN_DAG_KVIK_TAST_SAVE = "Kvik tast: 'Gem' knap";
    public static final String EVENT_HELP_SHOWN = "Vis hjælp";

    public static final String EVENT_LOGIN_ERROR = "Login Error";
    public static final String EVENT_LOGIN_ERROR_PARAM_REASON = "Reason";

    private WelteNexApplication app;

    public FlurryHelper(WelteNexApplication app)
    {
        this.app = app;
    }

    public boolean isFlurryEnabled()
    {
        // Both conditions are read on each call, so every method below does nothing whenever the
        // key is null or DEBUGGING is set.
        return ApplicationConfiguration.FLURRY_ANALYTICS_KEY != null && !WelteNexApplication.DEBUGGING;
    }

    public void logEvent(String event)
    {
        if (isFlurryEnabled()) {
            app.logVerbose("Log Flurry event [%s]", event);
            FlurryAgent.logEvent(event);
        }
    }

    public void logEvent(String event, Map<String, String> params)
    {
        // A null map falls back to the plain overload, so the event is still logged, only without
        // parameters.
        if(params == null) {
            logEvent(event);
        } else if (isFlurryEnabled()) {
            app.logVerbose("Log Flurry event [%s]: %s", event, params);
            FlurryAgent.logEvent(event, params);
        }
    }

    /**
     * Takes alternating key/value pairs, e.g. logEvent("x", "a", 1, "b", 2) sends {a=1, b=2}. Each
     * element is turned into a string with toString, so a null element throws NullPointerException
     * and a repeated key keeps its last value.
     */
    public void logEvent(String event, Object... params)
    {
        if (isFlurryEnabled()) {
            // The length check runs only when analytics is enabled, so an odd count passes
            // silently while disabled.
            if (params.length % 2 != 0) throw new IllegalArgumentException(String.format("Odd number of parameters in params (%d)", params.length));
            Map<String, String> paramsMap = new HashMap<>(params.length / 2);
            for (int i = 0; i < params.length; i += 2) {
                paramsMap.put(params[i].toString(), params[i + 1].toString());
            }
            app.logVerbose("Log Flurry event [%s]: %s", event, paramsMap);
            FlurryAgent.logEvent(event, paramsMap);
        }
    }

    public void logError(String errorId, String message, String e)
    {
        if (isFlurryEnabled())
            FlurryAgent.onError(errorId, message, e);
    }

    public void startSession(Context context)
    {
        if (isFlurryEnabled())
            FlurryAgent.onStartSession(context, ApplicationConfiguration.FLURRY_ANALYTICS_KEY);
    }

    public void endSession(Context context)
    {
        if (isFlurryEnabled())
            FlurryAgent.onEndSession(context);
    }

    /**
     * Age comes from the profile's birthday via getAge, and the username, not the numeric id, is
     * sent as the user id.
     */
    public void userLogin(LoginProfile loginProfile)
    {
        if (isFlurryEnabled()) {
            FlurryAgent.setUserId(loginProfile.username);
            FlurryAgent.setAge(loginProfile.getAge());
            // 1 = male, 0 = female
            FlurryAgent.setGender(loginProfile.genderMale ? (byte) 1 : (byte) 0);
        }
    }
}
