/*
 * Robolectric tests of restoring SMS from a backup on Drive. Each test seeds four messages, makes
 * an XML backup and a CSV backup, and copies both into the Drive folder. restore() then signs in,
 * answers the file picker with a chosen name or a cancel, and runs the restore's AsyncTasks. The
 * tests check the inserted messages, the local copy, the toast and the return to MainActivity.
 * They also check the alert shown for a CSV file, a name without an extension, XML that is no SMS
 * backup, broken XML and no pick.
 */
package com.pellarix.smsbackup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

    private ContentResolver resolver;
    /** The stand-in keeps the user's Drive in the app's files/drive. */
    private File drive;

    @Before
    public void setUp() throws Exception {
        // Kept so the tests can read the inbox after a restore.
        resolver = Fixtures.seedProviders();
        Fixtures.backUpAll(Fixtures.XML, Fixtures.CSV);
        // Any activity's files dir is the app's own; MainActivity is started only to reach it.
        drive = new File(Robolectric.setupActivity(MainActivity.class).getFilesDir(), "drive");
        drive.mkdirs();
        for (String extension : new String[]{".xml", ".csv"}) {
            File backup = Fixtures.backupFile(extension);
            // The copies keep their names, so a test picks a backup by backupFile(...).getName().
            Files.copy(backup.toPath(), new File(drive, backup.getName()).toPath());
        }
    }

    /** Opens the restore screen, signs in, and answers the picker with this Drive file, or none. */
    private SecondActivity restore(String driveFile) {
        SecondActivity activity = Robolectric.setupActivity(SecondActivity.class);
        // The sign-in started while the screen was being created is answered with a default
        // account.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        shadowOf(getMainLooper()).idle();
        // The picker is launched through an IntentSender, so its request code is read from that
        // request.
        int picker = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        if (driveFile == null) {
            // callOnActivityResult hands the answer straight to onActivityResult, as the picker
            // would.
            shadowOf(activity).callOnActivityResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).callOnActivityResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, new DriveId(driveFile)));
        }
        // Runs the download and restore AsyncTasks and then what they post to the main thread.
        Fixtures.finishTasks();
        return activity;
    }

    private static String alert() {
        // The tests compare the message of the latest alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void restoresEachMessageOfTheBackupIntoTheInboxThenOpensMain() throws Exception {
        File backup = Fixtures.backupFile(".xml");
        SecondActivity activity = restore(backup.getName());

        NodeList backedUp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(backup).getElementsByTagName("sms");
        Cursor inbox = resolver.query(Uri.parse("content://sms"), null, null, null, null);
        // Restoring adds rows and replaces none, so the four seeded rows stay and each sms element
        // adds exactly one.
        assertEquals(4 + backedUp.getLength(), inbox.getCount());
        // Position 3 is the last seeded row, so each moveToNext reaches the next restored message
        // in file order.
        inbox.moveToPosition(3);
        for (int i = 0; i < backedUp.getLength(); i++) {
            Element sms = (Element) backedUp.item(i);
            inbox.moveToNext();
            assertEquals(sms.getAttribute("address"), inbox.getString(inbox.getColumnIndex("address")));
            assertEquals(sms.getAttribute("body"), inbox.getString(inbox.getColumnIndex("body")));
            // Compared as strings, because the XML attribute is text.
            assertEquals(sms.getAttribute("date"), inbox.getString(inbox.getColumnIndex("date")));
            // Restored messages go in as type 1, the same type as the seeded messages.
            assertEquals(1, inbox.getInt(inbox.getColumnIndex("type")));
        }
        // The downloaded file is also kept on external storage in smsdrive_folder, under its Drive
        // name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "smsdrive_folder/" + backup.getName()).exists());
        assertEquals("RestoreCompleted", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoresSmsAttributesByNameInAnyOrderAndNumber() throws Exception {
        // The attributes come in a different order from the backup screen's, which checks that
        // they are read by name.
        Files.write(new File(drive, "short.xml").toPath(),
                "<smsContent><sms body=\"Hi there\" date=\"1700000400000\" address=\"+15550003333\"/></smsContent>".getBytes(StandardCharsets.UTF_8));
        restore("short.xml");
        Cursor inbox = resolver.query(Uri.parse("content://sms"), null, null, null, null);
        // The single restored message is the last row.
        inbox.moveToLast();
        assertEquals("+15550003333", inbox.getString(inbox.getColumnIndex("address")));
        assertEquals("Hi there", inbox.getString(inbox.getColumnIndex("body")));
        assertEquals("1700000400000", inbox.getString(inbox.getColumnIndex("date")));
        assertEquals("RestoreCompleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedCsvOrAFileWithoutExtensionIsRefused() throws Exception {
        restore(Fixtures.backupFile(".csv").getName());
        assertEquals("Can't download other than xml", alert());
        // A file with no extension at all gets the same refusal as the CSV file.
        Files.write(new File(drive, "notes").toPath(), "<smsContent/>".getBytes(StandardCharsets.UTF_8));
        restore("notes");
        assertEquals("Can't download other than xml", alert());
    }

    @Test
    public void anXmlFileThatIsNoSmsBackupIsRefused() throws Exception {
        // Well-formed XML whose content is no smsContent backup.
        Files.write(new File(drive, "notes.xml").toPath(), "<notes><note/></notes>".getBytes(StandardCharsets.UTF_8));
        restore("notes.xml");
        assertEquals("Can't download other than SMS backup file", alert());
    }

    @Test
    public void anUnreadableXmlFileCannotBeRestored() throws Exception {
        // Cut off inside a tag, so parsing fails.
        Files.write(new File(drive, "broken.xml").toPath(), "<smsContent><sms".getBytes(StandardCharsets.UTF_8));
        SecondActivity activity = restore("broken.xml");
        assertEquals("Unable to restore", alert());
        // A failed restore also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPickSaysNoFileSelected() {
        SecondActivity activity = restore(null);
        // The message matches the failure that BaseActivity gives a cancelled pick.
        assertEquals("No file selected", alert());
        assertTrue(activity.isFinishing());
    }
}
