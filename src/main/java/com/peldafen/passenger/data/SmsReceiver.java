/*
 * Receives incoming SMS and, for each message part sent from the address in the sms_sender_tag
 * string resource, takes the last four characters of the body as a code. The code is posted as a
 * sticky SmsEvent, so a subscriber that registers later still gets the most recent code. On
 * versions above KitKat the messages come from Telephony.Sms.Intents.getMessagesFromIntent;
 * otherwise they are rebuilt from the raw "pdus" extra. Each part is checked on its own, so a
 * message split into several parts can post several events, and the last one posted stays sticky.
 */
package com.peldafen.passenger.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.events.SmsEvent;

import de.greenrobot.event.EventBus;

public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";
    /**
     * Holds the code most recently read by this receiver instance; it is used only to build the
     * event.
     */
    private String              code;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            for (SmsMessage smsMessage : smsMessages) {
                // A null part ends handling for the whole broadcast, so any parts after it are
                // skipped.
                if (smsMessage == null) {
                    Log.e(TAG,"onReceive: message null");
                    return;
                }
                String body = smsMessage.getMessageBody();
                // The sender is compared after trimming and must equal the resource string
                // exactly. For example, the body "Your code is 4821" gives "4821".
                if( smsMessage.getOriginatingAddress().trim().equals(Application.getSharedInstance().getString(R.string.sms_sender_tag))){
                    // The code is always the last four characters of the body; a shorter body is
                    // taken whole.
                    this.code=smsMessage.getMessageBody().substring(Math.max(0, body.length()-4),body.length());
                    Log.e(TAG,"onReceive: code "+this.code);
                    EventBus.getDefault().postSticky(new SmsEvent(this.code));
                }
            }
        } else {
            Bundle bundle = intent.getExtras();
            // Each entry in the "pdus" extra is one encoded message part, passed to createFromPdu
            // as a byte array.
            Object[] pdus = (Object[]) bundle.get("pdus");
            for (Object obj : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) obj);
                if (smsMessage == null) {
                    Log.e(TAG, "onReceive: message null");
                    return;
                }
                String body = smsMessage.getMessageBody();
                if (smsMessage.getOriginatingAddress().trim().equals(Application.getSharedInstance().getString(R.string.sms_sender_tag))) {
                    // Same extraction rule as the branch above: a body shorter than four
                    // characters is taken whole.
                    this.code = smsMessage.getMessageBody().substring(Math.max(0, body.length() - 4), body.length());
                    Log.e(TAG, "onReceive: code " + this.code);
                    EventBus.getDefault().postSticky(new SmsEvent(this.code));
                }
            }
        }
    }

}
