/*
 * Turns an incoming cloud message broadcast into a system tray notification that opens the alert
 * map screen. onReceive calls getMessage to check the message type and build a MoMessage from the
 * intent extras. It then calls getAlertMapIntent to wrap that message in an intent for AcCommon
 * and posts a notification whose tap launches it. A broadcast that is not a plain message only
 * shows an error toast, and the broadcast result is set to OK in both cases.
 */
package com.dradarel.guard2me.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.model.MoMessage;
import com.dradarel.guard2me.ui.AcCommon;

public class GcmReceiver extends BroadcastReceiver {
    private final int NOTIFICATION_ID = 1;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieve message
        MoMessage alertMessage = GcmReceiver.getMessage(context, intent);
        
        if (alertMessage != null) {            
            // Retrieve Intent for the Alert Map Ac            
            Intent alertMapIntent = GcmReceiver.getAlertMapIntent(context, alertMessage);           
            
            // Add notification to the system tray
            NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);            
            // The location id is both the PendingIntent request code and the notification id, so
            // each location keeps one notification. A later message with the same id replaces it,
            // and FLAG_CANCEL_CURRENT drops the older PendingIntent so the new extras are the ones
            // delivered.
            PendingIntent fi = PendingIntent.getActivity(context, alertMessage.getLocationId(), alertMapIntent, PendingIntent.FLAG_CANCEL_CURRENT);            
            // Auto-cancel removes the notification when it is tapped, and only-alert-once stops an
            // update to a notification that is still showing from sounding again.
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(fi)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentTitle(alertMessage.getTitle())
                    .setContentText(alertMessage.getText())
                    .setTicker(alertMessage.getText());
   
            nmgr.notify(alertMessage.getLocationId(), nb.build()); 
        }
        this.setResultCode(Activity.RESULT_OK);
    }
    
    /**
     * When the broadcast is not a plain message, such as a deleted or send-error notice, it shows
     * a toast naming the app and the received type and returns null. Otherwise it builds the
     * message from the device_id, pos_idx and message extras, with the app name as the title.
     */
    public static MoMessage getMessage(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        MoMessage alertMessage = null;
        String messageType = gcm.getMessageType(intent);   
 
        if (!messageType.equalsIgnoreCase(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            Resources r = context.getResources();
            String err_gcmhandle = String.format(r.getString(R.string.err_gcmhandle),
                    r.getString(R.string.app_name),
                    messageType);
            Toast.makeText(context, err_gcmhandle, Toast.LENGTH_LONG).show();
        } else {
            // pos_idx arrives as a string and is parsed to an integer, so a missing or non-numeric
            // value throws NumberFormatException out of onReceive.
            alertMessage = new MoMessage(intent.getExtras().getString("device_id"),
                    Integer.valueOf(intent.getExtras().getString("pos_idx")),
                    context.getResources().getString(R.string.app_name),
                    intent.getExtras().getString("message"));
        }        
        return alertMessage;
    }
    
    public static Intent getAlertMapIntent(Context context, MoMessage message) {
        Intent alertMapIntent = new Intent(context, AcCommon.class);
        alertMapIntent.putExtra("nActivityType", AcCommon.ActivityType.ALERT_MAP);
        // MoMessage travels as an extra, so it must be Parcelable or Serializable for this
        // putExtra call to compile.
        alertMapIntent.putExtra("nMessage", message);
        return alertMapIntent;
    }
}
