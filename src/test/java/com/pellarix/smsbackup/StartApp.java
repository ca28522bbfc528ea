/*
 * Launches the app under Robolectric as a device would and prints its first screen instead of
 * asserting anything. It fills the providers, asks the package manager for the launcher intent,
 * builds that activity through Robolectric's full setup, and walks the view tree from the decor
 * view. For each non-empty text view it prints the text, and for each image view the drawable's
 * resource name.
 */
package com.pellarix.smsbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not one of the tests): Robolectric launches the manifest's launcher activity, with
 * the SMS and contacts stand-ins holding a few messages and a contact, and prints what its screen
 * shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Fixtures.seedProviders();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent gives the activity the same intent a launcher would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Empty text views are skipped, so only views holding text print.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Robolectric's shadow gives the resource id the drawable was loaded from, and that
            // id's entry name is printed in place of the object.
            int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + view.getResources().getResourceEntryName(drawable));
        }
        // A view prints before its children and the indent passes on unchanged, so the output is a
        // flat list in depth-first order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
