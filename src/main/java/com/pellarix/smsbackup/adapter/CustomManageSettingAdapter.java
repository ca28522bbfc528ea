/*
 * Lists backup files as rows; each row has a popup menu to upload the file to Google Drive, rename
 * it, share it or delete it. A row's name is fileName + "_" + formatted date + extension, and that
 * same string is the file's name in the SmsBackup folder on external storage, so the model and the
 * disk must stay in step. Upload spans an activity round trip: signIn records the row in index and
 * launches the sign-in screen through the hosting ManageSmsSettings. That activity has to pass its
 * result to onActivityResult here, which creates the Drive clients and calls saveFileToDrive,
 * which then signs out. Renaming renames the file on disk first and then replaces the row's model.
 */
package com.pellarix.smsbackup.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pellarix.smsbackup.BackupFileModel;
import com.pellarix.smsbackup.ManageSmsSettings;
import com.pellarix.smsbackup.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomManageSettingAdapter extends ArrayAdapter<BackupFileModel> {

    /**
     * The same list object is passed to the superclass, so remove() and list.set() here both
     * change what the rows show.
     */
    ArrayList<BackupFileModel> list;
    Context context;
    DriveClient mDriveClient;
    /**
     * Passed to startActivityForResult in signIn and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 0;
    /**
     * Handles file operations on Google Drive.
     */
    DriveResourceClient mDriveResourceClient = null;
    /**
     * Created in signIn, and signOut uses it, so signOut only works after signIn has run.
     */
    GoogleSignInClient googleSignInClient;
    /**
     * The row picked for upload. It stays -1 until "send" is chosen, and saveFileToDrive reads
     * list.get(index), so it must be set before the sign-in result arrives.
     */
    int index = -1;
    ProgressDialog dialog;

    public CustomManageSettingAdapter(Context context, ArrayList<BackupFileModel> list) {
        // The resource id -1 is never inflated, because getView inflates manage_list_item itself.
        super( context, -1, list );
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        System.out.println( "size of the file is" + list.size() );
        return list.size();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View rowView = inflater.inflate( R.layout.manage_list_item, null, true );

        final TextView txtTitle = rowView.findViewById( R.id.backup_file_name );
        final ImageButton popUp_btn = rowView.findViewById( R.id.popupmenu );

        // Rebuilds the on-disk name from the model. For fileName "sms" and extension ".xml" the
        // result is "sms_" + date text + ".xml".
        final String rootFileName = list.get( position ).getFileName() + "_" + getDateFormat( list.get( position ).getDate() ) + list.get( position ).getExtension();

        txtTitle.setText( rootFileName );

        popUp_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu pop = new PopupMenu( context, popUp_btn );
                pop.getMenuInflater().inflate( R.menu.action_backup_file, pop.getMenu() );
                // The delete and share actions act on this absolute path, built from the same name
                // as the row title.
                final String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SmsBackup" + File.separator + rootFileName;


                pop.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_send:
                                item.setChecked( !item.isChecked() );
                                // The position is stored now because the upload continues later,
                                // in onActivityResult, after the sign-in screen returns.
                                index = position;
                                signIn();

                                break;
                            case R.id.menu_rename:
                                item.setChecked( !item.isChecked() );
                                renameFile( position, txtTitle );
                                break;
                            case R.id.menu_share:
                                item.setChecked( !item.isChecked() );
                                share( root );
                                break;

                            case R.id.menu_delete:
                                item.setChecked( !item.isChecked() );
                                File f = new File( root );
                                System.out.println( "data in the delete is" + f );
                                // If the file is missing or cannot be deleted, nothing changes and
                                // no message is shown.
                                if (f.exists() && f.delete()) {
                                    // The list entry is removed only when the file was deleted.
                                    CustomManageSettingAdapter.this.remove( getItem( position ) );
                                    Toast.makeText( context, "File Deleted Successfully", Toast.LENGTH_SHORT ).show();
                                }
                                break;

                        }
                        return false;
                    }
                } );
                pop.show();
            }
        } );

        return rowView;
    }

    private void renameFile(final int position, final TextView txtTitle) {


        final AlertDialog.Builder alert = new AlertDialog.Builder( context );
        alert.setTitle( "Rename File with new name..." );
        alert.setMessage( "Edit file here..." );
        alert.setCancelable( false );


        final EditText et = new EditText( context );
        // The new base name is capped at 12 characters.
        et.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 12 )} );
        et.setTextColor( Color.BLACK );

        // The displayed title is the file's current name on disk, and it is used as the rename
        // source.
        final String filename = txtTitle.getText().toString();

        final BackupFileModel backupFileModel = new BackupFileModel();
        // Pre-fills the field with the text before the last "_", which is the base name without
        // the date and extension.
        et.setText( filename.substring( 0, filename.lastIndexOf( "_" ) ) );

        // When the base name has no "_", tokens[1] is the date text plus extension, and the rename
        // keeps it unchanged.
        final String[] tokens = filename.split( "_" );

        et.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
        alert.setView( et );

        alert.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                File sdCard = new File( Environment.getExternalStorageDirectory() + File.separator + "SmsBackup" );
                File from = new File( sdCard, filename );
                File to = new File( sdCard, et.getText().toString().trim() + "_" + tokens[1] );
                // renameTo reports failure by returning false. In that case the list and title are
                // left as they were.
                if (!from.renameTo( to )) {
                    Toast.makeText( context, "Unable to rename file", Toast.LENGTH_SHORT ).show();
                    return;
                }

                // The lookahead only matches a dot with no later dot, so the split is at the last
                // dot: date text + ".xml" becomes [date text, "xml"].
                final String[] sub = tokens[1].split( "\\.(?=[^.]*$)" );
                backupFileModel.setFileName( et.getText().toString().trim() );
                // parseDate returns null when the date text does not match its pattern.
                backupFileModel.setDate( parseDate( sub[0] ) );
                // sub[1] is the text after the last ".", so a month name that the locale abbreviates
                // with a dot stays in the date.
                backupFileModel.setExtension( "." + sub[1] );
                // The list is updated once the file is renamed. The rows are rebuilt, so that the
                // row's menu acts on the new name.
                list.set( position, backupFileModel );
                notifyDataSetChanged();
                txtTitle.setText( et.getText().toString().trim() + "_" + tokens[1] );

            }
        } ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        } );

        final AlertDialog dialog = alert.create();
        dialog.show();

        // The watcher is added after setText, so the pre-fill does not trigger it. It is also
        // added after show, so getButton finds the dialog's OK button.
        et.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println( "beforetextchanged@@@@@@@@@" );
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println( "ontextchanged@@@@@@@@@" );
                // This turns the button off and flags the error as soon as an underscore is typed.
                // afterTextChanged then applies the full rule on every edit.
                if ((charSequence.toString().contains( "_" ))) {
                    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( false );
                    et.setError( "'_' not allowed" );
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // OK is enabled only for text that is non-empty, not all whitespace and free of
                // "_". Underscores are kept out because the rename code splits the name on "_".
                if (TextUtils.isEmpty( editable ) || (isWhiteSpaces( editable.toString() ))
                        || editable.toString().contains( "_" )) {
                    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( false );
                } else {
                    dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( true );
                }
            }
        } );
    }

    private boolean isWhiteSpaces(String s) {
        // "\\s+" must match the whole string and needs at least one character, so "" gives false;
        // the empty case is handled by TextUtils.isEmpty.
        return (s != null && s.matches( "\\s+" ));
    }


    /**
     * This method is used to save file on google drive
     */
    private void saveFileToDrive() {
        // Rebuilds the name and path of the row at index, the same way getView does.
        final String rootfile = list.get( index ).getFileName() + "_" + getDateFormat( list.get( index ).getDate() ) + list.get( index ).getExtension();
        final String rootpath = Environment.getExternalStorageDirectory() + File.separator + "SmsBackup" + File.separator + rootfile;
        System.out.println( " root path >" + rootpath );

        final File fileToSave = new File( rootpath );

        // Both tasks start at once, and whenAll waits for both to finish.
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        final Task<DriveFile> createFileTask = Tasks.whenAll( rootFolderTask, createContentsTask )
                .continueWithTask( new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {

                        System.out.println( "SignIn Account >> 3" );
                        // continueWithTask runs even when a task failed. getResult then throws,
                        // which fails createFileTask and reaches the failure listener below.
                        final DriveFolder parent = rootFolderTask.getResult();
                        final DriveContents contents = createContentsTask.getResult();

                        System.out.println( "SignIn Account >> 4" );
                        //create byte array
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The loop copies up to 1024 bytes at a time until read returns -1. The
                        // whole file is held in memory and written to the Drive contents in one
                        // call.
                        byte[] buf = new byte[1024];
                        int n;


                        FileInputStream fis = new FileInputStream( fileToSave );
                        System.out.println( "SignIn Account >> 5" );
                        while (-1 != (n = fis.read( buf )))
                            outputStream.write( buf, 0, n );
                        fis.close();

                        System.out.println( "SignIn Account >> 6" );
                        contents.getOutputStream().write( outputStream.toByteArray() );

                        System.out.println( "SignIn Account >> 7" );
                        MetadataChangeSet changeSet = null;
                        // The title and MIME type are chosen by extension, and only .xml, .csv and
                        // .pdf are given a change set.
                        if (rootfile.endsWith( ".xml" )) {
                            changeSet = new MetadataChangeSet.Builder()
                                    .setTitle( rootfile )
                                    .setMimeType( "text/xml" )
                                    .build();
                            System.out.println( "SignIn Account >> 8" );
                        } else if (rootfile.endsWith( ".csv" )) {
                            System.out.println( "SignIn Account >> 9" );
                            changeSet = new MetadataChangeSet.Builder()
                                    .setTitle( rootfile )
                                    .setMimeType( "text/csv" )
                                    .build();
                        } else if (rootfile.endsWith( ".pdf" )) {
                            System.out.println( "SignIn Account >> 9" );
                            changeSet = new MetadataChangeSet.Builder()
                                    .setTitle( rootfile )
                                    .setMimeType( "application/pdf" )
                                    .build();
                        }

                        // Creates the file in the Drive root folder with the contents filled
                        // above.
                        return mDriveResourceClient.createFile( parent, changeSet, contents );
                    }
                } );

        // The listeners are bound to the hosting activity, so they are dropped if it stops. Both
        // success and failure end by signing out.
        createFileTask
                .addOnSuccessListener(
                        (ManageSmsSettings) context,
                        new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                Toast.makeText( context, "File saved to drive", Toast.LENGTH_SHORT ).show();
                                signOut();
                            }
                        } )
                .addOnFailureListener(
                        (ManageSmsSettings) context,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText( context, "Save file to drive is failed", Toast.LENGTH_SHORT ).show();
                                signOut();
                            }
                        } );
    }


    protected void signIn() {
        // Asks for per-file and app-folder Drive access plus the account email.
        final GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
                        .requestScopes( Drive.SCOPE_FILE )
                        .requestScopes( Drive.SCOPE_APPFOLDER )
                        .requestEmail()
                        .build();
        googleSignInClient = GoogleSignIn.getClient( context, signInOptions );
        if (GoogleSignIn.getLastSignedInAccount( context ) != null) {
            // Clear any previous session before asking for an account.
            signOut();
        }
        // The sign-out above completes asynchronously, and the sign-in screen is launched without
        // waiting for it.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        ((ManageSmsSettings) context).startActivityForResult( signInIntent, REQUEST_CODE_SIGN_IN );
    }

    /**
     * The hosting activity must forward its result here. Only REQUEST_CODE_SIGN_IN is handled, and
     * a failed sign-in uploads nothing and shows no message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {


        final String TAG = "MyAdapter";
        Log.d( TAG, "onActivityResult" );
        System.out.println( "SignIn Account >> 1" );
        switch (requestCode) {

            case REQUEST_CODE_SIGN_IN:
                System.out.println( "SignIn Account >> 2" );
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( result );
                if (task.isSuccessful()) {
                    System.out.println( "SignIn Account >> " + task.getResult().getEmail() );
                    // The signed in account is stored in the task's result.
                    initializeDriveClient( task.getResult() );
                    saveFileToDrive();

                } else {
                    System.out.println( "Sign-in failed!" );
                }

                break;
        }
    }

    private void initializeDriveClient(GoogleSignInAccount googleSignInAccount) {
        // The clients are bound to the signed-in account and are replaced on each successful
        // sign-in.
        mDriveClient = Drive.getDriveClient( context, googleSignInAccount );
        mDriveResourceClient = Drive.getDriveResourceClient( context, googleSignInAccount );
    }

    private void signOut() {
        // Sign-out is asynchronous, and its completion is ignored.
        googleSignInClient.signOut()
                .addOnCompleteListener( ((ManageSmsSettings) context),
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        } );
    }

    private void share(String path) {

        Uri uri = null;
        File file = new File( path );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile( context, "com.pellarix.smsbackup.fileprovider", file );
        } else {
            uri = Uri.fromFile( file );
        }

        Intent sendFile = new Intent( Intent.ACTION_SEND );
        sendFile.setType( "*/*" );
        sendFile.putExtra( Intent.EXTRA_STREAM, uri );
        context.startActivity( Intent.createChooser( sendFile, "Share file using" ) );
    }

    private String getDateFormat(Date date) {


        // Hyphens replace colons in the time so the name can be a valid file name. The pattern
        // must equal the one in parseDate. Both use the default locale, as the backup file names
        // do, so month names round-trip.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "MMM dd, yyyy HH-mm" );

        // The time uses hyphens, so 14:30 becomes "14-30".
        String currentDateandTime = dateFormat.format( date );

        System.out.println( "the data in the dateTo string is>>>>" + currentDateandTime );
        return currentDateandTime;
    }

    /**
     * Returns null when parsing fails. It is static and shares its pattern with getDateFormat, so
     * names built there can be parsed back.
     */
    public static Date parseDate(String s) {
        Date date = null;
        try {
            date = new SimpleDateFormat( "MMM dd, yyyy HH-mm" ).parse( s );
        } catch (ParseException ex) {

        }
        return date;
    }
}
