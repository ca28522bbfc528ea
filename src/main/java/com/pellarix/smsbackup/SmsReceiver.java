/*
 * Broadcast receiver whose onReceive handler takes no action for any intent it receives.
 */
package com.pellarix.smsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver{


      @Override
      public void onReceive(Context context, Intent intent) {
      }
}
