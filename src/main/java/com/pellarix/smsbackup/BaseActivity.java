/*
 * Starts Google sign-in with the Drive file and app-folder scopes as soon as the activity is
 * created. onActivityResult turns a successful answer into a DriveClient and a DriveResourceClient
 * and then calls the subclass's onDriveClientReady; a failed answer finishes the activity.
 * pickTextFile needs those clients, so it can only work from onDriveClientReady on. It launches
 * Drive's picker through an IntentSender and returns a task that onActivityResult completes when
 * the picker answers.
 */
package com.pellarix.smsbackup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Signs in to Google with the Drive scopes when created, makes the Drive clients for that account
 * and then calls onDriveClientReady. pickTextFile opens Drive's file picker.
 */
public abstract class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";
    /**
     * Tells onActivityResult which answer has arrived: the sign-in or the file picker.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;

    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Completed by onActivityResult with the file that the picker answers.
     */
    private TaskCompletionSource<DriveId> mOpenItemTaskSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        // Every creation starts a new sign-in, and nothing else happens until its answer reaches
        // onActivityResult.
        startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // Reads the account or the error status from the returned intent; a cancelled
                // sign-in gives an unsuccessful task and ends the screen.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isSuccessful()) {
                    // Both clients are built from the same signed-in account.
                    mDriveClient = Drive.getDriveClient(this, task.getResult());
                    mDriveResourceClient = Drive.getDriveResourceClient(this, task.getResult());
                    // Called only after both clients are set, so the subclass can use
                    // getDriveResourceClient at once.
                    onDriveClientReady();
                } else {
                    Log.e(TAG, "Sign-in failed");
                    finish();
                }
                break;
            // Relies on pickTextFile having created mOpenItemTaskSource before the picker was
            // launched.
            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == RESULT_OK) {
                    // The picker hands back the chosen file's DriveId as this extra.
                    DriveId driveId = data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    mOpenItemTaskSource.setResult(driveId);
                } else {
                    // Any result other than RESULT_OK, such as a cancel, fails the pick task with
                    // this message.
                    mOpenItemTaskSource.setException(new RuntimeException("No file selected"));
                }
                break;
        }
    }

    /**
     * Called once the user is signed in and getDriveResourceClient can be used.
     */
    protected abstract void onDriveClientReady();

    /**
     * Opens Drive's file picker; the task completes with the chosen file, or fails when none is
     * chosen.
     */
    protected Task<DriveId> pickTextFile() {
        OpenFileActivityOptions openOptions = new OpenFileActivityOptions.Builder()
                .setActivityTitle("Select a backup file")
                .build();
        // Each call replaces the source, so only the latest pick's task receives the picker's
        // answer.
        mOpenItemTaskSource = new TaskCompletionSource<DriveId>();
        // mDriveClient is set only by a successful sign-in.
        mDriveClient.newOpenFileActivityIntentSender(openOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(@NonNull Task<IntentSender> task) throws Exception {
                        // The picker's answer comes back to onActivityResult under
                        // REQUEST_CODE_OPEN_ITEM.
                        startIntentSenderForResult(task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                        return null;
                    }
                });
        // Returned before the picker has started; callers chain their work on it.
        return mOpenItemTaskSource.getTask();
    }

    /**
     * Null until sign-in has succeeded.
     */
    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }
}
