/*
 * Robolectric tests of SmsBackupActivity, each starting from providers filled by
 * Fixtures.seedProviders and an activity built fresh in setUp. Tests drive the backup flows
 * through Fixtures: they start a backup, optionally pick a sender in the contact dialog, and
 * choose a format. They then read the written CSV, XML or PDF back with the private helpers to
 * check rows, counts and order, along with the latest toast, the stored LAST_BACKUP_DATE and the
 * last-date label. The dialog helpers run the main looper so that posted work finishes before any
 * assertion. denyAndAnswer builds a second activity and answers its permission request with
 * denials.
 */
package com.pellarix.smsbackup;

import static android.os.Looper.getMainLooper;
import static com.pellarix.smsbackup.Fixtures.ALICE;
import static com.pellarix.smsbackup.Fixtures.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.SmsProvider;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SmsBackupActivityTest {

    /**
     * Replaced in setUp before every test, and again in the test that swaps in an empty SMS
     * provider, so no activity state carries from one test to the next.
     */
    private SmsBackupActivity activity;

    @Before
    public void setUp() {
        // Providers are filled before the activity is built because the first test reads the
        // message count straight after setUp, with no refresh step.
        Fixtures.seedProviders();
        // setupActivity takes the activity through create, start and resume, so its screen is laid
        // out when a test begins.
        activity = Robolectric.setupActivity(SmsBackupActivity.class);
    }

    /**
     * Casts without checking, so an id that is not a TextView fails the test with a
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8 so that non-ASCII text in a CSV or XML backup compares as written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Element xmlRoot(File file) throws Exception {
        // Parses the whole file into a DOM; a malformed backup fails the test here with a parse
        // exception.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** The first page's text without white space, as the narrow cells wrap it. */
    private static String pdfText(File file) throws Exception {
        PdfReader reader = new PdfReader(file.getPath());
        // Only page 1 is read, so checks on PDF text cover just the messages that fit on the first
        // page.
        String text = PdfTextExtractor.getTextFromPage(reader, 1, new SimpleTextExtractionStrategy());
        reader.close();
        // Removing all white space turns "Your code is 1234" into "Yourcodeis1234", which is why
        // the PDF checks search for joined words.
        return text.replaceAll("\\s", "");
    }

    @Test
    public void showsTheMessageCountAndNoLastDateBeforeTheFirstBackup() {
        // Four counts every seeded message, including the one without an address that the backups
        // below leave out.
        assertEquals("No of available sms : 4", text(R.id.sms_count));
        // The last-date label stays INVISIBLE, still taking up its space, until a backup stores a
        // date.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.last_date).getVisibility());
        assertEquals("Backup SMS", text(R.id.toolbar_title));
        // The cast assumes the toolbar background is a plain color; a gradient or image background
        // would fail it.
        int bar = ((ColorDrawable) activity.findViewById(R.id.my_toolbar).getBackground()).getColor();
        int title = ((TextView) activity.findViewById(R.id.toolbar_title)).getCurrentTextColor();
        // 4.5:1 is the WCAG AA minimum contrast for normal-size text, so the title must stay
        // readable against the bar color.
        assertTrue(ColorUtils.calculateContrast(title, bar) >= 4.5);
    }

    @Test
    public void backupAllAsCsvWritesEachMessageWithAnAddressAndStoresTheDate() throws Exception {
        // With true the flow goes straight on to the format choice; with false a contact picker is
        // returned first, as the single-contact tests show.
        Fixtures.makeBackup(activity, true);
        Fixtures.chooseFormat(Fixtures.CSV);

        String csv = read(Fixtures.backupFile(".csv"));
        // Rows follow message id. The thread id comes from the SMS provider, which numbers each
        // address by its first appearance, so Alice is thread 1 and the unknown sender is thread
        // 2.
        assertTrue(csv.startsWith("MessageId, ThreadId, Address, Name, Date, Message, Type\n1,1," + ALICE + ",Alice,"));
        // commas and line breaks of a body are replaced, so each message stays one row
        assertTrue(csv.contains(" ,Hello   Bob  see you ,1\n2,2," + UNKNOWN + ",null,"));
        // Message 3 is Alice's second message, so it shares her thread 1.
        assertTrue(csv.contains(" ,Your code is 1234 ,1\n3,1," + ALICE + ",Alice,"));
        assertTrue(csv.endsWith(" ,Lunch tomorrow? ,1\n"));
        // The draft has no address and is left out of every format, although it still counts
        // toward the four shown on screen.
        assertFalse(csv.contains("Draft without address"));

        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        // A default of null tells a missing key apart from any stored date.
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("LAST_BACKUP_DATE", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_date).getVisibility());
        // The label must equal the stored string plus its prefix, so both come from the same
        // value.
        assertEquals("Last backup date : " + stored, text(R.id.last_date));
    }

    @Test
    public void aBackupThatCannotBeWrittenIsReportedAsFailedAndStoresNoDate() throws Exception {
        // a file where the backup folder should be, so no backup file can be made
        Files.write(Fixtures.backupFolder().toPath(), new byte[0]);
        // Each format is tried in turn, and each must fail on its own.
        for (int format : new int[]{Fixtures.CSV, Fixtures.XML, Fixtures.PDF}) {
            Fixtures.makeBackup(activity, true);
            Fixtures.chooseFormat(format);
            assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
        }
        // showedToast looks at every toast shown during the test, not just the latest, so no
        // format may succeed even once.
        assertFalse(ShadowToast.showedToast("Backup completed"));
        // A failed backup must neither store a date nor reveal the label.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("LAST_BACKUP_DATE", null));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.last_date).getVisibility());
    }

    @Test
    public void backupAllAsXmlCountsEveryRowAndWritesTheAttributesInTheirOrder() throws Exception {
        Fixtures.backUpAll(Fixtures.XML);

        File file = Fixtures.backupFile(".xml");
        Element root = xmlRoot(file);
        assertEquals("smsContent", root.getTagName());
        // The count is 4 although only three sms elements follow: it counts every row read, the
        // draft included, while the elements skip the draft.
        assertEquals("4", root.getAttribute("count"));
        NodeList sms = root.getElementsByTagName("sms");
        assertEquals(3, sms.getLength());
        // Index 1 is the second written message, the unknown sender's.
        assertEquals(UNKNOWN, ((Element) sms.item(1)).getAttribute("address"));
        assertEquals("Your code is 1234", ((Element) sms.item(1)).getAttribute("body"));
        // (?s) lets .* cross line breaks. The pattern fixes the attribute order as address, type,
        // date, subject, body, with subject written as the literal text null.
        assertTrue(read(file).matches("(?s).*<sms address=\"[^\"]+\" type=\"1\" date=\"[^\"]+\" subject=\"null\" body=.*"));
    }

    @Test
    public void backupAllAsPdfTabulatesTheMessagesInTheEmbeddedUnicodeFont() throws Exception {
        Fixtures.backUpAll(Fixtures.PDF);

        File file = Fixtures.backupFile(".pdf");
        String text = pdfText(file);
        // The header's words appear joined once white space is stripped.
        assertTrue(text.contains("Backupdate:"));
        assertTrue(text.contains("Alice"));
        assertTrue(text.contains("Yourcodeis1234"));
        assertTrue(text.contains("Lunchtomorrow?"));
        // As in the other formats, the draft is absent from the table.
        assertFalse(text.contains("Draftwithoutaddress"));
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes survive decoding and the
        // embedded font's name can be found among them.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("DejaVuSans"));
    }

    /** Types into the picker's search and waits for the filter to publish its rows. */
    private static void search(AlertDialog picker, String query) throws InterruptedException {
        ListView contacts = picker.findViewById(R.id.contact_list);
        // A one-element array gives the anonymous observer a flag it can set, since a captured
        // local must be effectively final.
        final boolean[] published = {false};
        // The observer is registered before the text changes, so the notification cannot be
        // missed.
        contacts.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                published[0] = true;
            }
        });
        ((EditText) picker.findViewById(R.id.search)).setText(query);
        // Up to 500 rounds of 10 ms, about 5 seconds in all. Each round sleeps for the worker,
        // then idles the main looper so that a posted result is delivered.
        for (int i = 0; i < 500 && !published[0]; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the filter never published within the wait.
        assertTrue(published[0]);
    }

    private static void pick(AlertDialog picker, int position) {
        ListView contacts = picker.findViewById(R.id.contact_list);
        // No row view is passed, only the position, which also serves as the row id.
        contacts.performItemClick(null, position, position);
        // Idling runs any work the click posted before the test moves on.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void backupSingleContactWritesOnlyThePickedNumbersMessagesInEachFormat() throws Exception {
        // Each format repeats the whole flow and picks row 0 (Alice) every time, so the three
        // files should hold the same messages.
        for (int format : new int[]{Fixtures.CSV, Fixtures.XML, Fixtures.PDF}) {
            AlertDialog picker = Fixtures.makeBackup(activity, false);
            ListView contacts = picker.findViewById(R.id.contact_list);
            // one row for each message with an address, a saved contact under its name
            assertEquals(3, contacts.getAdapter().getCount());
            assertEquals("Alice", ((TextView) contacts.getAdapter().getView(0, null, contacts)).getText().toString());
            assertEquals(UNKNOWN, ((TextView) contacts.getAdapter().getView(1, null, contacts)).getText().toString());
            // Picking Alice's single row selects all of her messages, as the two-message files
            // below show.
            pick(picker, 0);
            Fixtures.chooseFormat(format);
        }

        String csv = read(Fixtures.backupFile(".csv"));
        // commas and line breaks of a body are replaced, so each message stays one row
        assertTrue(csv.startsWith("MessageId, ThreadId, Address, Name, Date, Message, Type\n1,1," + ALICE + ",Alice,"));
        assertTrue(csv.contains(" ,Hello   Bob  see you ,1\n3,1," + ALICE + ",Alice,"));
        // The header plus Alice's two messages give 3 lines; split drops the empty piece after the
        // final line break.
        assertEquals(3, csv.split("\n").length);
        Element root = xmlRoot(Fixtures.backupFile(".xml"));
        // Only Alice's two messages are counted and written.
        assertEquals("2", root.getAttribute("count"));
        assertEquals(2, root.getElementsByTagName("sms").getLength());
        // Even the second element carries Alice's address, so no other sender reaches the file.
        assertEquals(ALICE, ((Element) root.getElementsByTagName("sms").item(1)).getAttribute("address"));
        String pdf = pdfText(Fixtures.backupFile(".pdf"));
        assertTrue(pdf.contains("Lunchtomorrow?"));
        // The unknown sender's message must be absent from Alice's PDF.
        assertFalse(pdf.contains("Yourcodeis1234"));
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSearchFiltersSendersByNameAndAPickTakesTheFilteredRow() throws Exception {
        AlertDialog picker = Fixtures.makeBackup(activity, false);
        ListView contacts = picker.findViewById(R.id.contact_list);
        // A query that matches nothing shows a toast and empties the list rather than keeping the
        // old rows.
        search(picker, "nobody");
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, contacts.getAdapter().getCount());

        // Searching again on the same picker narrows the full list, not the earlier empty result.
        search(picker, "2222");
        assertEquals(1, contacts.getAdapter().getCount());
        // Position 0 now means the first filtered row, the unknown sender's, as the CSV check
        // shows.
        pick(picker, 0);
        Fixtures.chooseFormat(Fixtures.CSV);
        String csv = read(Fixtures.backupFile(".csv"));
        assertTrue(csv.contains("\n2,2," + UNKNOWN + ",null,"));
        // The header plus that one message make 2 lines.
        assertEquals(2, csv.split("\n").length);
    }

    @Test
    public void withNoMessagesThereIsNothingToBackUp() {
        // Registers a fresh, empty provider under the "sms" authority in place of the seeded one.
        // The activity is rebuilt after this so that its count reads 0.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        activity = Robolectric.setupActivity(SmsBackupActivity.class);
        assertEquals("No of available sms : 0", text(R.id.sms_count));

        // The picker path shows its toast straight away, so no picker dialog is used.
        Fixtures.makeBackup(activity, false);
        assertEquals("No Contacts available", ShadowToast.getTextOfLatestToast());
        Fixtures.makeBackup(activity, true);
        Fixtures.chooseFormat(Fixtures.CSV);
        assertEquals("No data to backup", ShadowToast.getTextOfLatestToast());
        // An empty backup must not even create the backup folder.
        assertFalse(Fixtures.backupFolder().exists());
    }

    private SmsBackupActivity denyAndAnswer(boolean rationale) {
        // Denial is set on the application, so the activity built below sees all three permissions
        // as not granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The rationale flag is set for READ_CONTACTS only, and it decides which dialog follows
        // the denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, rationale);
        // A new activity is needed because the one from setUp was created before the denial.
        SmsBackupActivity denied = Robolectric.setupActivity(SmsBackupActivity.class);
        PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        int[] results = new int[3];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Answering with every result denied drives the activity's denial handling directly, as
        // the system would after the user refuses.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return denied;
    }

    @Test
    public void onDenialTheRationaleAsksAgainOnOkAndFinishesOnCancel() {
        SmsBackupActivity denied = denyAndAnswer(true);
        // Kept so that a later request can be checked by identity as a new one.
        PermissionsRequest first = shadowOf(denied).getLastRequestedPermission();
        assertEquals("Service Permissions are required for this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // OK on the rationale dialog must request the permissions again and keep the activity
        // open.
        Fixtures.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(denied).getLastRequestedPermission());
        assertFalse(denied.isFinishing());

        // A fresh denied activity, since the first one has already re-requested.
        denied = denyAndAnswer(true);
        // Cancel must finish the activity.
        Fixtures.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void onDenialWithoutRationaleYesOpensThisAppsSettings() {
        SmsBackupActivity denied = denyAndAnswer(false);
        assertEquals("You need to give some mandatory permissions to continue. Do you want to go to app settings?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Yes must open this app's page in system settings, named by a package: URI, and then
        // finish the activity.
        Fixtures.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pellarix.smsbackup", settings.getDataString());
        assertTrue(denied.isFinishing());
    }
}
