/*
 * Posts status-bar notifications that open LauncherActivity carrying a menu item's id, optionally
 * with a large icon fetched from a URL. The shorter overloads pass a null icon URL, null extras,
 * or the item's id as the notification id, and all of them end in the full overload. That overload
 * checks the user's notification preference and chooses a path by SDK level. On Honeycomb and
 * later, a non-empty URL is loaded asynchronously and downscaled. A failed load, an empty URL or
 * an older device falls back to postNotification with the bundled large icon.
 */
package com.weltenex.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.LauncherActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.menu.MFMenuItem;
import com.selrolor.tools.BitmapTools;
import com.selrolor.ui.UITools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class NotificationHelper
{
    /**
     * Built on the first icon load and reused by every later load; it stays null until a
     * notification with an icon URL is shown.
     */
    private static DisplayImageOptions sDisplayImageOptions = null;

    //util to display a status bar notification
    public static void showNotification(final Context context, final String title, final String content, final MFMenuItem itemToStart)
    {
        // itemToStart must be non-null because its id is read here; using that id as the
        // notification id means a newer notification for the same item replaces the older one.
        showNotification(context, title, content, null, itemToStart, null, itemToStart.id);
    }

    public static void showNotification(final Context context, final String title, final String content, final MFMenuItem itemToStart, final Bundle extras)
    {
        showNotification(context, title, content, null, itemToStart, extras, itemToStart.id);
    }

    public static void showNotification(final Context context, final String title, final String content, final String iconUrl, final MFMenuItem itemToStart)
    {
        showNotification(context, title, content, iconUrl, itemToStart, null, itemToStart.id);
    }

    public static void showNotification(final Context context, final String title, final String content, final String iconUrl, final MFMenuItem itemToStart, final Bundle extras)
    {
        showNotification(context, title, content, iconUrl, itemToStart, extras, itemToStart.id);
    }

    /**
     * notificationId is used both as the NotificationManager id and as the PendingIntent request
     * code; if ProfileManager reports notifications disabled, nothing is posted.
     */
    public static void showNotification(final Context context, final String title, final String content, final String iconUrl, final MFMenuItem itemToStart, final Bundle extras, final int notificationId)
    {
        //respect the user's preferences for receiving notifications
        if (ProfileManager.areNotificationsEnabled(context))
        {
            //only attempt to display icon if device is honeycomb or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                showNotificationHoneycomb(context, title, content, iconUrl, itemToStart, extras, notificationId);
            }
            else
            {
                showNotificationLegacy(context, title, content, itemToStart, extras, notificationId);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void showNotificationHoneycomb(final Context context, final String title, final String content, final String iconUrl, final MFMenuItem itemToStart, final Bundle extras, final int notificationId)
    {
        //only attempt to load the icon if a url was given
        if (!TextUtils.isEmpty(iconUrl))
        {
            //create the display image options if needed
            if (sDisplayImageOptions == null)
            {
                // Copies the application-wide defaults but forces EXACTLY scaling so the decoded
                // bitmap is sized toward the requested icon dimensions.
                sDisplayImageOptions = new DisplayImageOptions.Builder()
                        .cloneFrom(WelteNexApplication.sDefaultDisplayImageOptions)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();
            }

            //use dp -> px to make sure our size request is correct for every device
            final int iconPxWidth = (int)UITools.DpToPixels(context, 64);
            // Requesting 64dp in pixels makes the requested size follow screen density rather than
            // being a fixed pixel count.
            final int iconPxHeight = (int)UITools.DpToPixels(context, 64);

            //start the image load on the main thread
            Handler mainHandler = new Handler(context.getMainLooper());
            // The load always starts on the main thread, whatever thread called in, and the
            // notification is posted later from the listener, so this method returns before
            // anything appears.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ImageLoader.getInstance().loadImage(iconUrl, sDisplayImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            //the request failed for some reason, just post the default notification
                            postNotification(context, title, content, null, itemToStart, extras, notificationId);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            //downscale the image to the icon size
                            Bitmap bitmap = BitmapTools.downscaleBitmap(loadedImage, iconPxWidth, iconPxHeight);

                            postNotification(context, title, content, bitmap, itemToStart, extras, notificationId);
                        }
                    });
                }
            });
        }
        else
        {
            //no icon url specified, just post the default notification
            postNotification(context, title, content, null, itemToStart, extras, notificationId);
        }
    }

    /**
     * Pre-Honeycomb devices never fetch the remote icon, but extras and the notification id are
     * still passed through.
     */
    private static void showNotificationLegacy(Context context, String title, String content, MFMenuItem itemToStart, final Bundle extras, final int notificationId)
    {
        //post the notification as is, without an icon
        postNotification(context, title, content, null, itemToStart, extras, notificationId);
    }

    @SuppressWarnings("deprecation")
    static void postNotification(Context context, String title, String content, Bitmap largeIcon, final MFMenuItem itemToStart, final Bundle extras, final int notificationId)
    {
        //use the default icon if custom one wasn't provided
        Bitmap bitmap;
        // Null means no custom icon was loaded, so the bundled drawable is decoded on each such
        // call.
        if (largeIcon == null)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_notify_large);
        }
        else
        {
            bitmap = largeIcon;
        }

        //setup the notfication builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //create the destination intent for when a user taps the notification
        Intent notificationIntent = new Intent(context, LauncherActivity.class);
        // The extras go in first so that the menuItemHashcode put next wins over any entry with
        // the same key in the caller's bundle.
        notificationIntent.replaceExtras(extras);//add any custom data the developer provided

        notificationIntent.putExtra("menuItemHashcode", itemToStart.id);
        // Auto-cancel removes the notification when tapped. FLAG_CANCEL_CURRENT with
        // notificationId as the request code cancels an earlier PendingIntent for the same id, so
        // a tap delivers the latest extras.
        builder.setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing updates that notification rather than adding
        // a second one.
        nm.notify(notificationId, builder.build());
    }
}
