package com.weltenex.content.sync;

/**
 * The kinds of content that are synchronized. The name is sent as the "only_sync_type" extra and
 * as the "content_type_synced" extra of SyncAdapter.SyncBroadcast.
 * 
 * A full sync runs the synchronizers in this order: reference data first, Ratings after the
 * tables it rates, the user's own data next, and Users last, because it collects the user ids
 * that the other tables hold.
 */
public enum SynchronizerType {
	ProfileData,
	Activities,
	ActivityBurn,
	ExerciseGuide,
	Foods,
	Articles,
	DidYouKnow,
	GoalsPredefined,
	HelpTexts,
	News,
	Quizzes,
	Tests,
	Recipes,
	Ratings,
	Resources,
	Routes,
	Videos,
	Diary,
	Exercise,
	Favorites,
	Goals,
	Kost,
	Mailbox,
	Measurements,
	Notifications,
	QuizResults,
	SmokingPattern,
	SocialScores,
	Task,
	UserRoutes,
	Wellbeings,
	Users
}
