package com.pellarix.smsbackup;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.SmsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

/**
 * What the tests and the start share: the SMS and contacts stand-ins filled with four messages
 * (from a saved contact, from an unknown number, one with no address) and one contact, and the
 * steps a user takes through dialogs and menus.
 */
final class Fixtures {

    static final String ALICE = "+15550001111";
    static final String UNKNOWN = "+15550002222";
    static final int CSV = 0, XML = 1, PDF = 2;

    private static PausedExecutorService asyncTasks;

    private Fixtures() {
    }

    /**
     * Registers and fills the stand-ins, has AsyncTasks wait for finishTasks, and grants the
     * permissions that the backup screen asks for.
     */
    static ContentResolver seedProviders() {
        asyncTasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(Phone.DISPLAY_NAME, "Alice");
        contact.put(Phone.NUMBER, ALICE);
        resolver.insert(Phone.CONTENT_URI, contact);
        insertSms(resolver, ALICE, "Hello, Bob\nsee you", 1700000000000L);
        insertSms(resolver, UNKNOWN, "Your code is 1234", 1700000100000L);
        insertSms(resolver, ALICE, "Lunch tomorrow?", 1700000200000L);
        insertSms(resolver, null, "Draft without address", 1700000300000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return resolver;
    }

    private static void insertSms(ContentResolver resolver, String address, String body, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", date);
        sms.put("type", 1);
        resolver.insert(Uri.parse("content://sms"), sms);
    }

    /** Runs what waits on the main thread, the AsyncTasks that it starts, then what they post. */
    static void finishTasks() {
        shadowOf(getMainLooper()).idle();
        asyncTasks.runAll();
        shadowOf(getMainLooper()).idle();
    }

    static AlertDialog clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Make Backup, then Backup All or Backup Single Contact; returns the dialog that follows. */
    static AlertDialog makeBackup(SmsBackupActivity activity, boolean all) {
        activity.findViewById(R.id.make_backup).performClick();
        clickDialogButton(all ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        finishTasks();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a format in the file type dialog and runs the backup. */
    static void chooseFormat(int format) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        finishTasks();
    }

    /** Backs up all messages from a new backup screen, once in each format given. */
    static void backUpAll(int... formats) {
        SmsBackupActivity activity = Robolectric.setupActivity(SmsBackupActivity.class);
        for (int format : formats) {
            makeBackup(activity, true);
            chooseFormat(format);
        }
    }

    static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "SmsBackup");
    }

    /** The one backup file with this extension. */
    static File backupFile(String extension) {
        File[] files = backupFolder().listFiles((dir, name) -> name.endsWith(extension));
        if (files.length != 1) {
            throw new AssertionError(files.length + " files end with " + extension);
        }
        return files[0];
    }

    /** Opens a row's popup menu and chooses the item with this title, as a tap would. */
    static void chooseFromRowMenu(Activity activity, View row, String title) {
        row.findViewById(R.id.popupmenu).performClick();
        shadowOf(getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first view of this type in the tree under view. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
