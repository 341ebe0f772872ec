/*
 * Shows a one-button alert built from string resources; pressing OK writes to SettingsStore that
 * the announcement should no longer be shown.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elneren.apps.reddit_now.R;

import app.resources.SettingsStore;

/**
 * The app's announcement: why logging in needs a subscription. Closing it with OK records that it
 * was seen.
 */
public class AnnouncementDialog extends DialogFragment {

    public static AnnouncementDialog newInstance() {
        return new AnnouncementDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.announcement_title)
                .setMessage(R.string.announcement_message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button changes the flag; cancelling with back or a touch
                        // outside leaves the stored setting unchanged.
                        SettingsStore.setShowAnnouncement(getActivity(), false);
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
