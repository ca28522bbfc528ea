/*
 * Stand-in for the Drive API's DriveClient: the file picker's intent. Drive's picker screen does
 * not exist here; whoever answers the started intent puts the chosen DriveId under
 * OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID of the result.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";

    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent picker = new Intent(ACTION_OPEN_FILE).putExtra(Intent.EXTRA_TITLE, options.activityTitle);
        return Tasks.forResult(PendingIntent.getActivity(context, 0, picker, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
