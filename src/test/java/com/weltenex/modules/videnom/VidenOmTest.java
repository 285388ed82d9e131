/*
 * Logs in as the test user and opens the Viden om screen from the menu. It checks that the list
 * has seven rows and that the article row shows the PDF content icon. Clicking that row must open
 * a dialog with the article's title and text, and the dialog's positive button must start a view
 * intent for the article's PDF link.
 */
package com.weltenex.modules.videnom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.AppTestCase;
import com.weltenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VidenOmTest extends AppTestCase {
	@Test
	public void syncedArticleOpensWithItsFile() throws Exception {
		VidenOmActivity screen = (VidenOmActivity) openFromMenu(loginAs("test", "test1234"), VidenOmActivity.class);
		ListView list = screen.getList();
		screenshot(screen, "viden_om");
		// Header, three articles, header, two videos.
		assertEquals(7, list.getCount());
		// Stays -1 if no row carries the article's title, so the later click only reaches the
		// article when the loop found it.
		int article = -1;
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is inflated fresh (null convertView); header rows can lack txtName, which
			// the null check below allows for.
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.txtName);
			if (name != null && "Kom i gang med at løbe".equals(name.getText().toString())) {
				article = i;
				assertEquals(View.VISIBLE, row.findViewById(R.id.imgContentType).getVisibility());
				assertEquals(R.drawable.icon_content_pdf, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgContentType)).getDrawable()).getCreatedFromResId());
			}
		}
		list.performItemClick(null, article, list.getItemIdAtPosition(article));
		settle();
		// Robolectric keeps the most recently shown AlertDialog, which the article click is
		// expected to have produced.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Kom i gang med at løbe", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("gå og løb på skift"));
		screenshot(screen, "viden_om_article");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Robolectric records started activities on the activity's shadow instead of launching
		// them, so the PDF intent can be read back here.
		Intent file = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, file.getAction());
		assertEquals("application/pdf", file.getType());
		assertEquals("https://motion.example/loebeprogram.pdf", file.getDataString());
	}
}
