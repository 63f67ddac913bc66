/*
 * Checks a remote JSON manifest for a newer app build and offers an update dialog when the
 * manifest's versionCode exceeds the installed one. doInBackground fetches the text off the main
 * thread. onPostExecute then dismisses any showing dialog and passes non-empty text to parseJson.
 * Failures and no-update outcomes go to the optional listener.
 */
package com.telraren.eitvplay.util.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateTask extends AsyncTask<Void, Void, String> {
    private static final String url = Constants.UPDATE_URL;

    private Context mContext;
    private boolean mShowProgressDialog;
    private UpdateCheckerListener updateCheckerListener;
    private ProgressDialog dialog;

    public CheckUpdateTask(Context context, boolean showProgressDialog, UpdateCheckerListener listener) {
        mContext = context;
        mShowProgressDialog = showProgressDialog;
        updateCheckerListener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // TextUtils.isEmpty treats null as empty, so a null result also reports no update.
        if (!TextUtils.isEmpty(result)) {
            parseJson(result);
        } else {
            notifyNoUpdateAvailable();
        }
    }

    private void parseJson(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String url = json.getString(Constants.APK_DOWNLOAD_URL);

            // Example: a manifest versionCode of 12 against installed 11 shows the dialog; 11
            // against 11 tells the listener only when mShowProgressDialog is set.
            int newVersionCode = json.getInt(Constants.APK_VERSION_CODE);

            // Compared against the installed build's version code
            if (newVersionCode > mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode) {
                showDialog(mContext, url, "");
            } else if (mShowProgressDialog) {
                notifyNoUpdateAvailable();
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // A missing key, malformed JSON or an unknown package name all end in the no-update
            // callback.
            Log.e(Constants.TAG, "Parse json error");
            notifyNoUpdateAvailable();
        }
    }

    private void showDialog(Context context, String url, String description) {
        UpdateDialog.show(context, url, description, updateCheckerListener);
    }

    @Override
    protected String doInBackground(Void... params) {
        return HttpUtils.get(url);
    }

    private void notifyNoUpdateAvailable() {
        // With a null listener, every outcome other than the update dialog is silent.
        if (updateCheckerListener != null) {
            updateCheckerListener.whenNoAvailableUpdate();
        }
    }
}
