/*
 * Backs up the device's SMS messages to a CSV, XML or PDF file in an SmsBackup folder on external
 * storage, either for every message or only for those whose address equals one picked number. The
 * button opens showOption; "Backup All" goes straight to processBackup, while the single-contact
 * path first loads numbers in PickSMSContactTask, lets the user pick one in showContactList and
 * stores it in selectedContact. processBackup turns the chosen format into a BackupTask, whose
 * background step prepares the output (clears smsBuffer, builds the XML root or opens the PDF)
 * before readSMS walks the message cursor and fills it. Each row's values pass from readSMS to the
 * writers through shared fields, and backupFailed, reset at the start of each task and set by the
 * writers' catches, decides whether onPostExecute stores a new last-backup date.
 */
package com.pellarix.smsbackup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.pellarix.smsbackup.adapter.ContactListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fields below carry state from the UI thread into BackupTask's background work and back; the
 * current message's values are passed to generateChildXmlTag through fields rather than
 * parameters, so they must be set before each call.
 */
public class SmsBackupActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    Button btn_MakeBackup, btn_Cancel;
    TextView tv_noOfSmsCount, tv_lastBackupDate;
    /**
     * Set in onCreate from getSMSCount; processBackup refuses to start any backup while it is
     * zero.
     */
    int msgCount = 0;
    private static final int PICK_CONTACT = 1;

    /**
     * Phone number picked in the contact dialog; readSMS keeps a message only when its address is
     * exactly equal to this string.
     */
    String selectedContact;

    private static final int DEF_SMS_REQ = 0;

    SharedPreferences preferences;

    /**
     * Rebuilt by generateRootXmlTag at the start of every XML backup, then filled by
     * generateChildXmlTag and written by createXmlFile.
     */
    Document document;
    Element root;

    /**
     * One CSV line per kept message, without a trailing newline; generateCSVFileForSMS adds the
     * newline and the header.
     */
    ArrayList<String> smsBuffer;
    /**
     * Hold the columns of the cursor row being processed; each kept row overwrites them.
     */
    String address, date, name, message, threadId, messageId, type;
    /**
     * Labels shown in the file-type dialog; processBackup compares the picked label against these
     * exact strings, so a changed label must be changed in both places.
     */
    String[] fileType;

    /**
     * createPdf opens the document and starts the table with its header row; readSMS appends
     * message rows, adds the table and closes the document.
     */
    com.itextpdf.text.Document pdfDocument;
    PdfPTable table;
    /**
     * Set by the catches of a backup's reading and writing; BackupTask then reports the failure.
     */
    boolean backupFailed;
    public static final String FONT = "resources/font/freesans.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on every creation of the activity, so the message count and last-backup label are
        // read fresh each time the screen opens.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sms_backup);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView text = toolbar.findViewById(R.id.toolbar_title);
        text.setText("Backup SMS");

        // The request does not block; the lines below run at once, before the user has answered
        // any permission prompt.
        checkAndRequestPermissions();

        tv_noOfSmsCount = findViewById(R.id.sms_count);
        tv_lastBackupDate = findViewById(R.id.last_date);
        btn_MakeBackup = findViewById(R.id.make_backup);

        smsBuffer = new ArrayList<String>();

        fileType = new String[]{
                "Csv File",
                "Xml File",
                "Pdf File",
        };

        // Counts every row of the SMS provider, including rows with a null address that readSMS
        // later skips.
        msgCount = getSMSCount();
        System.out.println("Msg count" + msgCount);

        tv_noOfSmsCount.setText("No of available sms : " + msgCount);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Null until a BackupTask has finished without failure, since only its onPostExecute
        // writes this key.
        String lastDate = preferences.getString("LAST_BACKUP_DATE", null);

        if (lastDate != null) {

            tv_lastBackupDate.setVisibility(View.VISIBLE);
            tv_lastBackupDate.setText("Last backup date : " + lastDate);
        } else {
            // INVISIBLE rather than GONE keeps the label's space; BackupTask checks for INVISIBLE
            // to know it must show the label after the first backup.
            tv_lastBackupDate.setVisibility(View.INVISIBLE);
        }


        btn_MakeBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showOption("Do you want to backup SMS please select the option");

            }
        });


    }


    /**
     * backuptype is "All" or "Single"; it is passed unchanged as the second argument of BackupTask
     * and reaches readSMS. The picked item index selects a label from fileType, which is turned
     * into a format code, e.g. index 1 gives "Xml File" and so execute("XML", backuptype).
     */
    private void processBackup(final String backuptype) {

        AlertDialog.Builder fileTypeDialog = new AlertDialog.Builder(this);
        fileTypeDialog.setTitle("Select Your Preferable File Type.... ");

        fileTypeDialog.setItems(fileType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int type) {
                String strType = fileType[type];

                if (strType.equals("Csv File")) {
                    // The same zero check guards all three formats; a new BackupTask is created
                    // per choice because an AsyncTask can only be executed once.
                    if (msgCount != 0) {
                        new BackupTask().execute("CSV", backuptype);
                    } else {
                        Toast.makeText(SmsBackupActivity.this, "No data to backup", Toast.LENGTH_SHORT).show();
                    }
                } else if (strType.equals("Xml File")) {

                    if (msgCount != 0) {
                        new BackupTask().execute("XML", backuptype);
                    } else {
                        Toast.makeText(SmsBackupActivity.this, "No data to backup", Toast.LENGTH_SHORT).show();
                    }
                } else if (strType.equals("Pdf File")) {
                    if (msgCount != 0) {
                        new BackupTask().execute("PDF", backuptype);
                    } else {
                        Toast.makeText(SmsBackupActivity.this, "No data to backup", Toast.LENGTH_SHORT).show();
                    }

                }

            }

        });
        AlertDialog alertDialog = fileTypeDialog.create();
        alertDialog.show();
    }


    /**
     * Collects only the permissions not yet granted and asks for them in one request, so the
     * result arrives in a single onRequestPermissionsResult call. Returns true only when all three
     * are already granted; the shown callers do not use the return value.
     */
    private boolean checkAndRequestPermissions() {
        int contactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (contactPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Every permission starts as granted, so one absent from the result arrays does
                // not count as a denial; the loop below then overwrites the entries that were
                // actually answered.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all requested permissions
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When the system still allows a rationale, the user is asked again: OK
                        // repeats the request and Cancel closes the activity. Otherwise the
                        // request can no longer be shown, so the user is sent towards the settings
                        // screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showDialogOK("Service Permissions are required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:

                                                    finish();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            // permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?");

                        }
                    }
                }
            }
        }
    }

    /**
     * Uses one listener for both buttons; the listener tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        builder.setNegativeButton("Cancel", okListener);
        builder.create();
        // Not cancelable, so the dialog can only be left by OK or Cancel and the listener always
        // runs.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Yes opens this app's details page in system settings and closes the activity; Cancel only
     * closes it. The dialog cannot be dismissed any other way.
     */
    private void explain(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Positive and negative buttons lead to the two backup modes: all messages go straight to the
     * file-type choice, while a single contact first needs the list of numbers loaded off the main
     * thread.
     */
    private void showOption(String text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton("Backup All", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                processBackup("All");

            }

        });

        builder.setNegativeButton("Backup Single Contact", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog is dismissed before the task starts so the task's progress dialog is
                // not stacked above it.
                dialog.dismiss();
                new PickSMSContactTask().execute();

            }
        });
        builder.show();
    }


    /**
     * Queries all columns of the SMS provider with no filter, logs the column names and returns
     * the number of rows.
     */
    public int getSMSCount() {

        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);


        String[] columnNames = cursor.getColumnNames();

        for (int i = 0; i < columnNames.length; i++)

                Log.d("Names are", columnNames[i]);



                int sms_count = cursor.getCount();
        cursor.close();
        return sms_count;

    }

    /**
     * Used for the stored last-backup date, the label, the XML backup_date attribute and the PDF
     * heading; the pattern gives month abbreviation, day, " , ", year and 24-hour time with
     * seconds.
     */
    private String currentDateFormat() {

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd , yyyy HH:mm:ss");
        Date date = new Date();
        String currentDate = formatter.format(date);

        System.out.println("CurrentTimeStamp" + currentDate);
        return currentDate;
    }

    /**
     * Reads every message and hands rows to the format chosen by fileFormat. Rows with a null
     * address are skipped. Any exception is logged, ends the read and marks the backup failed.
     */
    private void readSMS(String fileFormat, String backuptype) {

        try {

          /*
          0 - inbox
        1 - sent
        2 - outbox
        3 - draft
      */

            Uri _uri = Uri.parse("content://sms");
            // reqCols repeats the projection in the same order, so reqCols[0] is _id, [1]
            // thread_id, [2] address, [4] date, [5] body and [6] type; index 3 (person) is never
            // read below.
            Cursor cursor = getContentResolver().query(_uri, new String[]{"_id", "thread_id", "address", "person", "date", "body", "type"}, null, null, null);

            String[] reqCols = new String[]{"_id", "thread_id", "address", "person", "date", "body", "type",};


            if (cursor.getCount() == 0) {
                Toast.makeText(this, "You don't have messages to backup", Toast.LENGTH_SHORT).show();
            } else if (cursor.getCount() > 0) {

                // The total number of rows, including those with a null address that the loops
                // skip.
                String count = Integer.toString(cursor.getCount());
                Log.d("Count", count);
                if (fileFormat.equals("XML")) {
                    if (backuptype.equals("All")) {
                        // In the all-messages XML backup the count attribute holds this total row
                        // count and is set once, before the rows are added.
                        Attr attrCount = document.createAttribute("count");
                        attrCount.setValue(count);
                        root.setAttributeNode(attrCount);
                        while (cursor.moveToNext()) {
                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            if (address != null) {
                                messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                // One contacts query per kept message; the result is null when the
                                // number matches no contact.
                                name = getContactName(address);
                                // An empty string when the date column is null, otherwise the
                                // formatted local time.
                                date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                type = cursor.getString(cursor.getColumnIndex(reqCols[6]));

                                // Reads address, type, date and message from the fields just set,
                                // so these assignments must come first.
                                generateChildXmlTag();
                            }
                        }
                        // All rows are in the DOM at this point, so the file is written once per
                        // all-messages XML backup.
                        createXmlFile();
                    } else if (backuptype.equals("Single")) {
                        // msgCount is reused as the number of matching messages and keeps that
                        // value after the backup, so later zero checks in processBackup see it.
                        msgCount = 0;

                        while (cursor.moveToNext()) {
                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            if (address != null) {
                                // The comparison is exact text equality, so the same number stored
                                // in two different forms does not match.
                                if (address.equals(selectedContact)) {
                                    System.out.println("address > :::: " + address + "selected contact >" + selectedContact);
                                    msgCount = msgCount + 1;

                                    messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                    threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                    name = getContactName(address);
                                    date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                    message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                    type = cursor.getString(cursor.getColumnIndex(reqCols[6]));


                                    System.out.println("contactAddr > " + address + "selected contactName >" + name);

                                    generateChildXmlTag();
                                }

                            }

                            Attr attrCount = document.createAttribute("count");
                            attrCount.setValue(String.valueOf(msgCount));
                            root.setAttributeNode(attrCount);

                            System.out.println("message count > " + msgCount);
                            createXmlFile();
                        }
                    }

                } else if (fileFormat.equals("CSV")) {
                    if (backuptype.equals("All")) {
                        while (cursor.moveToNext()) {
                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            if (address != null) {
                                messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                name = getContactName(address);
                                date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                type = cursor.getString(cursor.getColumnIndex(reqCols[6]));
                                // Keep commas and line breaks out of the CSV row
                                if (message.contains(",")) {
                                    // replaceAll takes a regular expression; "," has no special
                                    // meaning there, so each comma becomes two spaces, e.g. "hi,
                                    // there" becomes "hi   there". A null body throws here, and
                                    // the outer catch then marks the backup failed.
                                    message = message.replaceAll(",", "  ");
                                }
                                if (message.contains("\n")) {
                                    message = message.replaceAll("\n", "  ");
                                }

                                // Seven fields in the order of the CSV header; the date and
                                // message fields end with a space before their comma, and a null
                                // name is concatenated as the text "null".
                                String smsData = messageId + "," + threadId + "," + address + "," + name + "," + date + " ," + message + " ," + type;
                                smsBuffer.add(smsData);
                                System.out.println("SmsBuffer" + smsBuffer);
                            }
                        }
                    } else if (backuptype.equals("Single")) {

                        // Same row building as the all-messages case, applied only to rows whose
                        // address equals selectedContact.
                        while (cursor.moveToNext()) {

                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            if (address != null) {
                                if (address.equals(selectedContact)) {

                                    messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                    threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                    name = getContactName(address);
                                    date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                    message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                    type = cursor.getString(cursor.getColumnIndex(reqCols[6]));
                                    // Keep commas and line breaks out of the CSV row
                                    if (message.contains(",")) {
                                        message = message.replaceAll(",", "  ");
                                    }
                                    if (message.contains("\n")) {
                                        message = message.replaceAll("\n", "  ");
                                    }
                                    // Same seven-field layout as the all-messages CSV row, so both
                                    // modes share the header written by generateCSVFileForSMS.
                                    String smsData = messageId + "," + threadId + "," + address + "," + name + "," + date + " ," + message + " ," + type;
                                    smsBuffer.add(smsData);
                                    System.out.println("SmsBuffer" + smsBuffer);
                                }

                            }
                        }


                    }


                } else if (fileFormat.equals("PDF")) {
                    // Unicode font so that non-Latin messages are rendered
                    Font f = FontFactory.getFont("assets/font/ARIALUNI.TTF", "Identity-H", true);


                    // The table already holds the header row from createPdf, so message rows
                    // follow it.
                    if (backuptype.equals("All")) {
                        while (cursor.moveToNext()) {

                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            if (address != null) {

                                messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                name = getContactName(address);
                                date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                type = cursor.getString(cursor.getColumnIndex(reqCols[6]));

                                // Seven cells per message match the seven-column table; PdfPTable
                                // fills cells left to right and starts a new row after the
                                // seventh, so each message takes exactly one row.
                                table.addCell(messageId);
                                table.addCell(threadId);
                                table.addCell(address);
                                table.addCell(name);
                                table.addCell(date);

                                // Only the message body gets the Unicode font; the other cells use
                                // the table's default font.
                                PdfPCell cell = new PdfPCell(new Phrase(message, f));
                                table.addCell(cell);
                                table.addCell(type);

                            }
                        }
                    } else if (backuptype.equals("Single")) {


                        while (cursor.moveToNext()) {

                            address = cursor.getString(cursor.getColumnIndex(reqCols[2]));
                            System.out.println("address >>  " + address + "selected contact >" + selectedContact);
                            if (address != null) {
                                if (address.equals(selectedContact)) {
                                    System.out.println("address > :::: " + address + "selected contact >" + selectedContact);

                                    messageId = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                                    threadId = cursor.getString(cursor.getColumnIndex(reqCols[1]));
                                    name = getContactName(address);
                                    date = milliSecToDate(cursor.getString(cursor.getColumnIndex(reqCols[4])));
                                    message = cursor.getString(cursor.getColumnIndex(reqCols[5]));
                                    type = cursor.getString(cursor.getColumnIndex(reqCols[6]));


                                    // Same seven cells as the all-messages case, one table row per
                                    // matching message.
                                    table.addCell(messageId);
                                    table.addCell(threadId);
                                    table.addCell(address);
                                    table.addCell(name);
                                    table.addCell(date);
                                    PdfPCell cell = new PdfPCell(new Phrase(message, f));
                                    table.addCell(cell);
                                    table.addCell(type);

                                    System.out.println("address > :::: " + address + "name >" + name);
                                }

                            }
                        }
                    }

                    // The table is added in one piece after every row is appended, and close then
                    // finishes the file that createPdf opened.
                    pdfDocument.add(table);
                    pdfDocument.close();


                }

            }
            cursor.close();
        } catch (Exception e) {
            backupFailed = true;
            System.out.println("catch exception at readSMS > " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Each call replaces document and root, so elements from an earlier XML backup are not carried
     * over. The root element is smsContent and always gets a backup_date attribute with the
     * current time.
     */
    private void generateRootXmlTag() {

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            System.out.println("catch ParserConfigurationException at generateRootXmlTag > " + e.getMessage());
            e.printStackTrace();
        }
        document = docBuilder.newDocument();

        root = document.createElement("smsContent");
        document.appendChild(root);

        Attr attrDate = document.createAttribute("backup_date");
        attrDate.setValue(currentDateFormat());

        root.setAttributeNode(attrDate);
    }


    /**
     * Builds one sms element per call from the row fields readSMS set and appends it under root,
     * so elements appear in cursor order.
     */
    public void generateChildXmlTag() {

        try {
            Element childRoot = document.createElement("sms");

            Attr attrAddress = document.createAttribute("address");
            attrAddress.setValue(address);
            childRoot.setAttributeNode(attrAddress);

            Attr attrType = document.createAttribute("type");
            attrType.setValue(type);
            childRoot.setAttributeNode(attrType);

            Attr attrDate = document.createAttribute("date");
            attrDate.setValue(date);
            childRoot.setAttributeNode(attrDate);

            // subject, read, status, date_sent and readable_date get the same fixed values for
            // every message; only address, type, date and body come from the row.
            Attr attrSubject = document.createAttribute("subject");
            attrSubject.setValue("null");
            childRoot.setAttributeNode(attrSubject);

            Attr attrbody = document.createAttribute("body");
            attrbody.setValue(message);
            childRoot.setAttributeNode(attrbody);

            Attr attrRead = document.createAttribute("read");
            attrRead.setValue("1");
            childRoot.setAttributeNode(attrRead);


            Attr attrStatus = document.createAttribute("status");
            attrStatus.setValue("1");
            childRoot.setAttributeNode(attrStatus);

            Attr attrDateSent = document.createAttribute("date_sent");
            attrDateSent.setValue("1");
            childRoot.setAttributeNode(attrDateSent);

            Attr attReadableDate = document.createAttribute("readable_date");
            attReadableDate.setValue("");
            childRoot.setAttributeNode(attReadableDate);

            // If any step above throws, the catch below only prints the message, so that row is
            // left out and the backup is not marked failed.
            root.appendChild(childRoot);

        } catch (Exception e) {
            System.out.println("catch exception at generateChildXmlTag > " + e.getMessage());
        }
        System.out.println("Done creating XML File");
    }


    /**
     * Serializes the current document to a new timestamped .xml file; IO and transform errors mark
     * the backup failed.
     */
    public void createXmlFile() {

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;

        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }

        // The second ENCODING call replaces the first, so the file is written as UTF-8.
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // With INDENT on and an indent amount of 0, each element starts on its own line without
        // leading spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(document);
        FileWriter xmlFilewriter = null;
        try {
            // The file name has minute resolution, so two backups of one format in the same minute
            // use the same path and FileWriter overwrites the earlier file.
            xmlFilewriter = new FileWriter(generateFileName(".xml"));
            StreamResult result = new StreamResult(xmlFilewriter);
            transformer.transform(source, result);
            xmlFilewriter.close();
        } catch (IOException e) {
            backupFailed = true;
            System.out.println("catch IOexception at createXmlFile > " + e.getMessage());
            e.printStackTrace();
        } catch (TransformerException e) {
            backupFailed = true;
            System.out.println("catch Transformerexception at createXmlFile > " + e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Returns the full path of smsbackup_<timestamp><extension> inside SmsBackup on external
     * storage, creating that folder if it is missing; the file itself is created by the caller's
     * writer.
     */
    private String generateFileName(String extension) {
        String timeStamp = null;
        String filename = null;

        Date now = new Date();
        // The time part uses a hyphen between hour and minute, so the file name contains no colon.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH-mm");

        timeStamp = formatter.format(now);
        System.out.println("the data in the dateTo string is>>>>" + timeStamp);

        String mPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "SmsBackup";
        File mFile = new File(mPath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        filename = "smsbackup_" + timeStamp + extension;

        File file = new File(mFile, filename);

        return file.getPath();

    }

    // Formats a millisecond timestamp as a readable date
    private String milliSecToDate(String dateTimeStamp) {
        // A null timestamp yields an empty string; a non-numeric one makes parseLong throw
        // NumberFormatException, which propagates to readSMS's catch and fails the backup.
        String finalDate = "";

        if (dateTimeStamp != null) {
            // Unlike currentDateFormat this pattern has no comma, and it formats the instant in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
            long smsDateTimeStamp = Long.parseLong(dateTimeStamp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(smsDateTimeStamp);
            Date date = calendar.getTime();
            finalDate = sdf.format(date);
            System.out.println("milliSecToDate  >>" + finalDate);

        }

        return finalDate;

    }


    /**
     * Writes a header line followed by one line per buffered row; with an empty list the file
     * holds only the header. Any exception marks the backup failed.
     */
    private void generateCSVFileForSMS(ArrayList<String> data) {

        FileWriter csvWriter = null;

        try {
            csvWriter = new FileWriter(generateFileName(".csv"));

            // Header names are separated by ", " while data rows use a bare comma, so header
            // fields after the first begin with a space.
            csvWriter.append("MessageId");
            csvWriter.append(", ");
            csvWriter.append("ThreadId");
            csvWriter.append(", ");
            csvWriter.append("Address");
            csvWriter.append(", ");
            csvWriter.append("Name");
            csvWriter.append(", ");
            csvWriter.append("Date");
            csvWriter.append(", ");
            csvWriter.append("Message");
            csvWriter.append(", ");
            csvWriter.append("Type");
            csvWriter.append('\n');

            for (final String singleMsg : data) {

                csvWriter.append(singleMsg);
                csvWriter.append('\n');

            }


            // flush before close pushes any buffered characters out before the writer is released.
            csvWriter.flush();
            csvWriter.close();


        } catch (NullPointerException e) {
            backupFailed = true;
            System.out.println("Nullpointer Exception " + e);
            e.printStackTrace();
        } catch (IOException e) {
            backupFailed = true;
            e.printStackTrace();
        } catch (Exception e) {
            backupFailed = true;
            e.printStackTrace();
        }


    }

    /**
     * Starts a new PDF each call: the writer is attached before open, and the heading and a blank
     * line are added before the table. The table is only built here with its seven header cells
     * and kept in the field; readSMS adds it to the document.
     */
    public void createPdf() {
        pdfDocument = new com.itextpdf.text.Document();
        try {


            FileOutputStream fout = new FileOutputStream(generateFileName(".pdf"));

            PdfWriter.getInstance(pdfDocument, fout);

            pdfDocument.open();


            Paragraph paragraph = new Paragraph("Backup date : " + currentDateFormat() + "\n");
            paragraph.setAlignment(Paragraph.ALIGN_CENTER);

            pdfDocument.add(paragraph);

            pdfDocument.add(Chunk.NEWLINE);


            // Seven columns, matching the seven cells readSMS adds per message.
            table = new PdfPTable(7);
            table.addCell("MessageID");
            table.addCell("ThreadID");
            table.addCell("Address");
            table.addCell("Name");
            table.addCell("Date");
            table.addCell("Message");
            table.addCell("Type");


        } catch (DocumentException de) {
            backupFailed = true;
            Log.e("PDFCreator", "DocumentException:" + de);
        } catch (IOException e) {
            backupFailed = true;
            Log.e("PDFCreator", "ioException:" + e);
        }
    }

    /**
     * Adds one entry per message with a non-null address, not one per distinct number, so a number
     * appears once for each of its messages. The name falls back to the number itself when no
     * contact matches.
     */
    private ArrayList<ContactsModel> pickSMSContact() {

        ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();

        Uri _uri = Uri.parse("content://sms");

        Cursor cursor = getContentResolver().query(_uri, new String[]{"_id", "thread_id", "address", "person", "date", "body", "type"}, null, null, null);

        // Only address is read from this array; person stays unused.
        String[] reqCols = new String[]{"address", "person",};


        if (cursor.getCount() > 0) {

            String count = Integer.toString(cursor.getCount());
            Log.d("Count", count);

            while (cursor.moveToNext()) {

                String contactNumber = cursor.getString(cursor.getColumnIndex(reqCols[0]));
                String numberName = null;

                if (contactNumber != null) {
                    numberName = getContactName(contactNumber);

                    if (numberName == null) {
                        numberName = contactNumber;
                    }
                    ContactsModel contactsModel = new ContactsModel();

                    contactsModel.setPhoneNo(contactNumber);
                    contactsModel.setName(numberName);
                    contactList.add(contactsModel);
                }

                System.out.println("contactname > " + numberName + "..... contactNo > " + contactNumber);

            }
        }
        cursor.close();
        return contactList;
    }

    /**
     * Looks the number up through the contacts phone filter URI and returns the display name of
     * the first matching row. Returns null when nothing matches or the query throws; the cursor is
     * closed in finally either way.
     */
    private String getContactName(String phoneNo) {
        String contactName = null;
        Cursor cursor = null;

        String[] project = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};


        try {
            Uri u = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,

                    Uri.encode(phoneNo));
            cursor = getContentResolver().query(u, project, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                }
            }

        } catch (Exception e) {
            System.out.println("catch exception at getContactName > " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactName;

    }

    /**
     * Shows the custom dialog first, because its inflated views can only be found with
     * alertDialog.findViewById once the dialog has been shown.
     */
    private void showContactList(final ArrayList<ContactsModel> contactList) {
        AlertDialog.Builder customAlert = new AlertDialog.Builder(this);
        customAlert.setView(this.getLayoutInflater().inflate(R.layout.custom_alert, null));
        final AlertDialog alertDialog = customAlert.create();
        alertDialog.show();

        ListView listViewContacts = alertDialog.findViewById(R.id.contact_list);
        // The adapter works on the same list that the search field below filters.
        final ContactListAdapter contactListAdapter = new ContactListAdapter(this, contactList);
        listViewContacts.setAdapter(contactListAdapter);
        listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The chosen number, of the row as filtered by the search, is stored in
                // selectedContact, which readSMS compares each address against.
                selectedContact = ((ContactsModel) contactListAdapter.getItem(position)).getPhoneNo();
                System.out.println("SELECTED CONTACT > " + selectedContact);
                alertDialog.dismiss();

                // Clicking a contact leads straight to the file-type choice in single-contact
                // mode.
                processBackup("Single");


            }
        });

        EditText searchData = alertDialog.findViewById(R.id.search);
        // Each change to the search text is passed to the adapter's filter, which changes the rows
        // that getItem returns in the click handler above.
        searchData.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                System.out.println("Text [" + s + "]");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // With an empty list the filter is never called.
                if (contactList.size() > 0) {

                    System.out.println("Text [" + s + "]");
                    contactListAdapter.getFilter().filter(s.toString());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called; CLEAR_TOP brings an existing MainActivity to the front and finishes
        // the activities above it in the task, this one included.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Loads the contact choices off the main thread behind a spinner that cannot be cancelled,
     * then shows either the list or a toast on the main thread.
     */
    private class PickSMSContactTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdialog;
        ArrayList<ContactsModel> contactsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(SmsBackupActivity.this);
            pdialog.setMessage("Fetching SMS Contacts...");
            pdialog.setCancelable(false);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on the background thread; the list is read in onPostExecute, which runs after
            // this returns.
            contactsList = pickSMSContact();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (pdialog.isShowing()) {
                pdialog.dismiss();
            }
            // An empty list means no message had a non-null address.
            if (contactsList.size() == 0) {

                Toast.makeText(SmsBackupActivity.this, "No Contacts available", Toast.LENGTH_LONG).show();

            } else {
                showContactList(contactsList);
            }


        }
    }


    /**
     * Runs one backup off the main thread. Unless it failed, it then records the time and updates
     * the label on the main thread.
     */
    private class BackupTask extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SmsBackupActivity.this);
            dialog.setMessage("Backup processing,please wait...");
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // strings[0] is the format code "CSV", "XML" or "PDF" and strings[1] the backup type
            // "All" or "Single", as passed by processBackup.
            String file_type = strings[0];
            String backup_type = strings[1];
            // Reset per run so a failure from an earlier backup does not fail this one.
            backupFailed = false;

            // Each format's output must be ready before readSMS runs: the XML root and the PDF
            // table are created first, while the CSV file is written only after readSMS has filled
            // smsBuffer.
            if (file_type.equals("CSV")) {
                // Start each CSV backup with no rows left over from earlier runs
                smsBuffer.clear();
                readSMS("CSV", backup_type);
                generateCSVFileForSMS(smsBuffer);
            } else if (file_type.equals("XML")) {
                generateRootXmlTag();
                readSMS("XML", backup_type);
            } else if (file_type.equals("PDF")) {
                // createPdf must run first because readSMS appends to the table and closes the
                // document it opens.
                createPdf();
                readSMS("PDF", backup_type);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (backupFailed) {
                Toast.makeText(SmsBackupActivity.this, "Backup failed", Toast.LENGTH_SHORT).show();
                return;
            }
            // commit writes synchronously, so the value read back below is the one just stored.
            preferences.edit().putString("LAST_BACKUP_DATE", currentDateFormat()).commit();

            // On the first successful backup the label is made visible and shows the stored value;
            // later it shows a fresh currentDateFormat result, which can differ from the stored
            // one by the time elapsed between the two calls.
            if (tv_lastBackupDate.getVisibility() == View.INVISIBLE) {
                tv_lastBackupDate.setVisibility(View.VISIBLE);
                tv_lastBackupDate.setText("Last backup date : " + preferences.getString("LAST_BACKUP_DATE", null));
            } else {
                tv_lastBackupDate.setText("Last backup date : " + currentDateFormat());
            }
            Toast.makeText(SmsBackupActivity.this, "Backup completed", Toast.LENGTH_SHORT).show();
        }
    }
}
