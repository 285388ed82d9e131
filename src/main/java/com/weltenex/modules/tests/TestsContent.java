package com.weltenex.modules.tests;

import com.weltenex.WelteNexApplication;

/**
 * The fitness tests ("listTests") are kept in their own table, and each also gets a row among the
 * quizzes, in one "Motion" quiz category per partner. Those rows need ids of their own that
 * cannot meet the server's quiz and category ids, which are positive: they are negative, and the
 * partner id is part of them, as the quiz tables hold every partner's rows.
 */
public class TestsContent {

	/**
	 * Below the quiz favourites category (QuizContent.QUIZ_CATEGORY_FAVORITE_ID, -10000).
	 */
	private static final int TESTS_MOTION_CATEGORY_ID_BASE = -20000;

	/**
	 * Room for 100000 test ids per partner.
	 */
	private static final int TESTS_MOTION_ID_BASE = -1000000;
	private static final int TESTS_PER_PARTNER = 100000;

	private final WelteNexApplication app;

	public TestsContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The id of the partner's "Motion" tests category, e.g. -20003 for partner 3.
	 */
	public static int getTestsMotionCategoryId(int partnerId) {
		return TESTS_MOTION_CATEGORY_ID_BASE - partnerId;
	}

	/**
	 * The quiz id of the partner's test testId, e.g. -1300012 for test 12 of partner 3.
	 */
	public static int getTestsMotionId(int partnerId, int testId) {
		return TESTS_MOTION_ID_BASE - partnerId * TESTS_PER_PARTNER - testId;
	}
}
