/*
 * Shows a ladder of eight medal tiers, from bronze to diamond plus, where each tier up to the
 * user's score is drawn at full opacity and the rest are dimmed, plus a large image of the current
 * medal class and a status text. On creation it shows a waiting text with score 0, fetches medals
 * from the content layer, registers for SocialScores sync notifications and requests a sync. Each
 * finished sync fetches the medals again. The last medals received are kept so the help menu can
 * build an HTML table of tier names and point thresholds, or fall back to stored help text.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.ContentManager;
import com.weltenex.content.HelpContent;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.ui.MFTextView;
import com.selrolor.ui.UITools;

/**
 * Activity that shows the Medals page.
 */
public class MedalsActivity extends MFActivity implements ContentManager.SynchronizerObserver {
	private MFTextView lblMedalBronze;
	private MFTextView lblMedalBronzePlus;
	private MFTextView lblMedalSilver;
	private MFTextView lblMedalSilverPlus;
	private MFTextView lblMedalGold;
	private MFTextView lblMedalGoldPlus;
	private MFTextView lblMedalDiamond;
	private MFTextView lblMedalDiamondPlus;

	private ImageView imgMedalBronze;
	private ImageView imgMedalBronzePlus;
	private ImageView imgMedalSilver;
	private ImageView imgMedalSilverPlus;
	private ImageView imgMedalGold;
	private ImageView imgMedalGoldPlus;
	private ImageView imgMedalDiamond;
	private ImageView imgMedalDiamondPlus;
	private ImageView imgMedalCurrent;

	private MFTextView txtMedalStatus;

	/**
	 * Last non-null medals info passed to updateMedals; it stays null until content arrives, and
	 * the help menu handler reads it to choose between the generated table and the stored help
	 * text.
	 */
	private ScoresContent.MedalsInfo mMedals = null;

	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Medaljer";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legacy_competition_medals);
		this.actionBarSetTitle(R.string.competition_medals);

		// The view fields must be filled before updateActivity runs on the next line, because it
		// writes to all of them without checks.
		initializeViews();
		// Score 0 matches no case in either switch of updateActivity, so every tier stays dimmed
		// and the large image shows the "none" drawable while the waiting text is shown.
		updateActivity(getString(R.string.vent_venligst), 0);
		refreshContent();

