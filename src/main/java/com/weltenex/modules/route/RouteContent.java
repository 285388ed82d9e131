package com.weltenex.modules.route;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableRoutes;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Routes (TableRoutes): the partner's routes synced down by RouteSynchronizer, and routes a user
 * made, which UserRouteSynchronizer uploads. A route's points are stored in the column "points"
 * as one JSON array [lat0, lon0, lat1, lon1, ...].
 */
public class RouteContent {

	public static class Point {
		public final double latitude;
		public final double longitude;

		public Point(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static class Route {
		/**
		 * The local row id.
		 */
		public final long id;
		/**
		 * The server's id; null for a route not uploaded yet.
		 */
		public final Long remoteId;
		public final String title;
		public final String text;
		public final Point[] points;

		public Route(long id, Long remoteId, String title, String text, Point[] points) {
			this.id = id;
			this.remoteId = remoteId;
			this.title = title;
			this.text = text;
			this.points = points;
		}

		/**
		 * The route of the cursor's current row (columns by name, as in TableRoutes).
		 */
		public static Route fromCursor(Cursor c) {
			int remoteIdIndex = c.getColumnIndex(TableRoutes.REMOTE_ID);
			Long remoteId = c.isNull(remoteIdIndex) ? null : Long.valueOf(c.getLong(remoteIdIndex));
			return new Route(c.getLong(c.getColumnIndex(TableRoutes.ID)), remoteId,
					c.getString(c.getColumnIndex(TableRoutes.TITLE)), c.getString(c.getColumnIndex(TableRoutes.TEXT)),
					parsePoints(c.getString(c.getColumnIndex(TableRoutes.POINTS))));
		}

		/**
		 * Pairs of numbers in one JSON array; an unpaired last number is left out.
		 */
		private static Point[] parsePoints(String json) {
			if (json == null) {
				return new Point[0];
			}
			try {
				JSONArray array = new JSONArray(json);
				Point[] points = new Point[array.length() / 2];
				for (int i = 0; i < points.length; i++) {
					points[i] = new Point(array.getDouble(2 * i), array.getDouble(2 * i + 1));
				}
				return points;
			} catch (JSONException e) {
				WelteNexApplication.LogError(e, "Route points not readable: %s", json);
				return new Point[0];
			}
		}
	}

	private final WelteNexApplication app;

	public RouteContent(WelteNexApplication app) {
		this.app = app;
	}
}
