/*
 * Lets the user set an amount for one food article and store it as eaten food. It can record a new
 * entry, change the amount of an existing one, or remove that entry. The arguments pick the mode:
 * a food-eaten id loads an existing record, while a food id plus a date starts a new one. The
 * amount field's watcher parses the input and switches the action button between adding, saving
 * and deleting. After a store finishes, the host activity, which must implement Callbacks, is told
 * through a dialog whether the user wants to add more.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.HelpContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

public class EditFoodItemFragment extends MFFragment implements View.OnClickListener, TextWatcher {

    private KostContent.FoodArticleItem mFoodArticleItem;
    /**
     * Non-null only when editing an existing record. onClick and afterTextChanged use it to choose
     * between adding and altering or removing.
     */
    private KostContent.FoodEatenDetails mFoodEatenDetails;

    /**
     * Holds the parsed amount. 0 means the input is missing or unparsable, and the action button
     * is disabled then.
     */
    private Double mCurrentAmount = 0.0;
    /**
     * Set by afterTextChanged when the typed amount equals the stored one; the action button then
     * removes the record.
     */
    private boolean mRemoveItemEaten = false;

    private MFEllipsizingTextView txtItemName;
    private MFEllipsizingTextView txtItemDescription;
    private FoodFieldsView foodFieldsViewSingle;
    private MFTextView txtFeltTotal;
    private MFButton btnFavorite;
    private MFButton btnTilfoej;
    private ImageView imgSingleItemBackground;
    private MFEditText edtItemAntal;

    // Arguments
    public static final String EXTRA_FOOD_ID = "food_id";
    public static final String EXTRA_DATE = "date";

    private DateMidnight mDate;

    private Callbacks mListener;

    public static final String CONFIG_HIDE_BACKGROUND_IMAGE = "dindag.kost.hide_background_image_on_item_page";
    /**
     * Reads a configuration flag that defaults to false, so the background image shows unless the
     * flag is set.
     */
    public static boolean isBackgroundImageHidden() { return ApplicationConfiguration.getBoolean(CONFIG_HIDE_BACKGROUND_IMAGE, false); }


    /**
     * Must be implemented by the host activity. onEditFoodItemCompleted ends the flow, and
     * onEditFoodItemCompletedAddMore asks the host to continue adding food.
     */
    public interface Callbacks {
        public void onEditFoodItemCompleted();
        public void onEditFoodItemCompletedAddMore();
    }

    @Override
    public void onAttach (final Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the activity doesn't implement Callbacks.
        mListener = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            app.logError("No arguments");
        } else {
            // Get arguments
            final Long foodId = getArguments().containsKey(EXTRA_FOOD_ID) ? getArguments().getLong(EXTRA_FOOD_ID) : null;
            final Long foodEatenId = getArguments().containsKey("food_eaten_id") ? getArguments().getLong("food_eaten_id") : null;
            final Long timestamp = getArguments().containsKey(EXTRA_DATE) ? getArguments().getLong(EXTRA_DATE) : null;
            // Sanity check arguments
            if ((foodId == null || timestamp == null) && foodEatenId == null) {
                app.logError("Insufficient arguments");
            } else {

                if (foodEatenId != null) {
                    mFoodEatenDetails = KostContent.FoodEatenDetails.fromId(app, foodEatenId);
                    if (mFoodEatenDetails == null) {
                        app.logError("Non existing food eaten id " + foodEatenId + ", user " + app.getUserId_2());
                        // Returning early leaves mFoodArticleItem null, so updateViews fills
                        // nothing and no options menu is added.
                        return;
                    }

                    mFoodArticleItem = mFoodEatenDetails.foodArticleItem;
                    mDate = mFoodEatenDetails.timestamp_day;
                    mCurrentAmount = mFoodEatenDetails.amount;
                } else {
                    mDate = DateTools.midnightMillisCopenhagen(timestamp);
                    mFoodArticleItem = KostContent.FoodArticleItem.fromId(getActivity(), foodId.intValue(), app.getPartnerId());
                    if (mFoodArticleItem == null) {
                        app.logError("Non existing food id " + foodId + ", user " + app.getUserId_2());
                        return;
                    }
                    // A new entry starts with an amount of 1.
                    mCurrentAmount = 1d;
                }
                setHasOptionsMenu(true);
                actionBarSetSubtitle(mFoodArticleItem.name);

            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState){

        final View rootView =
                inflater.inflate(R.layout.fragment_din_dag_kost_edit_food_item,container,false);

        findViews(rootView);
        initializeViews();
        // Must come after initializeViews: updateViews writes the amount text, which fires the
        // watcher that sets the button's enabled state and label.
        updateViews();

        return rootView;
    }

    private void initializeViews(){
        imgSingleItemBackground.setVisibility(isBackgroundImageHidden() ? View.GONE : View.VISIBLE);
        edtItemAntal.addTextChangedListener(this);
        btnFavorite.setOnClickListener(this);
        btnTilfoej.setOnClickListener(this);
    }

    private void updateViews() {
        if (mFoodArticleItem != null) {
            final DecimalFormatter df = new DecimalFormatter("#.#");
            df.setRoundingMode(RoundingMode.HALF_UP);
            txtItemName.setText(mFoodArticleItem.name);

            // Joins ingredients and weight: "flour, sugar" with 120 grams gives "flour, sugar, 120
            // gram", while empty ingredients give "120 gram" with no leading comma.
            String gramsText = "";
            if (mFoodArticleItem.grams != null) {
                if (TextUtils.isEmpty(mFoodArticleItem.ingredients)) {
                    gramsText = String.format("%s gram", df.format(mFoodArticleItem.grams));
                } else {
                    gramsText = String.format(", %s gram", df.format(mFoodArticleItem.grams));
                }
            }
            txtItemDescription.setText(String.format("%s%s", mFoodArticleItem.ingredients, gramsText));
            txtFeltTotal.setText(df.format(mFoodArticleItem.getTotalFields()));
            // The trailing 2 is passed as given; the day list passes 1 in the same position.
            foodFieldsViewSingle.setValues(mFoodArticleItem.blue, mFoodArticleItem.green, mFoodArticleItem.red,
                    mFoodArticleItem.purple, mFoodArticleItem.yellow,2);

            // "%.1f" follows the default locale and may write a decimal comma, which
            // afterTextChanged turns back into a point.
            edtItemAntal.setText(String.format("%.1f", mCurrentAmount));

            btnFavorite.setText(isItemFavorite() ? R.string.favorite_remove : R.string.favorite_add);
        }
    }

    // Favorite entity type 1 is food
    private boolean isItemFavorite() {
        return app.content.favorites.isEntityFavorite(getActivity(), 1, mFoodArticleItem.id);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The amount is reset before parsing, so text that fails to parse leaves 0 and disables
        // the button.
        mCurrentAmount = 0d;
        try {
            mCurrentAmount = Double.parseDouble(edtItemAntal.getText().toString().replace(',','.'));
        } catch (NumberFormatException ex) {
            // Parsing error, ignore
        }

        btnTilfoej.setEnabled(mCurrentAmount != 0d);

        if (mFoodEatenDetails != null) {
            // Offer removal of item eaten if amount is unchanged
            mRemoveItemEaten = Math.abs(mCurrentAmount - mFoodEatenDetails.amount) < 0.000001; // Avoid equal compare on doubles
            btnTilfoej.setText(mRemoveItemEaten ? R.string.slet : R.string.gem_aendring);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.FoodItemViewController);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void findViews(final View rootView){
        this.txtItemName = (MFEllipsizingTextView) rootView.findViewById(R.id.txtItemName);
        this.txtItemDescription = (MFEllipsizingTextView) rootView.findViewById(R.id.txtItemDescription);
        this.foodFieldsViewSingle = (FoodFieldsView) rootView.findViewById(R.id.foodFieldsViewSingle);
        this.txtFeltTotal = (MFTextView) rootView.findViewById(R.id.txt_felt_total);
        this.btnFavorite = (MFButton) rootView.findViewById(R.id.btnFavorite);
        this.btnTilfoej = (MFButton) rootView.findViewById(R.id.btnTilfoej);
        this.imgSingleItemBackground = (ImageView) rootView.findViewById(R.id.imgSingleItemBackground);
        this.edtItemAntal = (MFEditText) rootView.findViewById(R.id.edtItemAntal);
    }

    @Override
    public void onClick(View v) {
        if (v == btnFavorite) {
            // Toggles the favourite state, then updateViews refreshes the button label.
            if (isItemFavorite())
                app.content.favorites.removeFavorite(getActivity(), 1, mFoodArticleItem.id);
            else
                app.content.favorites.addFavorite(getActivity(), 1, mFoodArticleItem.id);
            updateViews();
        } else if (v == btnTilfoej && mCurrentAmount != 0d) {
            if (mFoodEatenDetails == null) {
                // Given amount doesn't have an eaten item, add new one
                app.content.din_dag.kost.addFoodEaten(getActivity(), mFoodArticleItem, mDate.getMillis(), mCurrentAmount, new ContentManager.StoreContentCallback() {
                    @Override
                    public void storeContentFinished() {
                        askIfUserWantsToAddMore();
                    }
                });
            } else if (mRemoveItemEaten) {
                // Ask user if item eaten should be removed
                MFDialog.showYesNoDialog(getActivity(), R.string.bekraeft, R.string.din_dag_kost_slet_madvare_bekraeft, new Runnable() {
                    @Override
                    public void run() {
                        app.content.din_dag.kost.removeFoodEaten(getActivity(), mFoodEatenDetails, new ContentManager.StoreContentCallback() {
                            @Override
                            public void storeContentFinished() {
                                // After a removal the flow ends without offering to add more.
                                mListener.onEditFoodItemCompleted();
                            }
                        });
                    }
                }, null);
            } else {
                // Amount differ from eaten event, alter
                app.content.din_dag.kost.alterFoodEaten(getActivity(), mFoodEatenDetails, mCurrentAmount, new ContentManager.StoreContentCallback() {
                    @Override
                    public void storeContentFinished() {
                        askIfUserWantsToAddMore();
                    }
                });
            }
        }
    }
    /**
     * Runs after an add or an alter. Yes calls onEditFoodItemCompletedAddMore, and No calls
     * onEditFoodItemCompleted.
     */
    private void askIfUserWantsToAddMore() {
        MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_kost_tilfoej_mere_question, new Runnable() {
            @Override
            public void run() {
                mListener.onEditFoodItemCompletedAddMore();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onEditFoodItemCompleted();
            }
        });

    }
}
