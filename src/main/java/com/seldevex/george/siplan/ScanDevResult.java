/*
 * Forwards each result sent through this ResultReceiver to whichever Receiver was set last, on the
 * thread of the Handler given to the constructor.
 */
package com.seldevex.george.siplan;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results of ScanDevService to the receiver set by setReceiver.
 */
public class ScanDevResult extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public ScanDevResult(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before setReceiver, or after it is set to null, are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
