/*
 * Tracks whether a wait has run out, through the flag NeedUpdateBeforeSet returns. StartCounting
 * runs a CountingTask that clears the flag, sleeps one second per count and sets it back to true
 * only if it finishes uncancelled. StopCounting and ReCounting cancel the running count, leaving
 * the flag false. Both read mCounter, so StartCounting must have run first.
 */
package com.seldevex.george.siplan;

import android.os.AsyncTask;
import android.util.Log;

public class SwStaChecker {
    private static final String TAG = "SwStaChecker";

    /**
     * True until the first count starts.
     */
    private boolean mNeedUpdate = true;
    private CountingTask mCounter;

    public boolean NeedUpdateBeforeSet() { return mNeedUpdate;}

    public void StartCounting(int nWaitTimeInSec) {
        mCounter = new CountingTask();
        mCounter.execute(nWaitTimeInSec);
    }

    public void ReCounting(int nWaitTimeInSec) {
        if (mCounter.getStatus() == AsyncTask.Status.RUNNING){
            mCounter.cancel(true);

            // Spins on the calling thread until the old task reports cancelled, then starts a
            // fresh count.
            while(true) {
                if (mCounter.isCancelled())
                    break;
            }
        }
        StartCounting(nWaitTimeInSec);
    }

    public void StopCounting() {
        if (mCounter.getStatus() == AsyncTask.Status.RUNNING){
            mCounter.cancel(true);
        }
    }

    private class CountingTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNeedUpdate = false;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Wait one second per count
                int nRptCount = params[0];
                // A count of 5 takes about five seconds. cancel(true) interrupts a sleep, the
                // exception is caught, and onCancelled runs instead of onPostExecute.
                for(int i = 0; i < nRptCount; i++) {
                    Thread.sleep(1000);
                    Log.d(TAG, "doInBackground: counting...");
                    if(isCancelled()) {
                        return null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "onPostExecute: Done");
            mNeedUpdate = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled: Cancel");
            mNeedUpdate = false;
        }
    }
}
