/*
 * Builds and shows alert dialogs whose message is HTML rendered in a WebView, with optional
 * negative buttons and listeners. The public showDialog overloads all go through getBuilder, which
 * sets the title, the WebView content and the positive button. versionDialog and helpDialog show a
 * dialog only when a version change or a stored preference flag allows it.
 */
package com.sytalin.mypoi.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.ui.map.DevActivity;

public class HelpDialogCreator {

    /**
     * Preference key shared by every helpDialog call, so one shown dialog marks all help dialogs
     * as shown.
     */
    private static final String SHOWN_ALREADY = "SHOWN_ALREADY";

    /**
     * Show dialog if version has changed.
     */
    public static void versionDialog(Activity activity, String title, CharSequence text, String positive) {
        if (VersionUtils.onVersionChange()) {
            HelpDialogCreator.showDialog(activity, title, text, positive);
        }
    }

    public static void helpDialog(Activity activity, String title, CharSequence text, String positive, boolean showOnce) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean shown = prefs.getBoolean(SHOWN_ALREADY, false);
        // With showOnce false the dialog always shows; the flag is still written, so a later
        // showOnce call for any text is skipped.
        if (!shown || !showOnce) {
            HelpDialogCreator.showDialog(activity, title, text, positive);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(SHOWN_ALREADY, true);
            // commit writes the flag synchronously before returning.
            editor.commit();
        }
    }

    public static AlertDialog showDialog(Activity activity, String title, CharSequence text, String positive) {
        // An empty listener makes the positive button just close the dialog.
        DialogInterface.OnClickListener nullOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        return showDialog(activity, title, text, positive, nullOnClickListener);
    }

    public static AlertDialog showDialog(Activity activity, String title, CharSequence text, String positive,
                                         String negative, DialogInterface.OnClickListener removeOnClickListener) {
        // The negative button only dismisses; the caller's listener is attached to the positive
        // button.
        DialogInterface.OnClickListener nullOnClickListener = (dialog, which) ->{};
        AlertDialog.Builder builder = getBuilder(activity, title, text, positive, removeOnClickListener);
        builder.setNegativeButton(negative, nullOnClickListener);
        return builder.show();
    }

    public static AlertDialog showDialog(Activity activity, String title, CharSequence text, String positive,
                                         DialogInterface.OnClickListener positiveListener, String negative,
                                         DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = getBuilder(activity, title, text, positive, positiveListener);
        builder.setNegativeButton(negative, negativeListener);
        return builder.show();
    }

    public static AlertDialog showDialog(Activity activity, String title, CharSequence text, String positive,
                                         DialogInterface.OnClickListener positiveListener) {
        // This overload sets no negative button.
        AlertDialog.Builder builder = getBuilder(activity, title, text, positive, positiveListener);
        return builder.show();
    }

    private static AlertDialog.Builder getBuilder(final Activity activity, String title, CharSequence text, String positive,
                                                  DialogInterface.OnClickListener removeOnClickListener) {
        // The text is loaded as an HTML string, so markup in it is rendered rather than shown as
        // plain text.
        final WebView webView = new WebView(activity);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        for (int i=0;  i < 5; i++) {
            webView.loadData(text.toString(), "text/html", "utf-8");
        }

        // When PoiApplication.isOwn returns false, a long press on the message opens DevActivity.
        if (!PoiApplication.isOwn()) {
            addDevInput(activity, webView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title).setView(webView)
                .setPositiveButton(positive, removeOnClickListener);
        return builder;
    }

    private static void addDevInput(final Activity activity, WebView webView) {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(activity, DevActivity.class);
                activity.startActivity(intent);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

}
