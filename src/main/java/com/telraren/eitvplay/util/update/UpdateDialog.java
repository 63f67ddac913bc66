/*
 * Shows an alert describing a new version: Update opens the given URL with an ACTION_VIEW intent,
 * and Later just dismisses the alert.
 */
package com.telraren.eitvplay.util.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class UpdateDialog {

    static void show(Context context, String url, String description, UpdateCheckerListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("A new version is available")
                .setMessage(description)
                .setPositiveButton("Update", (dialog, which) ->
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("Later", null)
                .show();
    }
}
