package com.weltenex.modules.videnom;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVidenOmArticles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "viden om" articles synced by ArticleSynchronizer (TableVidenOmArticles). An article may
 * carry links to files; ArticleSynchronizer stores them in the column "links" as JSON text,
 * [{"type": "pdf", "link": "http://..."}, ...].
 */
public class VidenOmContent {

	public static class Article {

		public static class ArticleLink {

			public enum Type {
				PDF("application/pdf"), MP4("video/mp4"), OTHER(null);

				/**
				 * The MIME type to open the link with, null when unknown.
				 */
				public final String mimeType;

				Type(String mimeType) {
					this.mimeType = mimeType;
				}

				/**
				 * "pdf" or "mp4" in any case; anything else is OTHER.
				 */
				public static Type fromString(String type) {
					for (Type t : values()) {
						if (t != OTHER && t.name().equalsIgnoreCase(type)) {
							return t;
						}
					}
					return OTHER;
				}
			}

			public final Type type;
			public final String link;

			public ArticleLink(Type type, String link) {
				this.type = type;
				this.link = link;
			}
		}

		public final long id;
		public final String title;
		public final String text;
		public final String link;
		public final ArticleLink[] links;

		public Article(long id, String title, String text, String link, ArticleLink[] links) {
			this.id = id;
			this.title = title;
			this.text = text;
			this.link = link;
			this.links = links;
		}
	}

	private final WelteNexApplication app;

	public VidenOmContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The article with this id, or null.
	 */
	public Article getArticle(long id) {
		Cursor c = new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
				.select(TableVidenOmArticles.ID, TableVidenOmArticles.TITLE, TableVidenOmArticles.TEXT, TableVidenOmArticles.LINK,
						TableVidenOmArticles.LINKS)
				.whereId(id)
				.query(app);
		Article article = null;
		if (c.moveToFirst()) {
			article = new Article(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
					c.isNull(4) ? new Article.ArticleLink[0] : parseArticleLinks(c.getString(4)));
		}
		c.close();
		return article;
	}

	/**
	 * Reads the "links" column. Entries without a link are left out; text that is no JSON array
	 * gives no links.
	 */
	public static Article.ArticleLink[] parseArticleLinks(String json) {
		List<Article.ArticleLink> links = new ArrayList<>();
		if (json != null && json.length() > 0) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.optJSONObject(i);
					if (o != null && o.optString("link", "").length() > 0) {
						links.add(new Article.ArticleLink(Article.ArticleLink.Type.fromString(o.optString("type", "")), o.optString("link")));
					}
				}
			} catch (JSONException e) {
				WelteNexApplication.LogError(e, "parseArticleLinks(%s)", json);
			}
		}
		return links.toArray(new Article.ArticleLink[links.size()]);
	}
}
