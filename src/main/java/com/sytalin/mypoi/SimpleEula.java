/*
 * Shows the licence agreement in a dialog whose body is an HTML web view and whose title carries
 * the app name and version. The dialog appears only until it is accepted. Acceptance is stored as
 * a boolean in default shared preferences through PreferenciesUtils. Declining finishes the
 * hosting activity and saves nothing, so the next show call displays the dialog again.
 */
package com.sytalin.mypoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sytalin.mypoi.utils.PreferenciesUtils;

public class SimpleEula {

    private String EULA_PREFIX = "eula_";
    private Activity mActivity;

    public SimpleEula(Activity context) {
        mActivity = context;
    }

    public void show() {
        // Needs a registered maps activity, since the package info is looked up through it.
        PackageInfo versionInfo = PoiApplication.getPackageInfo();

        // The key has no version part, so one acceptance suppresses the dialog for every later
        // version.
        final String eulaKey = EULA_PREFIX;
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
        if (hasBeenShown == false) {

            // Show the Eula
            String title = mActivity.getString(R.string.app_name) + " v"
                    + versionInfo.versionName;

            final String message = mActivity.getString(R.string.eula);

            // Generate the web view
            WebView webView = new WebView(mActivity);
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            // The HTML comes from a string resource and is loaded with an explicit UTF-8 charset
            // so non-ASCII text renders correctly.
            webView.loadData(message,"text/html; charset=utf-8", "utf-8");

            new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // Mark the EULA as accepted.
                                    PreferenciesUtils.savePreference(editor -> editor.putBoolean(eulaKey, true));
                                    dialogInterface.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // Close the activity as they have declined
                                    // the EULA
                                    mActivity.finish();

                                }

                            }).create().show();
        }
    }
}
