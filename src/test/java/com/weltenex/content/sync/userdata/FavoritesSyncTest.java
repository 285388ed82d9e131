/*
 * Checks favourites against the server in both directions. A favourite created on the server is
 * visible locally after login. A local add and a local remove are then pushed by a requested sync.
 * The server then lists the food as a live favourite, and the activity with a deletion time.
 * Locally, one favourite row remains and no row is waiting to be pushed.
 */
package com.weltenex.content.sync.userdata;

import com.weltenex.AppTestCase;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFavorites;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class FavoritesSyncTest extends AppTestCase {
	@Test
	public void favouritesAreListedCreatedAndDeletedOnTheServer() throws Exception {
		// Made on another device: the walk (activity 101) is a favourite.
		serverCall("test", "test1234", "favorite", "operation", "create", "entitycode", 2, "entityid", 101);
		loginAs("test", "test1234");
		// Entity code 2 is used for activities in this test, and 1 for foods.
		assertTrue(app.content.favorites.isEntityFavorite(app, 2, 101));

		// The apple (food 202) becomes one, the walk stops being one.
		app.content.favorites.addFavorite(app, 1, 202);
		app.content.favorites.removeFavorite(app, 2, 101);
		// runRequestedSync returns true here, which the test takes as the sync having run.
		assertTrue(runRequestedSync());

		JSONArray foods = serverCall("test", "test1234", "favorite", "operation", "list", "entitycode", 1).getJSONArray("favorites");
		assertEquals(1, foods.length());
		assertEquals(202, foods.getJSONObject(0).getLong("entityid"));
		// The new favourite carries no deletion time.
		assertFalse(foods.getJSONObject(0).has("timestamp_deleted"));
		JSONObject walk = serverCall("test", "test1234", "favorite", "operation", "list", "entitycode", 2).getJSONArray("favorites")
				.getJSONObject(0);
		assertEquals(101, walk.getLong("entityid"));
		// A removed favourite stays in the server's list, marked with timestamp_deleted.
		assertTrue(walk.has("timestamp_deleted"));

		assertFalse(app.content.favorites.isEntityFavorite(app, 2, 101));
		// One local row remains (the apple), and no row still has a remote_state other than 0.
		assertEquals(1, new QueryBuilder(TableFavorites._CONTENT_URI).whereUserId(app.getUserId_2()).queryCount(app));
		assertEquals(0, new QueryBuilder(TableFavorites._CONTENT_URI).whereUserId(app.getUserId_2()).whereRemoteStateNotEquals(0)
				.queryCount(app));
	}
}
