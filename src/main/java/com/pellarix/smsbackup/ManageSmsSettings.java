package com.pellarix.smsbackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellarix.smsbackup.adapter.CustomManageSettingAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the backup files in SmsBackup on external storage. Each row's menu sends, renames, shares
 * or deletes its file; a tap on a row shows the file in ViewFileActivity.
 */
public class ManageSmsSettings extends Activity {

    CustomManageSettingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sms_settings);

        final File backupFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "SmsBackup");
        ArrayList<BackupFileModel> backupFiles = new ArrayList<BackupFileModel>();
        File[] files = backupFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                // The backup screen names its files "smsbackup_" + "MMM dd, yyyy HH-mm" + extension;
                // the adapter rebuilds the same name from the three parts.
                String name = file.getName();
                int separator = name.lastIndexOf("_");
                int dot = name.lastIndexOf(".");
                Date date = separator < 0 || dot < separator ? null
                        : CustomManageSettingAdapter.parseDate(name.substring(separator + 1, dot));
                if (date == null) {
                    System.out.println("not a backup file > " + name);
                    continue;
                }
                BackupFileModel backupFileModel = new BackupFileModel();
                backupFileModel.setFileName(name.substring(0, separator));
                backupFileModel.setDate(date);
                backupFileModel.setExtension(name.substring(dot));
                backupFiles.add(backupFileModel);
            }
        }

        adapter = new CustomManageSettingAdapter(this, backupFiles);
        ListView listView = findViewById(R.id.backup_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row shows the file's current name, renames included
                TextView fileName = view.findViewById(R.id.backup_file_name);
                Intent intent = new Intent(ManageSmsSettings.this, ViewFileActivity.class);
                intent.putExtra("FILE_PATH", new File(backupFolder, fileName.getText().toString()).getPath());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter started the Google sign-in and sends the chosen file once it is answered
        adapter.onActivityResult(requestCode, resultCode, data);
    }
}
