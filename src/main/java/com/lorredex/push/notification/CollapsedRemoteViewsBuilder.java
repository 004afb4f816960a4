/*
 * Builds the RemoteViews for a collapsed custom notification from the notification_collapsed
 * layout. Each setter stores its value, and some also write it into the view right away.
 * buildRemoteViews then reapplies the stored values onto that same view. It sets text alignment
 * and the side of the large icon from the text direction, and adds at most three action buttons.
 * With a null context no view exists: setters only store and log, and build returns null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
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

public final class CollapsedRemoteViewsBuilder {

    private Context context;
    private boolean isSilent = false;
    private boolean isOngoing = false;
    private Bitmap largeIcon;
    private CharSequence title, body;
    private ArrayList<NotificationCompat.Action> actions;
    /**
     * Text colour for the action buttons; it is passed to buildNotificationButton for each button
     * and defaults to white.
     */
    private int color = Color.WHITE;

    /**
     * The one view that all setters and build write into and that build returns; it stays null if
     * the constructor got a null context.
     */
    private RemoteViews collapsedView;

    /**
     * A null context is only logged, and every later call then takes its null-view branch.
     */
    public CollapsedRemoteViewsBuilder(Context context) {
        this.context = context;
        if (context != null) {
            collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);
        } else Log.e(AdpPushClient.TAG, "Builder: context is null");
    }

    /**
     * Stores the body with line separators replaced by spaces and shows the given body text.
     *
     * @param body
     * @return
     */
    public final CollapsedRemoteViewsBuilder setBody(CharSequence body) {

        // Only the stored copy is flattened to one line; the view gets the raw text until build
        // overwrites it with the stored one.
        this.body = body == null ? null : body.toString().replace(System.getProperty("line.separator"), " ");

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mCollapseView is null");
            return this;
        }
        // A null body hides the body view here. build hides it again for a null stored body, so
        // the result is the same either way.
        if (body != null) collapsedView.setTextViewText(R.id.notification_body, body);
        else
            collapsedView.setViewVisibility(R.id.notification_body, View.GONE);
        return this;

    }

    /**
     * The title is stored unchanged; build treats a blank title such as "   " the same as null.
     */
    public final CollapsedRemoteViewsBuilder setTitle(CharSequence title) {
        this.title = title;
        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mCollapseView is null");
            return this;
        }
        if (title != null) collapsedView.setTextViewText(R.id.notification_title, title);
        else
            collapsedView.setViewVisibility(R.id.notification_title, View.GONE);
        return this;
    }


    /**
     * Only hides both icon views for a null icon; showing the bitmap is left to build, because the
     * side depends on the body's direction.
     */
    public final CollapsedRemoteViewsBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
            return this;
        }
        if (largeIcon == null) {
            collapsedView.setViewVisibility(R.id.notification_large_icon_left, View.GONE);
            collapsedView.setViewVisibility(R.id.notification_large_icon_right, View.GONE);
        }
        return this;
    }

    /**
     * Only stored; it takes effect when build creates the buttons.
     */
    public final CollapsedRemoteViewsBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * The list is kept as given and read only in build, which uses no more than its first three
     * entries.
     */
    public final CollapsedRemoteViewsBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }


    /**
     * Returns null only when there is no view; otherwise it returns the same instance the setters
     * have been changing.
     */
    @Nullable
    public final RemoteViews buildRemoteViews() {

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
            return null;
        }
        // Without a body the text counts as left-to-right.
        boolean isLtr = InstallationCallback.isLtrText(body == null ? null : body.toString());
        // Aligns the text block to the start for left-to-right text and to the end otherwise.
        if (isLtr) collapsedView.setInt(R.id.notification_text, "setGravity", Gravity.START);
        else collapsedView.setInt(R.id.notification_text, "setGravity", Gravity.END);

        // extra padding around the content on API 23 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // collapsedView was already checked above, so this else branch is never reached here.
            if (collapsedView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    float scaleOfPadding = context.getResources().getDisplayMetrics().density;
                    // Turns 10 dp into pixels, with +0.5 rounding before the int cast; at density
                    // 2.625 this is 26.25 + 0.5 = 26.75, giving 26 px.
                    int paddingInPx = (int) (10 * scaleOfPadding + 0.5f);
                    // Pads the left, top and right of the root; the bottom gets none.
                    collapsedView.setViewPadding(R.id.notification_root, paddingInPx, paddingInPx, paddingInPx, 0);

                }
            } else Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");

        }
        // This overwrites the raw text that setBody put in the view with the stored copy, whose
        // line separators are spaces.
        if (body == null) collapsedView.setViewVisibility(R.id.notification_body, View.GONE);
        else collapsedView.setTextViewText(R.id.notification_body, body);

        // A null, empty or all-whitespace title hides the title view and gives the body a 10 dp
        // top padding instead. That padding is only set on API 16 and later, where setViewPadding
        // exists.
        if (title == null || title.toString().trim().length() == 0) {
            collapsedView.setViewVisibility(R.id.notification_title, View.GONE);
            float scaleOfPadding = context.getResources().getDisplayMetrics().density;
            int paddingInPx = (int) (10 * scaleOfPadding + 0.5f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                collapsedView.setViewPadding(R.id.notification_body, 0, paddingInPx, 0, 0);
        } else collapsedView.setTextViewText(R.id.notification_title, title);

        // Both icon slots are hidden first, so that at most one of them is shown below.
        collapsedView.setViewVisibility(R.id.notification_large_icon_left, View.GONE);
        collapsedView.setViewVisibility(R.id.notification_large_icon_right, View.GONE);

        if (largeIcon != null) {
            // Left-to-right text puts the icon in the left slot; otherwise it goes in the right
            // slot.
            if (isLtr) {
                collapsedView.setImageViewBitmap(R.id.notification_large_icon_left, largeIcon);
                collapsedView.setViewVisibility(R.id.notification_large_icon_left, View.VISIBLE);
            } else {
                collapsedView.setImageViewBitmap(R.id.notification_large_icon_right, largeIcon);
                collapsedView.setViewVisibility(R.id.notification_large_icon_right, View.VISIBLE);
            }
        }
        collapsedView.setInt(R.id.notification_actions, "setGravity", Gravity.START);
        if (actions != null && !actions.isEmpty()) {
            // Caps the buttons at three; with five actions, buttons are built only for indexes 0,
            // 1 and 2, each tinted with the stored color.
            for (int i = 0, count = Math.min(actions.size(), 3); i < count; i++) {
                collapsedView.addView(R.id.notification_actions, InstallationCallback.buildNotificationButton(actions.get(i), color, context));
            }
        } else collapsedView.setViewVisibility(R.id.notification_actions, View.GONE);

        return collapsedView;
    }
}
