/*
 * Checks route synchronization with route sync switched on. The test checks that after login the
 * server's routes are in the local table, and that a locally inserted route waiting for upload is
 * pushed, shows up on the server and is replaced locally by the server's copy.
 */
package com.weltenex.modules.route;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltenex.AppTestCase;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.sync.appdata.RouteSynchronizer;
import com.weltenex.database.tables.TableRoutes;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class RouteTest extends AppTestCase {
	@After
	public void disableRoutes() {
		// The configuration outlives a single test, so the flag is switched off again after each
		// test whatever its outcome.
		ApplicationConfiguration.set(RouteSynchronizer.CONFIG_ENABLE, false);
	}

	@Test
	public void routesComeDownAndAUsersRouteGoesUp() throws Exception {
		// This app leaves route sync off; a partner app that records routes turns it on.
		ApplicationConfiguration.set(RouteSynchronizer.CONFIG_ENABLE, true);
		loginAs("test", "test1234");
		Cursor c = new QueryBuilder(TableRoutes._CONTENT_URI).select(TableRoutes._ALL_FIELDS).wherePartnerId(app.getPartnerId())
				.orderBy(TableRoutes.REMOTE_ID).query(app);
		// The server has two routes; ordering by remote id puts the one checked below first.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		RouteContent.Route park = RouteContent.Route.fromCursor(c);
		c.close();
		assertEquals(Long.valueOf(701), park.remoteId);
		assertEquals("Rundt om Østre Anlæg", park.title);
		assertEquals(5, park.points.length);
		assertEquals(9.942, park.points[1].longitude, 1e-9);

		// A route the user walked, as a route recorder stores it: not uploaded yet.
		ContentValues route = new ContentValues();
		route.put("partner_id", app.getPartnerId());
		route.put("title", "Min tur");
		route.put("text", "Til bageren og hjem");
		// Points are a flat JSON array of latitude and longitude pairs. Two points give four
		// numbers, matching point_count 2 and the four coordinates the server returns.
		route.put("points", "[57.04,9.93,57.041,9.935]");
		route.put("start_latitude", 57.04);
		route.put("start_longitude", 9.93);
		route.put("length", 0);
		route.put("point_count", 2);
		route.put("creator_id", app.getUserId_2());
		route.put("timestamp_created", System.currentTimeMillis());
		route.put("remote_state", 1);
		app.getContentResolver().insert(TableRoutes._CONTENT_URI, route);
		app.content.requestPush(SynchronizerType.UserRoutes);
		assertTrue(runRequestedSync());

		JSONArray onServer = serverCall("test", "test1234", "listRoutes", "timestamp_updated_last", 0).getJSONArray("routes");
		// The server now has three routes, and the uploaded one comes last, at index 2.
		assertEquals(3, onServer.length());
		assertEquals("Min tur", onServer.getJSONObject(2).getString("title"));
		assertEquals(4, onServer.getJSONObject(2).getJSONArray("coordinates").length());
		// The local row gave way to the server's copy.
		assertEquals(0, new QueryBuilder(TableRoutes._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereRemoteStateDirty().queryCount(app));
		// Exactly one local row carries the id the server gave the new route.
		assertEquals(1, new QueryBuilder(TableRoutes._CONTENT_URI).wherePartnerId(app.getPartnerId()).whereColumnEquals(TableRoutes.REMOTE_ID,
				onServer.getJSONObject(2).getLong("id")).queryCount(app));
	}
}
