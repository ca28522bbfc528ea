/*
 * Robolectric tests of the backup management screen. Each test starts from one CSV and one XML
 * backup made through the backup screen with seeded providers. Rows are found by their file
 * extension, because the date part of the name varies. chooseFromRowMenu drives each row's popup
 * menu the way a tap does. The tests cover the listing and tap-to-view, rename, share, upload to
 * Drive after Google sign-in, and delete.
 */
package com.pellarix.smsbackup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ManageSmsSettingsTest {

    private ManageSmsSettings manage;
    private ListView list;

    @Before
    public void setUp() {
        Fixtures.seedProviders();
        // Two formats give two files with different extensions, so row() and backupFile() can tell
        // them apart.
        Fixtures.backUpAll(Fixtures.CSV, Fixtures.XML);
        manage = Robolectric.setupActivity(ManageSmsSettings.class);
        list = manage.findViewById(R.id.backup_list);
    }

    private View row(String extension) {
        // Lets pending list updates, such as those after a rename or delete, reach the rows before
        // they are read.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the name that is shown now, so a renamed row is still found by its
            // extension.
            if (name(list.getChildAt(i)).endsWith(extension)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + extension);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.backup_file_name)).getText().toString();
    }

    @Test
    public void listsEachBackupFileAndATapShowsItInViewFileActivity() {
        TreeSet<String> shown = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(name(list.getChildAt(i)));
        }
        // The shown names must equal the folder's listing exactly, so each file in it was read as
        // a backup and none appears twice.
        assertEquals(new TreeSet<>(Arrays.asList(Fixtures.backupFolder().list())), shown);
        assertEquals(2, shown.size());

        View xmlRow = row(".xml");
        list.performItemClick(xmlRow, list.indexOfChild(xmlRow), 0);
        Intent view = shadowOf(manage).getNextStartedActivity();
        assertEquals(ViewFileActivity.class.getName(), view.getComponent().getClassName());
        // The extra is the backup folder joined with the row's shown name.
        assertEquals(Fixtures.backupFile(".xml").getPath(), view.getStringExtra("FILE_PATH"));
        ViewFileActivity viewer = Robolectric.buildActivity(ViewFileActivity.class, view).setup().get();
        // ViewFileActivity is built with the same intent, to check that its WebView loads that
        // file's file: URI.
        assertEquals(Uri.fromFile(Fixtures.backupFile(".xml")).toString(),
                shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "fr")
    public void renameRefusesUnderscoreAndEmptyOrBlankNamesAndRenamesTheFileAndTheRow() {
        File csv = Fixtures.backupFile(".csv");
        Fixtures.chooseFromRowMenu(manage, row(".csv"), "Rename");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = Fixtures.find(dialog.getWindow().getDecorView(), EditText.class);
        // The dialog starts with the prefix before the last underscore, here smsbackup.
        assertEquals("smsbackup", name.getText().toString());
        View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // Each refused name must disable OK as soon as the text changes.
        for (String refused : new String[]{"my_sms", "", "   "}) {
            name.setText(refused);
            assertFalse(refused, ok.isEnabled());
        }
        name.setText("holiday");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(getMainLooper()).idle();

        // Only the prefix changes. The date and extension stay, so smsbackup_<date>.csv becomes
        // holiday_<date>.csv.
        File renamed = new File(Fixtures.backupFolder(), csv.getName().replace("smsbackup_", "holiday_"));
        assertTrue(renamed.exists());
        assertFalse(csv.exists());
        // the renamed row's menu acts on the renamed file
        Fixtures.chooseFromRowMenu(manage, row(".csv"), "Delete");
        // Deleting from the renamed row removes the file under its new name.
        assertFalse(renamed.exists());
    }

    @Test
    public void shareOffersTheFileThroughTheFileProviderInAChooser() throws Exception {
        Fixtures.chooseFromRowMenu(manage, row(".xml"), "Share");
        Intent chooser = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI from the app's FileProvider authority.
        assertEquals("com.pellarix.smsbackup.fileprovider", uri.getAuthority());
        // Reading through the resolver checks that the provider serves the same bytes as the file
        // on disk.
        try (InputStream in = manage.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Fixtures.backupFile(".xml").toPath()), in.readAllBytes());
        }
    }

    /** Chooses Send to Drive on the XML row and answers the sign-in that it asks for. */
    private File sendToDrive(int resultCode, Intent signInAnswer) {
        Fixtures.chooseFromRowMenu(manage, row(".xml"), "Send to Drive");
        // Send to Drive first starts Google sign-in for a result; the test captures that request
        // here.
        ShadowActivity.IntentForResult signIn = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // receiveResult delivers the answer to ManageSmsSettings.onActivityResult, which passes it
        // on to the adapter.
        shadowOf(manage).receiveResult(signIn.intent, resultCode, signInAnswer);
        shadowOf(getMainLooper()).idle();
        // The Drive used by these tests keeps uploads in the app's files/drive folder.
        return new File(manage.getFilesDir(), "drive");
    }

    @Test
    public void sendToDriveSignsInThenUploadsTheFileWithItsMimeType() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        // The account is returned under the extra that the sign-in result is read from.
        File drive = sendToDrive(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        File xml = Fixtures.backupFile(".xml");
        // The upload keeps both the file's name and its bytes.
        assertArrayEquals(Files.readAllBytes(xml.toPath()), Files.readAllBytes(new File(drive, xml.getName()).toPath()));
        assertEquals("File saved to drive", ShadowToast.getTextOfLatestToast());
        // Reads the uploaded file's metadata back through a DriveId made from its name.
        Task<Metadata> metadata = Drive.getDriveResourceClient(manage, account).getMetadata(new DriveId(xml.getName()).asDriveFile());
        shadowOf(getMainLooper()).idle();
        // An .xml backup is uploaded with the MIME type text/xml.
        assertEquals("text/xml", metadata.getResult().getMimeType());
    }

    @Test
    public void aRefusedSignInUploadsNothing() {
        // A cancelled status is what a user closing the sign-in screen sends back.
        File drive = sendToDrive(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertFalse(drive.exists());
        // Neither the success toast nor the failure toast appears, because a refused sign-in ends
        // the flow before any upload.
        assertFalse(ShadowToast.showedToast("File saved to drive") || ShadowToast.showedToast("Save file to drive is failed"));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        File xml = Fixtures.backupFile(".xml");
        Fixtures.chooseFromRowMenu(manage, row(".xml"), "Delete");
        assertFalse(xml.exists());
        assertEquals("File Deleted Successfully", ShadowToast.getTextOfLatestToast());
        // The adapter drops the deleted row, leaving one.
        assertEquals(1, list.getAdapter().getCount());
        // The remaining row is the untouched CSV backup.
        assertTrue(name(row(".csv")).startsWith("smsbackup_"));
    }
}