		// Once registered, every completed SocialScores sync calls synchronizerComplete, so the
		// sync requested next ends in a second medals fetch.
		app.content.registerSynchronizerObserver(SynchronizerType.SocialScores, this);
		app.content.requestSync(SynchronizerType.SocialScores);
        app.content.setActivityVisited(this.getClass());
    }

	private void initializeViews() {
		imgMedalBronze = (ImageView) findViewById(R.id.imgMedalBronze);
		lblMedalBronze = (MFTextView) findViewById(R.id.lblMedalBronze);
		imgMedalBronzePlus = (ImageView) findViewById(R.id.imgMedalBronzePlus);
		lblMedalBronzePlus = (MFTextView) findViewById(R.id.lblMedalBronzePlus);
		imgMedalSilver = (ImageView) findViewById(R.id.imgMedalSilver);
		lblMedalSilver = (MFTextView) findViewById(R.id.lblMedalSilver);
		imgMedalSilverPlus = (ImageView) findViewById(R.id.imgMedalSilverPlus);
		lblMedalSilverPlus = (MFTextView) findViewById(R.id.lblMedalSilverPlus);
		imgMedalGold = (ImageView) findViewById(R.id.imgMedalGold);
		lblMedalGold = (MFTextView) findViewById(R.id.lblMedalGold);
		imgMedalGoldPlus = (ImageView) findViewById(R.id.imgMedalGoldPlus);
		lblMedalGoldPlus = (MFTextView) findViewById(R.id.lblMedalGoldPlus);
		imgMedalDiamond = (ImageView) findViewById(R.id.imgMedalDiamond);
		lblMedalDiamond = (MFTextView) findViewById(R.id.lblMedalDiamond);
		imgMedalDiamondPlus = (ImageView) findViewById(R.id.imgMedalDiamondPlus);
		lblMedalDiamondPlus = (MFTextView) findViewById(R.id.lblMedalDiamondPlus);

		imgMedalCurrent = (ImageView) findViewById(R.id.imgMedalCurrent);
		txtMedalStatus = (MFTextView) findViewById(R.id.txtMedalStatus);
	}

	/**
	 * Re-fetches the medals so that scores pulled in by the sync replace what is shown; the type
	 * argument is not checked.
	 */
	@Override
	public void synchronizerComplete(SynchronizerType type) {
		refreshContent();
	}

	private void refreshContent() {
		// The result goes through updateMedals, which both redraws the screen and stores the value
		// for the help menu.
		app.content.competition.scores.getMedals(this, new ScoresContent.GetMedalsCallback() {
			@Override
			public void retrievedMedals(ScoresContent.MedalsInfo medals) {
				updateMedals(medals);
			}
		});
	}

	/**
	 * This method can be called publicly when medals content data are available.
	 */
	public void updateMedals(ScoresContent.MedalsInfo medals) {
		// A null result changes neither the screen nor mMedals, so a value shown earlier survives
		// a fetch that returns nothing.
		if (medals != null) {
			updateActivity(medals.text, medals.score);
			mMedals = medals;
		}
	}

	/**
	 * Every tier is reset to 0.33 alpha before any are lit, so a lower score arriving after a
	 * higher one dims tiers that were lit before.
	 */
	private void updateActivity(String statusText, int score) {
		txtMedalStatus.setText(statusText);

		// Dim all medals
		UITools.setViewAlpha(imgMedalBronze, 0.33f);
		UITools.setViewAlpha(imgMedalBronzePlus, 0.33f);
		UITools.setViewAlpha(imgMedalSilver, 0.33f);
		UITools.setViewAlpha(imgMedalSilverPlus, 0.33f);
		UITools.setViewAlpha(imgMedalGold, 0.33f);
		UITools.setViewAlpha(imgMedalGoldPlus, 0.33f);
		UITools.setViewAlpha(imgMedalDiamond, 0.33f);
		UITools.setViewAlpha(imgMedalDiamondPlus, 0.33f);

		// Dim all labels
		UITools.setViewAlpha(lblMedalBronze, 0.33f);
		UITools.setViewAlpha(lblMedalBronzePlus, 0.33f);
		UITools.setViewAlpha(lblMedalSilver, 0.33f);
		UITools.setViewAlpha(lblMedalSilverPlus, 0.33f);
		UITools.setViewAlpha(lblMedalGold, 0.33f);
		UITools.setViewAlpha(lblMedalGoldPlus, 0.33f);
		UITools.setViewAlpha(lblMedalDiamond, 0.33f);
		UITools.setViewAlpha(lblMedalDiamondPlus, 0.33f);

		// Highlight every medal up to and including the current score (cases fall through)
		switch (score) {
		case 8:
			UITools.setViewAlpha(imgMedalDiamondPlus, 1.0f);
			UITools.setViewAlpha(lblMedalDiamondPlus, 1.0f);
		case 7:
			UITools.setViewAlpha(imgMedalDiamond, 1.0f);
			UITools.setViewAlpha(lblMedalDiamond, 1.0f);
		case 6:
			UITools.setViewAlpha(imgMedalGoldPlus, 1.0f);
			UITools.setViewAlpha(lblMedalGoldPlus, 1.0f);
		case 5:
			UITools.setViewAlpha(imgMedalGold, 1.0f);
			UITools.setViewAlpha(lblMedalGold, 1.0f);
		case 4:
			UITools.setViewAlpha(imgMedalSilverPlus, 1.0f);
			UITools.setViewAlpha(lblMedalSilverPlus, 1.0f);
		case 3:
			UITools.setViewAlpha(imgMedalSilver, 1.0f);
			UITools.setViewAlpha(lblMedalSilver, 1.0f);
		case 2:
			UITools.setViewAlpha(imgMedalBronzePlus, 1.0f);
			UITools.setViewAlpha(lblMedalBronzePlus, 1.0f);
		case 1:
			UITools.setViewAlpha(imgMedalBronze, 1.0f);
			UITools.setViewAlpha(lblMedalBronze, 1.0f);
			break;
		}

		// The "none" image is kept for any score outside 1 to 8. Otherwise each pair of scores
		// maps to one medal class: for example, 6 gives gold and 7 gives diamond.
		int currentMedalRes = R.drawable.competition_medal_none_large;
		switch (score) {
		case 1:
		case 2:
			currentMedalRes = R.drawable.competition_medal_bronze_large;
			break;
		case 3:
		case 4:
			currentMedalRes = R.drawable.competition_medal_silver_large;
			break;
		case 5:
		case 6:
			currentMedalRes = R.drawable.competition_medal_gold_large;
			break;
		case 7:
		case 8:
			currentMedalRes = R.drawable.competition_medal_diamond_large;
			break;
		}
		imgMedalCurrent.setImageResource(currentMedalRes);
	}

	/**
	 * Called when the options menu is created.
	 * 
	 * @param menu The menu to inflate our items onto.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the user selects an item from the options menu.
	 * 
	 * @param menuItem The item the user has selected.
	 * @return true, if the selection was handled; false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Stays true for the help item; any other item takes the result of the superclass handler
		// instead.
		boolean wasHandled = true;
		if (menuItem.getItemId() == R.id.help) {
			// If we have medals content, we'll display the text message about
			// all medals; otherwise we'll read from resources...

			if (mMedals != null && mMedals.medals.length != 0) {
				// Reached only when at least one medal is known; a null mMedals or an empty array
				// uses the stored MedalsViewController help text instead.
				StringBuilder text = new StringBuilder();

				text.append(getString(R.string.competition_medals_help_intro));
				text.append("<br /><br />");
				text.append("<table style='width:100%'>");

				for (ScoresContent.MedalsInfo.Medal medal : mMedals.medals) {
					text.append("<tr><td>");
					text.append(medal.text);
					text.append("</td><td style='text-align:right; font-weight: bold'>");
					// The "%,d" pattern groups digits with the default locale's separator: for
					// example, 12500 becomes "12,500" in an English locale.
					text.append(String.format("%,d", medal.points));
					text.append("</td></tr>");
				}

				text.append("</table>");

				HelpActivity.show(this, text.toString(), R.string.competition_medals);
			} else {
				app.content.help.ShowHelpText(this, HelpContent.HelpTextType.MedalsViewController);
			}
		} else {
			wasHandled = super.onOptionsItemSelected(menuItem);
		}

		return wasHandled;
	}
}
