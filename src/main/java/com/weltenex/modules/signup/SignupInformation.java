/*
 * Holds the answers gathered during signup in static fields, so one copy is shared by every screen
 * in the process. A static initializer calls clear() so the fields start with the defaults clear()
 * sets: empty strings, zero, or null. fillUp puts sample values into a subset of the fields and
 * leaves the others unchanged.
 */
package com.weltenex.modules.signup;

import com.weltenex.content.sync.appdata.ProfileDataSynchronizer;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * Information collected through the signup process, held in a single class for ease of use.
 * <p/>
 * Always use {@link #clear()} to clear all fields.
 */
public class SignupInformation {

    public static String fornavn;
    public static String efternavn;
    public static long mobil;
    /**
     * A Boolean, not a boolean, so null can mean the question has not been answered yet; the other
     * boxed fields work the same way.
     */
    public static Boolean male;
    public static DateMidnight birthday;

    public static String signupCode;

    public static String brugernavn;

    public static String email;
    public static String email_2;

    public static String kodeord;
    public static String kodeord_2;

    public static Double hoejde;

    public static Double vaegt;

    public static Boolean ryger;

    public static ProfileDataSynchronizer.SignupQuestionsResult.Team team;

    public static ProfileDataSynchronizer.SignupQuestionsResult.Goal goal;

    public static Double oensket_slutvaegt;
    public static Integer oensket_varighed;

    public static ProfileDataSynchronizer.SignupQuestionsResult.MotivationAnswer motivation;

    /**
     * clear() does not touch these two fields, so they keep any value written to them across
     * resets.
     */
    public static String SIGNUP_QUESTION_GOAL_QUESTION = "";
    public static String SIGNUP_QUESTION_SMOKING_QUESTION = "";

    static {
        // Runs once when the class loads, so the fields never start out with the JVM defaults.
        clear();
    }

    public static void clear() {
        fornavn = "";
        efternavn = "";
        mobil = 0;
        male = null;
        birthday = null;

        signupCode = "";

        brugernavn = "";

        email = "";
        email_2 = "";

        kodeord = "";
        kodeord_2 = "";

        hoejde = null;

        vaegt = null;

        ryger = null;

        team = null;

        goal = null;

        oensket_slutvaegt = null;
        oensket_varighed = null;

        motivation = null;
    }

    /**
     * Leaves signupCode, hoejde, vaegt, team, goal and motivation as they were.
     */
    private static void fillUp() {
        fornavn = "Test";
        efternavn = "Testersen";
        mobil = 12345678;
        // Sets the birthday to exactly 18 years before today's midnight in Copenhagen time.
        birthday = DateTools.midnightTodayCopenhagen().minusYears(18);
        male = true;
        brugernavn = "testuser";
        email = "testuser@mail.example";
        email_2 = "testuser@mail.example";
        kodeord = "testpass";
        kodeord_2 = "testpass";
        ryger = false;
        oensket_slutvaegt = 69.0;
        oensket_varighed = 10;
    }
}
