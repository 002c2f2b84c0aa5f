/*
 * The constructor posts the connection to the Handler, and the first run on that thread registers
 * a receiver keyed by id, moves to state 2 and sends the text. That run then posts itself again as
 * a 30-second timeout. Whichever comes first, the sent broadcast or the timeout run, moves state 2
 * to 3 and reports through listener.onResult; the other sees state 3 and does nothing. close() may
 * race with all of this, and the synchronized state checks make sure onClosed is reported once.
 */
package com.symerex.client.sys.net;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.telephony.gsm.SmsManager;

import java.util.Random;

import unnamed.ByteSlice;
import unnamed.Output;
import unnamed.RecordWriter;

/**
 * One-shot SMS sender exposed as an Output. Stream operations throw, and only close has an
 * effect. State is 1 before sending, 2 while awaiting confirmation, 3 once the result is reported,
 * and 4 when cancelled before sending. State changes happen under the lock on this.
 */
public final class SmsConnection implements Output, Runnable {
    
    final Context context;
    
    
    /**
     * Read and written only under the lock on this, apart from the constructor.
     */
    int state;
    
    
    /**
     * Set once by close, and read with the move to state 3, to decide who reports onClosed.
     */
    boolean cancelled;
    
    
    private Handler handler;
    
    
    private BroadcastReceiver sentReceiver;

    
    /**
     * Distinguishes this message's sent broadcast from others, because all of them share one
     * action string.
     */
    public final int id;
    
    
    private String message;
    private String destination;   
    
    public final RecordWriter listener;
    
    
    /**
     * Starts at a random value below 0x7ffffff, and each instance takes the next one under the
     * class lock.
     */
    private static int idCounter = (new Random()).nextInt(0x7ffffff);    
    private static synchronized int nextId() {
        return idCounter++;
    }    
    
    
    public SmsConnection(Context context, 
                         String destination, 
                         String message, 
                         RecordWriter listener, 
                         Handler handler) {
        this.context = context;
        this.destination = destination;
        this.message = message;
        this.listener = listener;
        state = 1;
        this.handler = handler;
        id = nextId();
        // Sending happens on the handler's thread, so the constructor returns at once and the
        // listener hears later.
        handler.post(this);
    }    
    
    
    @Override
    public final void size() {
        throw new IllegalArgumentException("size not supported");
    }
    
    
    @Override
    public final void shutdown(int how) {
        throw new IllegalArgumentException("not a socket");
    }
    
    
    @Override
    public final void seek(long offset, int whence) {
        throw new IllegalArgumentException("seek not supported");
    }
    
    
    @Override
    public final void write(ByteSlice data, int timeoutMs) {
        throw new IllegalArgumentException("write not supported");
    }
    
    
    /**
     * Cancelling before sending finishes at once, and in state 3 the result is already out. In
     * state 2, onClosed is left to whichever of the receiver, the timeout or a failed send reports
     * the result.
     */
    @Override
    public final void close() {
        // Only the first close acts. State 4 (from 1) and state 3 report onClosed here, while
        // state 2 leaves it to the result path.
        if (!cancelled) {
            synchronized (this) {
                cancelled = true;
                switch (state) {
                    case 1:
                        state = 4; 
                        // fall through
                    case 3:
                        listener.onClosed(this);
                        break;
                }
            }
        }
    }
    
    
    @Override
    public final void read(int count) {
        throw new IllegalArgumentException("read not supported");
    }
    
    
    /**
     * A send that failed in setup has reported its result: state 3, the receiver goes if it was
     * registered, and a close that came while sending (state 2) is finished here.
     */
    private void endRefused() {
        boolean wasCancelled;
        synchronized (this) {
            // Only a close that came while in state 2 still owes its onClosed. A close in state 1
            // already reported it when it moved to 4.
            wasCancelled = state == 2 && cancelled;
            state = 3;
        }
        try {
            // The receiver may be null or not yet registered when setup failed early, and then
            // this throws, which is ignored.
            context.unregisterReceiver(sentReceiver);
        } catch (Exception e) {
            
        }
        if (wasCancelled) {
            listener.onClosed(this);
        }
    }
    
    
    @Override
    public final void run() {
        int s;
        boolean wasCancelled;
        synchronized (this) {
            s = state;
        }
        // A snapshot of 1 means send, and 2 means the timeout run. States 3 and 4 match no case,
        // so a timeout after confirmation or cancellation does nothing.
        switch (s) {
            case 1:
                try {
                    sentReceiver = new android.content.BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent intent) {                  
                            // Sent broadcasts of other SmsConnection instances carry a different
                            // id and are ignored.
                            if (!String.valueOf(id).equals(intent.getData().getSchemeSpecificPart())) return;
                            boolean success = false;
                            String msg;
                            switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                success = true;
                                msg = "done";
                                break;
                            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                msg = "failed";
                                break;
                            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                                msg = "no service";
                                break;
                            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                                msg = "null";
                                break;
                            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                                msg = "off";
                                break;
                            default:
                                msg = "error";
                            }
                            // Only the first of confirmation and timeout moves 2 to 3 and reports;
                            // the other returns. The cancel flag is read with the move, so a close
                            // after it, which finishes itself, is not finished here again.
                            boolean wasCancelled;
                            synchronized (SmsConnection.this) {
                                if (state == 2) {
                                    state = 3;
                                    wasCancelled = cancelled;
                                } else {
                                    return;
                                }
                            }
                            context.unregisterReceiver(sentReceiver);
                            listener.onResult(
                                        SmsConnection.this, 
                                        success ? 0 : -1,
                                        msg);                            
                            if (wasCancelled) {
                                listener.onClosed(SmsConnection.this);
                            }
                        }
                    };
                    
