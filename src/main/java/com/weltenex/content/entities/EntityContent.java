package com.weltenex.content.entities;

import android.database.Cursor;
import android.net.Uri;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableRecipeArticles;

/**
 * Entities are the content items that can be favorites, be rated or be attached to a post. Each
 * kind has a code shared with the webservice ("entitycode") and lives in its own table.
 */
public class EntityContent {
	public static final int ENTITY_CODE_FOOD = 1;
	public static final int ENTITY_CODE_ACTIVITY = 2;
	public static final int ENTITY_CODE_RECIPE = 4;

	public static final int[] _ENTITY_CODES_FAVORITES = { ENTITY_CODE_FOOD, ENTITY_CODE_ACTIVITY, ENTITY_CODE_RECIPE };

	/**
	 * The kinds whose table has a rating column.
	 */
	public static final int[] _ENTITY_CODES_RATINGS = { ENTITY_CODE_FOOD, ENTITY_CODE_RECIPE };

	public static class Entity {
		public final int entityCode;
		public final long id;
		public final String title;

		public Entity(int entityCode, long id, String title) {
			this.entityCode = entityCode;
			this.id = id;
			this.title = title;
		}
	}

	private final WelteNexApplication app;

	public EntityContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The table of the entity kind, or null for an unknown code.
	 */
	public static Uri getEntityUri(int entityCode) {
		switch (entityCode) {
		case ENTITY_CODE_FOOD:
			return TableFoodArticles._CONTENT_URI;
		case ENTITY_CODE_ACTIVITY:
			return TableActivityArticles._CONTENT_URI;
		case ENTITY_CODE_RECIPE:
			return TableRecipeArticles._CONTENT_URI;
		}
		return null;
	}

	private static String getTitleColumn(int entityCode) {
		switch (entityCode) {
		case ENTITY_CODE_FOOD:
			return TableFoodArticles.NAME;
		case ENTITY_CODE_ACTIVITY:
			return TableActivityArticles.NAME;
		case ENTITY_CODE_RECIPE:
			return TableRecipeArticles.TITLE;
		}
		return null;
	}

	/**
	 * Null when the code is unknown or the item is not stored for the partner.
	 */
	public Entity getEntityFromId(int entityCode, long id) {
		final Uri uri = getEntityUri(entityCode);
		if (uri == null) {
			return null;
		}

		final Cursor c = new QueryBuilder(uri)
				.select(getTitleColumn(entityCode))
				.wherePartnerId(app.getPartnerId())
				.whereId(id)
				.query(app);

		Entity result = null;
		if (c.moveToFirst()) {
			result = new Entity(entityCode, id, c.getString(0));
		}
		c.close();
		return result;
	}
}
