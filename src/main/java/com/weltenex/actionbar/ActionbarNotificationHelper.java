package com.weltenex.actionbar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.AndroidTools;
import com.selrolor.ui.UITools;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts three notification icons with unread badges into the action bar. Tapping an icon opens a
 * dialog that pages through the matching notification lists, and a content observer keeps the
 * badges current.
 */
public class ActionbarNotificationHelper implements View.OnClickListener {

    private static final String FRAGMENT_TAG = "notification_dialog";
    private static final int INDICATOR_WIDTH_DP = 8;

    private ViewHolder holder;
    private ActionBar mActionBar;
    private DialogFragment mDialogFragment;
    private final MFActivity mActivity;
    private final FragmentManager mFragmentManager;
    private ViewPager mViewPager;
    private ContentObserver mNotificationObserver;
    private NotificationFragmentAdapter mAdapter;

    /**
     * -1 means the dialog is closed; 0 to 2 is the page shown.
     */
    private int currentPage = -1;
    private int mIndicatorWidth;
    /**
     * Categories viewed while the dialog was open. They are marked read in the database only when
     * the dialog closes.
     */
    private Set<Integer> mCategoriesRead = new HashSet<>();

    public ActionbarNotificationHelper(MFActivity activity) {
        this.mActivity = activity;
        this.mActionBar = activity.getSupportActionBar();
        this.mFragmentManager = activity.getSupportFragmentManager();

        // Without an action bar no custom view is built and holder stays null; badge updates then
        // return early.
        if (mActionBar != null) {
            init();
            refreshBadges();
        }

        // Registered even without an action bar, so destroy() must still be called to unregister
        // it.
        initializeObserver();
    }

