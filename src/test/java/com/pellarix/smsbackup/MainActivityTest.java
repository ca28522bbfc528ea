/*
 * Robolectric tests of the launcher menu and of leaving the backup screen with Back.
 */
package com.pellarix.smsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuShowsThreeRowsWithTheirIconsAndATapOpensEachScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView menu = main.findViewById(R.id.menu_list);
        String[] titles = {"Backup SMS", "Restore SMS from Drive", "Manage Backups"};
        int[] icons = {R.drawable.ic_backup, R.drawable.ic_restore, R.drawable.ic_manage};
        Class<?>[] screens = {SmsBackupActivity.class, SecondActivity.class, ManageSmsSettings.class};
        // getChildCount counts laid-out rows, so this also checks that all three rows are on
        // screen.
        assertEquals(3, menu.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = menu.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.txt)).getText().toString());
            // getCreatedFromResId gives the resource the drawable was loaded from, so each row's
            // icon is matched to its own resource.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
            menu.performItemClick(row, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the screen that its own tap started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backOnTheBackupScreenReturnsToMain() {
        // Seeds the providers and grants the permissions the backup screen asks for before that
        // screen is created.
        Fixtures.seedProviders();
        SmsBackupActivity backup = Robolectric.setupActivity(SmsBackupActivity.class);
        backup.onBackPressed();
        Intent next = shadowOf(backup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested as a bit, because other flags may be set too.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
