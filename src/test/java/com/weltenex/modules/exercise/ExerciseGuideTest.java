/*
 * Walks the exercise guide from the dashboard's slide menu down to one article. The test goes
 * through the category list, into the Styrke category, through a filter by search text and finally
 * into the article screen. Each step reaches the next screen by tapping a row and then following
 * the activity that tap started. The article is checked through its title, the HTML loaded into
 * its WebView and its video button.
 */
package com.weltenex.modules.exercise;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;
import com.weltenex.modules.dindag.Ui;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExerciseGuideTest extends AppTestCase {

	@Test
	public void menuOpensCategoryArticlesAndOneArticle() throws Exception {
		Activity dashboard = loginAs("test", "test1234");
		Ui.tapRow((ListView) dashboard.findViewById(R.id.slideMenuList), "Træningsøvelser");
		Activity categories = followStarted(dashboard);
		// The activity itself is the assertion message, so a failure names the screen that was
		// opened instead.
		assertTrue(String.valueOf(categories), categories instanceof ExerciseGuideCategoryListActivity);
		screenshot(categories, "exercise_categories");
		ListView list = (ListView) categories.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		Ui.tapRow(list, "Styrke");
		ExerciseGuideListActivity articles = (ExerciseGuideListActivity) followStarted(categories);
		screenshot(articles, "exercise_articles");
		list = (ListView) articles.findViewById(R.id.list);
		assertEquals(1, Ui.count(list, "Squat"));
		assertEquals(1, Ui.count(list, "Armbøjninger mod væggen"));
		// Lårstræk is not under Styrke, so the list holds only that category's articles.
		assertEquals(0, Ui.count(list, "Lårstræk"));
		// The search field is used only after the search button is clicked.
		articles.findViewById(R.id.list_search).performClick();
		((EditText) articles.findViewById(R.id.editListSearch)).setText("arm");
		settle();
		// The text "arm" filters Squat out of the list, and the article tapped next must still be
		// listed.
		assertEquals(0, Ui.count(list, "Squat"));

		Ui.tapRow(list, "Armbøjninger mod væggen");
		ExerciseGuideActivity article = (ExerciseGuideActivity) followStarted(articles);
		screenshot(article, "exercise_article");
		assertEquals("Armbøjninger mod væggen", ((TextView) article.findViewById(R.id.txtTitle)).getText().toString());
		// The HTML is read from the data last loaded into the WebView with a base URL, so the
		// article body is checked even though no page is rendered.
		String html = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("bøj armene"));
		// This article has no video, so its video button is GONE.
		assertEquals(View.GONE, article.findViewById(R.id.btnVideo).getVisibility());
	}
}
