/*
 * Builds the RemoteViews for an expanded custom notification, starting from the
 * notification_expanded_picture layout. Setters store their values and also mark up that first
 * view. buildRemoteViews switches to the notification_expanded layout when no image was set, so it
 * rebuilds text, visibility, alignment, the large icon and up to three action buttons from the
 * stored fields. With a null context no view exists: setters only store and log, and build returns
 * null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.InstallationCallback;
import com.lorredex.push.R;

import java.util.ArrayList;

public final class ExpandedRemoteViewsBuilder {

    private Context context;
    private RemoteViews expandedView;

    private Bitmap largeIcon;

    private boolean isSilent = false;
    private boolean isOngoing = false;
    private CharSequence title, body;
    private ArrayList<NotificationCompat.Action> actions;
    private Bitmap image;

    private int color = Color.WHITE;

    public ExpandedRemoteViewsBuilder(@NonNull Context context) {
        this.context = context;
        if (context != null) {
            expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_picture);
        } else Log.e(AdpPushClient.TAG, "Builder: context is null");
    }


    /**
     * Unlike the collapsed builder, the body is stored with its line breaks kept, and a non-null
     * body makes the view visible again.
     */
    public final ExpandedRemoteViewsBuilder setBody(CharSequence body) {
        this.body = body;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mExpandedView is null");
            return this;
        }
        if (body != null) {
            expandedView.setTextViewText(R.id.notification_body, body);
            expandedView.setViewVisibility(R.id.notification_body, View.VISIBLE);
        } else
            expandedView.setViewVisibility(R.id.notification_body, View.GONE);
        return this;
    }

    public final ExpandedRemoteViewsBuilder setTitle(CharSequence title) {
        this.title = title;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mExpandedView is null");
            return this;
        }
        if (title != null) {
            expandedView.setTextViewText(R.id.notification_title, title);
            expandedView.setViewVisibility(R.id.notification_title, View.VISIBLE);
        } else
            expandedView.setViewVisibility(R.id.notification_title, View.GONE);

        return this;
    }

    /**
     * The stored image decides the layout in build: a null image makes build drop this view for
     * the layout without a picture.
     */
    public final ExpandedRemoteViewsBuilder setImage(Bitmap image) {
        this.image = image;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setImage: mExpandedView is null");
            return this;
        }
        if (image != null) {
            expandedView.setImageViewBitmap(R.id.notification_picture, image);
            expandedView.setViewVisibility(R.id.notification_picture, View.VISIBLE);
        } else
            expandedView.setViewVisibility(R.id.notification_picture, View.GONE);
        return this;
    }


    /**
     * As in setTitle and setBody, the stored value is what build uses; here the view is only
     * changed when the icon is null.
     */
    public final ExpandedRemoteViewsBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
            return this;
        }

        if (largeIcon == null) {
            expandedView.setViewVisibility(R.id.notification_large_icon_left, View.GONE);
            expandedView.setViewVisibility(R.id.notification_large_icon_right, View.GONE);
        }
        return this;
    }


    public final ExpandedRemoteViewsBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public final ExpandedRemoteViewsBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }

    /**
     * Returns null only when the constructor got no context.
     */
    @Nullable
    public final RemoteViews buildRemoteViews() {

        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            return null;
        }

        if (image == null) {
            // A new RemoteViews replaces the one the setters wrote into. This is why every value
            // below is applied again from the fields, not from the old view. Each such call
            // creates a fresh instance; when an image was set, the constructor's view is reused.
            expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
        }


        // Without a body the text counts as left-to-right.
        boolean isLtr = InstallationCallback.isLtrText(body == null ? null : body.toString());
        if (isLtr) {
            expandedView.setInt(R.id.notification_text, "setGravity", Gravity.START);
        } else
            expandedView.setInt(R.id.notification_text, "setGravity", Gravity.END);

        // extra padding around the content on API 23 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (expandedView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The root padding is 10 dp, converted by the InstallationCallback helper,
                    // applied only on API 16 through 23.
                    int padding = InstallationCallback.dpToPx(10, context);
                    expandedView.setViewPadding(R.id.notification_root, padding, padding, padding, 0);
                }
            } else {
                Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            }
        }

        // The body keeps any line breaks it was given, since setBody stores it raw.
        if (body == null) expandedView.setViewVisibility(R.id.notification_body, View.GONE);
        else expandedView.setTextViewText(R.id.notification_body, body);

        // A blank title (null, "" or spaces) is hidden and the body gets a 10 dp top padding
        // instead, on API 16 and later.
        if (title == null || title.toString().trim().length() == 0) {
            expandedView.setViewVisibility(R.id.notification_title, View.GONE);
            float scaleOfPadding = context.getResources().getDisplayMetrics().density;
            // At density 1.5 this is 15 + 0.5 = 15.5, which the cast truncates to 15 px.
            int paddingInPx = (int) (10 * scaleOfPadding + 0.5f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                expandedView.setViewPadding(R.id.notification_body, 0, paddingInPx, 0, 0);
        } else
            expandedView.setTextViewText(R.id.notification_title, title);


        // The picture is applied from the stored field, because the view may be the fresh one
        // created above.
        if (image == null) expandedView.setViewVisibility(R.id.notification_picture, View.GONE);
        else expandedView.setImageViewBitmap(R.id.notification_picture, image);

        // Both icon slots are reset before one of them is chosen by text direction.
        expandedView.setViewVisibility(R.id.notification_large_icon_left, View.GONE);
        expandedView.setViewVisibility(R.id.notification_large_icon_right, View.GONE);

        if (largeIcon != null) {
            if (isLtr) {
                expandedView.setImageViewBitmap(R.id.notification_large_icon_left, largeIcon);
                expandedView.setViewVisibility(R.id.notification_large_icon_left, View.VISIBLE);
            } else {
                expandedView.setImageViewBitmap(R.id.notification_large_icon_right, largeIcon);
                expandedView.setViewVisibility(R.id.notification_large_icon_right, View.VISIBLE);
            }
        }

        // The actions row is always start-aligned, whatever the text direction.
        expandedView.setInt(R.id.notification_actions, "setGravity", Gravity.START);
        if (actions != null && !actions.isEmpty()) {
            // Only the first three actions get buttons; if the list is null or empty, the whole
            // row is hidden instead.
            for (int i = 0, count = Math.min(actions.size(), 3); i < count; i++) {
                expandedView.addView(R.id.notification_actions, InstallationCallback.buildNotificationButton(actions.get(i), color, context));
            }
        } else expandedView.setViewVisibility(R.id.notification_actions, View.GONE);


        return expandedView;
    }


}
