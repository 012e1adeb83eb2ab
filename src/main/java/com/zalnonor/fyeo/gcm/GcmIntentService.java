/*
 * Turns each incoming push intent into a status-bar notification and, when the app reports a
 * connected session, also a local broadcast. onHandleIntent runs once per delivered intent. It
 * stores the intent's type extra in a field, picks the notification text from the message type,
 * calls sendNotification, and then releases the wake lock held for it by GcmBroadcastReceiver.
 * sendNotification reads that stored type, so it depends on onHandleIntent having set it for the
 * current intent first.
 */
package com.zalnonor.fyeo.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.activity.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {



    /**
     * Every notification uses this same ID, so a new push replaces the one already shown instead
     * of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Action string of the broadcast sent after a notification is posted; a receiver must register
     * for this exact action to get it.
     */
    public static final String NOTIFICATION_PUSH = "com.zalnonor.fyeo";

    public static final String TAG = "Testpush2";
    private NotificationManager mNotificationManager;
    /**
     * Type extra of the intent being handled, set per intent in onHandleIntent and forwarded by
     * sendNotification under the key message.
     */
    private String type;


    public GcmIntentService() {
        super("GcmIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Read before the branches so that sendNotification sees this intent's type rather than
        // the one left over from the previous intent.
        type = intent.getStringExtra("type");
        String extraString = intent.getStringExtra("message");

        // Intents without extras, and message types other than the three checked here, post
        // nothing but still reach the wake-lock release below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("FYEO - Erreur Push ");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("FYEO - Erreur : Message effacé du serveur");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.d("FYEO","Extra: "+extraString);
                Log.d("FYEO","TYPE : "+type);
                // Post notification of received message.
                sendNotification(extraString );
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        Log.d(TAG,"Dans le service SendNotif : "+msg);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // With a connected session the code notifies and broadcasts; without one it only logs. If
        // anything in this block throws, the catch posts the notification alone, without the
        // broadcast.
        try{
            if(SingletonData.getInstance().isConnexion()){
                Log.d("FYEO","Dans service, intent cree est Mainactivity : "+msg);
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.putExtra( "message",type);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites
                // its extras with the latest type, and FLAG_ONE_SHOT lets it fire only once.
                PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);

                // Big-text style shows the whole message when the notification is expanded, and
                // auto-cancel removes it once tapped.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.iconespot)
                                .setContentTitle("FYEO")
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg))
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentText(msg);


                mBuilder.setContentIntent(intent);

                Log.d("FYEO", "Affichage du messega push depuis service");
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                // The extra named message carries the push type, not the message text, matching
                // what the tapped notification passes to MainActivity.
                Intent intentBroadcast = new Intent(NOTIFICATION_PUSH);
                intentBroadcast.putExtra("message",type);
                Log.d("FYEO", "Envoi du broadcast depuis service");
                this.sendBroadcast(intentBroadcast);
            }else{
                Log.d("FYEO", "Pas connecté dans l'app");
            }
        }catch (Exception e){
            Log.d("FYEO", "Pas connecté dans l'app");

            // Builds the same notification as the connected path, so an exception in the block
            // above still leaves the push shown.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra( "message",type);

            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.iconespot)
                            .setContentTitle("FYEO")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setContentText(msg);


            mBuilder.setContentIntent(intent);

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


        }
    }

}