                    IntentFilter sentFilter = 
                        new IntentFilter("com.symerex.confirmation.sms.sent");
                    // Matching the "id" scheme lets this filter accept the sent intent, which
                    // carries an id: URI as its data.
                    sentFilter.addDataScheme("id");
                    context.registerReceiver(sentReceiver, sentFilter);                  
                    
                    Intent sentIntent = 
                        new Intent(
                            "com.symerex.confirmation.sms.sent", 
                            Uri.fromParts("id", String.valueOf(id), null));
                    
                    // The id URI makes each message's pending intent distinct, even though the
                    // request code is always 0.
                    PendingIntent pi_sent = 
                        PendingIntent.getBroadcast(context, 0, sentIntent, 0);                    
                    
                    SmsManager sm = 
                        SmsManager.getDefault();
                    
                    // A close during setup leaves state 4. The receiver is then removed and
                    // nothing is sent.
                    synchronized (this) {
                        if (state == 1) {
                            state = 2;
                        } else {
                            context.unregisterReceiver(sentReceiver);
                            return;
                        }
                    }
                    
                    // Only a sent confirmation is requested; delivery to the recipient is not
                    // tracked.
                    sm.sendTextMessage(
                            destination, 
                            null, 
                            message, 
                            pi_sent, 
                            null);
                    
                    // Gives up if no sent confirmation arrives in time
                    handler.postDelayed(this, 30000);
                } catch (SecurityException e) {
                    // Thrown when the app lacks permission to send SMS. The result is reported
                    // first, and then endRefused finishes the state.
                    listener.onResult(this, -1, "not permitted");
                    endRefused();
                } catch (Throwable e) {
                    listener.onResult(this, -1, e.toString());
                    endRefused();
                }
                break;
            // Reached by the delayed post: if no confirmation has moved state past 2 by now, the
            // result is -2.
            case 2:
                synchronized (this) {
                    if (state == 2) {
                        state = 3;
                        wasCancelled = cancelled;
                    } else {
                        return;
                    }
                }       
                try {
                    // The confirmation path may have unregistered already, and that exception is
                    // ignored.
                    context.unregisterReceiver(sentReceiver);              
                } catch (IllegalArgumentException iae) {
                    
                }
                listener.onResult(this, -2, "no response");
                if (wasCancelled) {
                    listener.onClosed(this);
                }
        }
    }    
    
    
}