    private void initializeObserver() {
        // new Handler() binds to the calling thread's looper, so this constructor must run on a
        // looper thread, and onChange runs on that thread.
        mNotificationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshBadges();
            }
        };

        // Passing true also reports changes to URIs below the table URI.
        mActivity.getContentResolver().registerContentObserver(TableNotifications._CONTENT_URI, true, mNotificationObserver);
    }

    public void init() {
        // 8dp converted to pixels; used to centre the indicator under an icon.
        mIndicatorWidth = (int) UITools.DpToPixelsScreenSize(mActivity, INDICATOR_WIDTH_DP);

        // Inflated without a parent; the layout params are supplied by setCustomView below.
        holder = ViewHolder.create((FrameLayout) LayoutInflater.from(mActionBar.getThemedContext()).inflate(R.layout.fragment_actionbar_notifications, null));

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Hides the title so the custom view takes the whole bar.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(holder.rootView, lp);

        holder.layoutSocial.setOnClickListener(this);
        holder.layoutCompetition.setOnClickListener(this);
        holder.layoutMessages.setOnClickListener(this);
    }

    /**
     * Unregisters the observer and drops view references. Count queries still in flight end in
     * setBadgeForCategory, which returns once holder is null.
     */
    public void destroy() {
        mActivity.getContentResolver().unregisterContentObserver(mNotificationObserver);

        holder = null;
        mActionBar = null;
        mDialogFragment = null;
        mViewPager = null;
    }

    @Override
    public void onClick(View v) {
        // Page indices 0, 1 and 2 follow the icon order; setCurrentPage and getIconCenterX use the
        // same mapping.
        if (v == holder.layoutSocial) {
            openDialog(0);
        } else if (v == holder.layoutCompetition) {
            openDialog(1);
        } else if (v == holder.layoutMessages) {
            openDialog(2);
        }
    }

    private static class ViewHolder {
        public final FrameLayout rootView, layoutSocial, layoutCompetition, layoutMessages;
        public final ImageView indicator, iconSocial, iconCompetition, iconMessages;
        public final MFTextView badgeSocial, badgeCompetition, badgeMessages;
        public final LinearLayout layoutNotifications;

        private ViewHolder(FrameLayout rootView, ImageView indicator, LinearLayout notifications, FrameLayout social, ImageView iconSocial, MFTextView badgeSocial,
                FrameLayout competition, ImageView iconCompetition, MFTextView badgeCompetition, FrameLayout messages, ImageView iconMessages, MFTextView badgeMessages) {

            this.rootView = rootView;
            this.indicator = indicator;
            this.layoutNotifications = notifications;

            this.layoutSocial = social;
            this.iconSocial = iconSocial;
            this.badgeSocial = badgeSocial;

            this.layoutCompetition = competition;
            this.iconCompetition = iconCompetition;
            this.badgeCompetition = badgeCompetition;

            this.layoutMessages = messages;
            this.iconMessages = iconMessages;
            this.badgeMessages = badgeMessages;
        }

        public static ViewHolder create(FrameLayout rootView) {

            ImageView indicator = (ImageView) rootView.findViewById(R.id.indicator);
            LinearLayout notifications = (LinearLayout) rootView.findViewById(R.id.layoutNotifications);

            FrameLayout social = (FrameLayout) rootView.findViewById(R.id.layoutSocial);
            ImageView iconSocial = (ImageView) rootView.findViewById(R.id.iconSocial);
            MFTextView badgeSocial = (MFTextView) rootView.findViewById(R.id.badgeSocial);

            FrameLayout competition = (FrameLayout) rootView.findViewById(R.id.layoutCompetition);
            ImageView iconCompetition = (ImageView) rootView.findViewById(R.id.iconCompetition);
            MFTextView badgeCompetition = (MFTextView) rootView.findViewById(R.id.badgeCompetition);

            FrameLayout messages = (FrameLayout) rootView.findViewById(R.id.layoutMessages);
            ImageView iconMessages = (ImageView) rootView.findViewById(R.id.iconMessages);
            MFTextView badgeMessages = (MFTextView) rootView.findViewById(R.id.badgeMessages);

            return new ViewHolder(rootView, indicator, notifications,
                    social, iconSocial, badgeSocial,
                    competition, iconCompetition, badgeCompetition,
                    messages, iconMessages, badgeMessages);
        }
    }

    /**
     * page indexes CATEGORIES directly, so a page outside its bounds throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getCategoryFromPageNumber(int page) {
        return NotificationsContent.CATEGORIES[page];
    }

    /**
     * Category 1, 2 or 3 maps to a fragment class. Any other category gives null, and createItem
     * then returns null.
     */
    private String getFragmentClassFromPageNumber(int page) {
        String name = null;
        switch (getCategoryFromPageNumber(page)) {
        case 1:
            name = SocialNotificationsFragment.class.getName();
            break;
        case 2:
            name = CompetitionNotificationsFragment.class.getName();
            break;
        case 3:
            name = MessageNotificationsFragment.class.getName();
            break;
        }

        return name;
    }

    /**
     * If the dialog is visible, tapping the icon of the current page closes it and tapping another
     * icon switches pages. Otherwise a new dialog opens on the given page.
     */
    private void openDialog(final int page) {
        if (mDialogFragment != null && mDialogFragment.isVisible()) {
            if (page == mViewPager.getCurrentItem()) {
                closeDialog();
            } else {
                mViewPager.setCurrentItem(page);
            }
        } else {
            mDialogFragment = new DialogFragment() {

                private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(final int position) {
                        setCurrentPage(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Not implemented
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Not implemented
                    }
                };

                private boolean initialized = false;

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    Dialog dialog = new Dialog(getActivity(), getTheme());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);

                    // Let touches outside the dialog reach the activity behind it, without dimming it
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    return dialog;
                }

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    mViewPager = new ViewPager(getActivity()) {
                        @Override
                        public int getOffscreenPageLimit() {
                                return NotificationsContent.CATEGORIES.length;
                        }
                    };
                    // The adapter uses the dialog's child fragment manager, so the list fragments
                    // live inside the dialog.
                    mAdapter = new NotificationFragmentAdapter(this);
                    // Fragment pager adapters attach pages to the container by its id, so the
                    // pager needs an id before the adapter is set.
                    mViewPager.setId(R.id.view_pager);
                    mViewPager.setAdapter(mAdapter);
                    // Set before the listener is attached, so the first page is not reported here;
                    // onStart records it instead.
                    mViewPager.setCurrentItem(page);
                    mViewPager.setOnPageChangeListener(pageChangeListener);
                    return mViewPager;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Removal uses commitAllowingStateLoss so a dismissal after the activity saved
                    // its state does not throw. Page -1 hides the indicator and marks viewed
                    // categories read.
                    if (!mActivity.isFinishing()) {
                        mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
                        mDialogFragment = null;
                        setCurrentPage(-1);
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();

                    // onStart runs again on every restart of the activity. Sizing the window and
                    // selecting the first page must happen only once.
                    if (!initialized) {
                        initialized = true;

                        getDialog().getWindow().setBackgroundDrawableResource(R.color.white);

                        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        // The height equals the activity's content area, and with bottom gravity
                        // the dialog covers everything below the action bar.
                        lp.height = mActivity.findViewById(android.R.id.content).getHeight();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        if (mActivity.actionBarGetNavigationMode() == MFActivity.NavigationMode.Tabs) {
                            // In tab mode, extend the dialog by half the action bar height
                            lp.height += mActionBar.getHeight() / 2;
                        }
                        getDialog().getWindow().setAttributes(lp);

                        // onPageSelected does not fire for the initial item, so the first page is
                        // recorded here.
                        setCurrentPage(page);
                    }
                }
            };

            mDialogFragment.show(mFragmentManager, FRAGMENT_TAG);
        }
    }

    /**
     * Close the notification dialog, if it is open.
     */
    public void closeDialog() {
        // Nothing is dismissed once the activity is finishing; mDialogFragment then stays set.
        if (mDialogFragment != null && !mActivity.isFinishing()) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    protected void refreshBadges() {
        // One asynchronous count per category. Each callback updates only the badge of the
        // category it captured.
        for (final int category : NotificationsContent.CATEGORIES) {
            new QueryBuilder(TableNotifications._CONTENT_URI)
                .whereUserId(mActivity.app.getUserId_2())
                .whereColumnEquals("category", category)
                .whereColumnEquals("read", 0)
                .queryCountAsync(mActivity.app, new QueryBuilder.AsyncQueryCountCallback() {
                    @Override
                    public void queryCountCompleted(int count) {
                        // Callbacks can arrive after destroy(); setBadgeForCategory then returns
                        // early.
                        setBadgeForCategory(category, count);
                    }
                });
        }
    }

    /**
     * Only categories 1, 2 and 3 have badges; other values are ignored.
     */
    private void setBadgeForCategory(int category, int count) {
        if (holder == null) return;

        MFTextView badge = null;
        switch (category) {
        case 1:
            badge = holder.badgeSocial;
            break;
        case 2:
            badge = holder.badgeCompetition;
            break;
        case 3:
            badge = holder.badgeMessages;
            break;
        }

        if (badge != null) {
            // A count of zero hides the badge, but its text is still updated.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            badge.setText(Integer.toString(count));
        }
    }

    /**
     * Does nothing if page equals the current page. -1 means closed; 0 to 2 selects a page and
     * moves the indicator.
     */
    private void setCurrentPage(int page) {
        if (page != this.currentPage) {
            // Show the active icon for the selected page and the inactive icon for the others
            holder.iconSocial.setImageResource(AndroidTools.resolveAttribute(mActivity, page == 0 ? R.attr.actionBarNotificationIconSocialActive : R.attr.actionBarNotificationIconSocialInactive));
            holder.iconCompetition.setImageResource(AndroidTools.resolveAttribute(mActivity, page == 1 ? R.attr.actionBarNotificationIconCompetitionActive : R.attr.actionBarNotificationIconCompetitionInactive));
            holder.iconMessages.setImageResource(AndroidTools.resolveAttribute(mActivity, page == 2 ? R.attr.actionBarNotificationIconMessagesActive : R.attr.actionBarNotificationIconMessagesInactive));

            // Closing writes the read state for every category viewed, in one pass, then forgets
            // them.
            if (page < 0 || page > 2) {
                // Hide the indicator when no page is shown
                holder.indicator.setVisibility(View.GONE);

                // Mark all the pages the user has now read as read
                for (Integer category : mCategoriesRead) {
                    mActivity.app.content.notifications.markNotificationsAsRead(category);
                }
                mCategoriesRead.clear();
            } else {
                // Centres the indicator under the icon. Example: icon centre 182px and indicator
                // 16px (8dp at density 2) give x = 174.
                int newX = getIconCenterX(page) - mIndicatorWidth / 2;
                // Before Honeycomb there is no translationX, so the left margin is set and the
                // indicator jumps without animation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ((ViewGroup.MarginLayoutParams) holder.indicator.getLayoutParams()).leftMargin = newX;
                    holder.indicator.setVisibility(View.VISIBLE);
                }
                else if (currentPage >= 0 && currentPage <= 2) {
                    ObjectAnimator.ofFloat(holder.indicator, "translationX", newX).start();
                } else {
                    holder.indicator.setTranslationX(newX);
                    holder.indicator.setVisibility(View.VISIBLE);
                }

                // The badge is zeroed at once on screen, while the database is updated only when
                // the dialog closes.
                int category = getCategoryFromPageNumber(page);
                mCategoriesRead.add(category);
                setBadgeForCategory(category, 0);
            }
            this.currentPage = page;
        }
    }

    private int getIconCenterX(int page) {
        FrameLayout layout;
        ImageView icon;
        if (page == 0) {
            layout = holder.layoutSocial;
            icon = holder.iconSocial;
        } else if (page == 1) {
            layout = holder.layoutCompetition;
            icon = holder.iconCompetition;
        } else if (page == 2) {
            layout = holder.layoutMessages;
            icon = holder.iconMessages;
        } else {
            return 0;
        }
        // Adds the left offsets along the nesting path to get x relative to the root view.
        // Example: 40 + 120 + 10 + 48 / 2 = 194.
        return holder.layoutNotifications.getLeft() + layout.getLeft() + icon.getLeft() + icon.getWidth() / 2;
    }

    /**
     * Pages are built from the dialog's child fragments. Fragments already attached are reused by
     * tag.
     */
    private class NotificationFragmentAdapter extends FragmentStatePagerAdapter {

        private final DialogFragment mDialog;
        private int mContainerId;

        public NotificationFragmentAdapter(DialogFragment dialog) {
            super(dialog.getChildFragmentManager());
            mDialog = dialog;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Remembers the container id, which the tag built by makeFragmentName needs.
            mContainerId = container.getId();
            return super.instantiateItem(container, position);
        }

        /**
         * Returns an existing fragment tagged "android:switcher:<containerId>:<position>" if
         * present, otherwise creates a new one.
         */
        @Override
        public NotificationsBaseFragment getItem(int position) {
            String name = makeFragmentName(position);
            Fragment frag = mDialog.getChildFragmentManager().findFragmentByTag(name);
            if (frag != null && frag instanceof NotificationsBaseFragment) {
                return (NotificationsBaseFragment) frag;
            }
            else {
                return createItem(position);
            }
        }

        private NotificationsBaseFragment createItem(int position) {
            WelteNexApplication.LogDebug("NotificationFragmentAdapter.getItem(%d)", position);

            String fragmentClass = getFragmentClassFromPageNumber(position);
            return fragmentClass != null 
                    ? (NotificationsBaseFragment) Fragment.instantiate(mDialog.getActivity(), fragmentClass) 
                    : null;
        }

        @Override
        public int getCount() {
            // Fixed at three pages to match the three icons. CATEGORIES must hold at least three
            // entries, because positions index it directly.
            return 3;   
        }

        private String makeFragmentName(int index) {
            return "android:switcher:" + mContainerId + ":" + index;
        }
    }

}
