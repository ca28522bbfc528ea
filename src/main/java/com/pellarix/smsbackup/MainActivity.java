/*
 * Shows three rows built from the parallel titles, icons and screens arrays. A tap on a row starts
 * the activity class at the same index.
 */
package com.pellarix.smsbackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pellarix.smsbackup.adapter.CustomListItemAdapter;

/**
 * The launcher: a menu of backup, restore and manage backups; a tap opens that screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String[] titles = new String[]{
                "Backup SMS",
                "Restore SMS from Drive",
                "Manage Backups",
        };
        int[] icons = new int[]{R.drawable.ic_backup, R.drawable.ic_restore, R.drawable.ic_manage};
        // Must keep the same order and length as titles and icons, because one position indexes
        // all three. For example, the row at position 1 opens SecondActivity.
        final Class<?>[] screens = new Class<?>[]{SmsBackupActivity.class, SecondActivity.class, ManageSmsSettings.class};

        ListView menu = findViewById(R.id.menu_list);
        menu.setAdapter(new CustomListItemAdapter(this, titles, icons));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes screens directly.
                startActivity(new Intent(MainActivity.this, screens[position]));
            }
        });
    }
}
