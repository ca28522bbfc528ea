/*
 * Restores SMS messages from a backup XML file the user picks on Google Drive. Once the Drive
 * client is ready, the chosen file's metadata is checked for an xml extension and its original
 * name is saved. The contents are then copied into a smsdrive_folder directory on external storage
 * and kept as one string. That string is parsed into a DOM held in shared fields, and when its
 * root is smsContent a background task walks every sms element and inserts each one into the
 * system SMS inbox. Failures show a blocking alert or close the activity, and a finished restore
 * opens MainActivity.
 */
package com.pellarix.smsbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An activity that downloads a selected SMS backup XML file from Drive and
 * restores its messages into the SMS inbox.
 */

public class SecondActivity extends BaseActivity {
    /**
     * Root of the parsed backup; set in retrieveContents before ParseXMLTask starts, and logged
     * again by that task.
     */
    Element element;
    /**
     * Parsed backup DOM, written on the Drive callback and read later by ParseXMLTask on its
     * background thread, so it must be assigned before the task is executed.
     */
    Document document;
    private static final String TAG = "RetrieveContents";
    private TextView mFileContents;
    StringBuilder builder;
    String smsDataContent;
    /**
     * Created when a file is picked; every later exit path checks isShowing() before dismissing
     * it, so it must exist before any metadata or content callback runs.
     */
    ProgressDialog dialog;
   AVLoadingIndicatorView avLoadingIndicatorView;
    /**
     * Original Drive file name from the metadata step, reused as the local file name when the
     * contents are saved.
     */
    String fileName;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
       // Keeps the screen on for the whole download and restore, which can take a while for large
       // backups.
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        avLoadingIndicatorView=findViewById(R.id.avi);
        mFileContents = findViewById(R.id.fileContents);
    }

    /**
     * This method is invoked when the Drive resource API is connected.
     */
    @Override
    public void onDriveClientReady() {
        // pickTextFile yields the chosen DriveId; success starts the metadata, download and
        // restore chain, and failure is treated as no file being chosen.
        pickTextFile()
                .addOnSuccessListener(this,
                        new OnSuccessListener<DriveId>() {
                            @Override
                            public void onSuccess(DriveId driveId) {
                                // The dialog is created before any callback can reach a branch
                                // that calls dialog.isShowing().
                                dialog=new ProgressDialog(SecondActivity.this);
                                dialog.setMessage("Please wait untill download completes");
                                dialog.show();
                                System.out.println("the data comes here when it is success>>>>...");
                                retrieveMetaContents(driveId.asDriveFile());
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showAlertMessage("No file selected");
                        // finish runs straight after the alert is shown; it does not wait for the
                        // OK button.
                        finish();
                    }
                });
    }

    /**
     * Reads the metadata of the selected file and continues only for xml files.
     */

    private void retrieveMetaContents(final DriveFile file) {
        System.out.println("data in the file is>>>..." + file);
        // Both listeners are registered with this activity, so the Tasks API drops them if the
        // activity stops before the metadata arrives.
        getDriveResourceClient()
                .getMetadata(file)
                .addOnSuccessListener(this,
                        new OnSuccessListener<Metadata>() {
                            @Override
                            public void onSuccess(Metadata metadata) {
                                System.out.println("FIle MIME TYPE >>>..." + file);
                                // Stored before retrieveContents is called, because that method
                                // names the local copy after it.
                                fileName = metadata.getOriginalFilename();

                                // Only an xml extension, in any letter case, goes on to download;
                                // for example Backup.XML passes, while backup.txt or a name
                                // without extension gets the alert instead.
                                if ("xml".equalsIgnoreCase(metadata.getFileExtension())) {

                                    retrieveContents(metadata.getDriveId().asDriveFile());
                                } else {
                                    if(dialog.isShowing())
                                    dialog.dismiss();
                                    showAlertMessage("Can't download other than xml");
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Unable to retrieve metadata", e);
                        finish();
                    }
                });
    }

    private void retrieveContents(DriveFile file) {
        System.out.println("Drive file string :" + file.getDriveId().asDriveResource());

        if (file.toString().endsWith("xml")){
            System.out.println(" is xml :" + file.toString());
        }
        // [START open_file]
        Task<DriveContents> openFileTask =
                getDriveResourceClient().openFile(file, DriveFile.MODE_READ_ONLY);
        // [END open_file]

        // [START read_contents]
        openFileTask.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                // getResult throws if opening the file failed; any exception thrown inside this
                // continuation fails the returned task and reaches the failure listener below.
                DriveContents contents = task.getResult();
                String extStoragePath = Environment.getExternalStorageDirectory() + File.separator + "smsdrive_folder";
                // Read contents

                File myDir = new File(extStoragePath);
                if (!myDir.exists()) {
                    // mkdir creates only the last folder level, so external storage must already
                    // exist.
                    myDir.mkdir();
                }
                File file = new File(myDir, fileName);
                // Canonical paths resolve segments such as "..", so a name like ../x.xml lands
                // outside smsdrive_folder and is rejected. The contents are discarded first, and
                // the thrown IOException ends in the failure listener.
                if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                    getDriveResourceClient().discardContents(contents);
                    throw new IOException("Invalid file name: " + fileName);
                }
                // createNewFile returns false when the file already exists; the stream opened next
                // truncates it, so an earlier copy with the same name is overwritten.
                file.createNewFile();
                InputStream inst = contents.getInputStream();
                OutputStream oStream = new FileOutputStream(file);
                System.out.println("the data in the outputstream is>>" + file);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inst));
                 builder = new StringBuilder();

                String line;
                // readLine strips each line ending and the loop appends "\n", so CRLF input is
                // stored as LF and the text always ends with a newline; "a\r\nb" becomes "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                // The whole text is written in one call, encoded with the platform default
                // charset.
                oStream.write(builder.toString().getBytes());

                System.out.println("the data in the output file is>>>>" + reader);
                oStream.flush();
                oStream.close();
                inst.close();
                // Discard the file.
                Task<Void> discardTask = getDriveResourceClient().discardContents(contents);
                smsDataContent = builder.toString();
                System.out.println("data in the output file is>>" + smsDataContent);

                if (smsDataContent != null) {
                    // The string is parsed in memory, independent of the saved file, and the
                    // result is kept in the shared field that ParseXMLTask reads.
                    document = getDomElement(smsDataContent); // getting DOM element
                    System.out.println(" data is>>" + document);
                    element = document.getDocumentElement();
                    System.out.println("Element > " + element + " .... " + element.getTagName());
                    // Only a document whose root tag is exactly smsContent is restored; any other
                    // well-formed XML file gets an alert instead.
                    if (element.getTagName().equals("smsContent")) {
                        new ParseXMLTask().execute();
                    } else {
                        if(dialog.isShowing())
                        dialog.dismiss();
                        showAlertMessage("Can't download other than SMS backup file");
                    }

                } else {
                    if(dialog.isShowing())
                    dialog.dismiss();
                    Toast.makeText(SecondActivity.this, "No data to restore", Toast.LENGTH_SHORT).show();
                }
                return discardTask;
            }

        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Reached for failures in opening, the file name check, reading, writing
                        // or parsing, since all of them propagate out of the continuation.
                        Log.e(TAG, "Unable to read contents", e);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        showAlertMessage("Unable to restore");
                        finish();
                    }
                });
        // [END read_contents]
    }

    /**
     * Walks the shared document on a background thread so the many provider inserts stay off the
     * UI thread; onPostExecute then returns to the UI thread to end the flow.
     */
    private class ParseXMLTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            String address, body, date, readable_date;
            System.out.println("Element > " + element + " .... " + element.getTagName());
            // Collects sms elements at any depth under the root, in document order.
            NodeList nList = document.getElementsByTagName("sms");

            System.out.println("NodeLen" + nList.getLength());
            for (int i = 0; i < nList.getLength(); i++) {
                System.out.println("length of node list" + nList.item(0).getChildNodes().getLength());
                Element sms = (Element) nList.item(i);
                System.out.println("data in the node is>>" + sms);

                // Attributes are read by name, in any order, and a missing one reads as "";
                // only address, date and body are restored.
                address = sms.getAttribute("address");
                // The date attribute is the value stored as the message DATE; readable_date is
                // only logged.
                date = sms.getAttribute("date");
                body = sms.getAttribute("body");
                readable_date = sms.getAttribute("readable_date");

                System.out.println("Address.. > " + i + " > " + address);
                System.out.println("Body.. > " + i + " > " + body);
                System.out.println("readable_date..>" + i + " > " + readable_date);

                // Each message is inserted separately, and insert errors are caught inside
                // putBackToInbox, so one bad message does not stop the loop.
                putBackToInbox(address, body, date);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (dialog.isShowing())
                dialog.dismiss();
            Toast.makeText(SecondActivity.this, "RestoreCompleted", Toast.LENGTH_LONG).show();
            // After the toast, the user is taken to MainActivity; this activity is not finished
            // here.
            Intent i =new Intent(SecondActivity.this,MainActivity.class);
            startActivity(i);
        }

    }


    private void showAlertMessage(String s) {
        // setCancelable(false) means back or an outside tap can't close the alert; only OK
        // dismisses it, and OK then launches a fresh instance of this activity.
        new AlertDialog.Builder(SecondActivity.this).setMessage(s).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent =new Intent(SecondActivity.this,SecondActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }


    /*
    * Getting Dom Element*/
    public Document getDomElement(String xml) {
        // Parses an XML string into a DOM and returns null for any configuration, syntax or read
        // error, logging only the message.
        Document doc = null;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it, to block external entities.
        try {
            // The feature name is Xerces-specific, so parsers that don't know it throw here; the
            // exception is ignored and parsing goes ahead without the restriction.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }


    /**
     * Builds one inbox row from the given fields and inserts it; the date string is stored exactly
     * as it was read from the backup.
     */
    public void putBackToInbox(String address, String body, String date) {
        System.out.println(" savetoInbox");

        ContentValues values = new ContentValues();
        values.put("address", address);//sender's phone number
        values.put("body", body);//message text
        // 1 stores the restored message as already read.
        values.put("read", 1);//if you want to mark is as unread set to 0
        values.put(Telephony.Sms.DATE, date);

        System.out.println(" putBackToInbox > Address.." + address);
        System.out.println(" putBackToInbox > Body.." + body);

        try {
            Uri response = null;
            // Check system version and insert to SMS Inbox Table
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                response = getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
                System.out.println(" Response >>>>> " + response.toString());
            } else {
                response = getContentResolver().insert(Uri.parse("content://sms/inbox"), values);  //for older than Android 4.4 versions.
                System.out.println(" Response >>>>> " + response.toString());
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    private void readPdf(String pdfPath) {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            int n = reader.getNumberOfPages();
            StringBuilder textfromPdf = new StringBuilder();
            // iText numbers pages from 1, so the loop runs from 1 to n inclusive.
            for (int i = 1; i <= n; i++) {
                textfromPdf.append(PdfTextExtractor.getTextFromPage(reader, i));
                System.out.println("PDF Txt >> " + textfromPdf);
                //here we are getting write up of all the pages in one string
            }
            reader.close();

        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
