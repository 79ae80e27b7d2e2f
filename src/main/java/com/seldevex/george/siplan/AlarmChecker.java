/*
 * Keeps a list of device base addresses and, once StartCounting is called, runs a background task
 * that sweeps the list every five seconds. For each device it reads the status page and, unless
 * the device type is SiP-F2, also the setting page. Alarm digits in the status reply become system
 * notifications named after the device's plugO text. mNeedUpdate is shared between the caller's
 * thread and the task: StartCounting sets it, onCancelled clears it and AddScanIPtoAlarm returns
 * it. StopCounting acts on the task StartCounting created, so it must be called after
 * StartCounting.
 */
package com.seldevex.george.siplan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Polls every address added through AddScanIPtoAlarm and posts a notification for each alarm flag
 * a device reports.
 */
public class AlarmChecker {
    /**
     * Base addresses polled by the task; "/?Status" or "/?Setting" is appended to each one. The
     * task reads this list on every sweep, so an entry added while it runs is polled from the next
     * sweep on.
     */
    List<String> mScanIPforAlarm = new ArrayList<String>();
    private static final String TAG = "AlarmChecker";

    /**
     * The task created by the latest StartCounting call; StopCounting checks and cancels this one.
     */
    private AlarmCountingTask mCounter;
    /**
     * True from StartCounting until the task is cancelled; AddScanIPtoAlarm returns it.
     */
    private boolean mNeedUpdate = false;

    /**
     * The context is not kept here; StartCounting takes its own context for the task.
     */
    public AlarmChecker(Context context){

    }

    //Adds a device address to the list that is polled for alarms
    public boolean AddScanIPtoAlarm(String tmpStr){
        mScanIPforAlarm.add(tmpStr);
        // Returns whether polling has been started, not whether the add worked. The address is
        // appended even if it is already listed, so a duplicate is polled twice in each sweep.
        return mNeedUpdate;
    }

    public void StartCounting(Context context, int nWaitTimeInSec) {
        mNeedUpdate = true;
        // A new task is created on every start because an AsyncTask instance can be executed only
        // once.
        mCounter = new AlarmCountingTask(context);
        // nWaitTimeInSec is passed to the task, but the loop below waits a fixed 5 seconds between
        // sweeps.
        // It polls until cancelled, so it runs on the pool and leaves the serial executor free.
        mCounter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nWaitTimeInSec);
    }

    public void StopCounting() {
        // Cancelling with true interrupts the worker thread, so a task asleep in Thread.sleep ends
        // through the outer catch. A task that is still pending or has already finished is not
        // cancelled.
        if (mCounter.getStatus() == AsyncTask.Status.RUNNING) {
            mCounter.cancel(true);
        }
    }

    private class AlarmCountingTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Context used to build notifications and their pending intents.
         */
        private Context _context;

        public AlarmCountingTask(Context context){
            _context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends a POST with Jsoup and parses the reply. Any failure, including an error HTTP
         * status (which Jsoup throws on by default), gives null instead of an exception, and the
         * callers test for null.
         */
        private Document isReachable(String strURL)
        {
            Document xmlDoc = null;
            try {
                Connection.Response res = Jsoup.connect(strURL).method(Connection.Method.POST).execute();
                xmlDoc = res.parse();
            } catch (Exception e){
            }
            return xmlDoc;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Each pass sleeps five seconds before sweeping, so the first notifications appear
                // about five seconds after start. The loop is left by the isCancelled check after
                // a sweep, or by an interrupt during the sleep.
                while (mNeedUpdate = true) {
                    Thread.sleep(5000);
                    Log.d(TAG, "doInBackground: counting...");
                    //get alarm mask
                    for(int kk=0;kk<mScanIPforAlarm.size();kk++){
                        // A device whose reply can't be read is skipped, so the others are still polled.
                        try {
                            Document xmlDoc = isReachable(mScanIPforAlarm.get(kk)+"/?Status");
                            if (xmlDoc != null){
                                // get(0) throws when the reply has no type element; the inner
                                // catch then skips this device for this sweep.
                                String strType = xmlDoc.select("type").get(0).text();
                                if (!strType.equals("SiP-F2")) {
                                    Elements tagAlarmValue = xmlDoc.select("alarm");
                                    // The device name comes from a second request to the setting
                                    // page. Without a plugO element no notification is raised,
                                    // even when alarm digits are set.
                                    Document xmlDocDevName = isReachable(mScanIPforAlarm.get(kk)+"/?Setting");
                                    if (xmlDocDevName != null) {
                                        Elements tagDevName = xmlDocDevName.select("plugO");
                                        // The first alarm element is read as a decimal number
                                        // whose last three digits act as flags: ones for Temp,
                                        // tens for Humi and hundreds for Curr. For 110, 110 % 10
                                        // is 0 so there is no Temp; 110 % 100 is 10 so Humi fires;
                                        // 110 % 1000 is 110 so Curr fires. Non-numeric text throws
                                        // and skips the device.
                                        if (tagDevName.isEmpty() == false) {
                                            //temp mask
                                            if (Integer.parseInt(tagAlarmValue.get(0).text()) % 10 >= 1) {
                                                BroadCastAlarm(_context, Integer.parseInt(mScanIPforAlarm.get(kk).split("\\.")[3]) + 11000, tagDevName.get(0).text(), "Temp");
                                            }
                                            //humi mask
                                            if (Integer.parseInt(tagAlarmValue.get(0).text()) % 100 >= 10) {
                                                BroadCastAlarm(_context, Integer.parseInt(mScanIPforAlarm.get(kk).split("\\.")[3]) + 12000, tagDevName.get(0).text(), "Humi");
                                            }
                                            //current mask
                                            if (Integer.parseInt(tagAlarmValue.get(0).text()) % 1000 >= 100) {
                                                BroadCastAlarm(_context, Integer.parseInt(mScanIPforAlarm.get(kk).split("\\.")[3]) + 13000, tagDevName.get(0).text(), "Curr");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Checked once per sweep, after every device has been polled; a cancel during
                    // the sleep is seen sooner through the interrupt.
                    if (isCancelled()) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }//doInBackground

        /**
         * IDNum is both the PendingIntent request code and the notification id, so each device and
         * alarm kind has one slot, and a repeated alarm replaces the earlier notification. The
         * pending intent wraps an Intent with no action or component.
         */
        public void BroadCastAlarm(Context context, int IDNum, String Name, String Occur) {

            Intent intent = new Intent();
            // FLAG_UPDATE_CURRENT reuses an existing pending intent with the same request code and
            // updates its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(_context, IDNum, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int currentapiVersion = Build.VERSION.SDK_INT;

            // Accent colour, lock-screen visibility and LED lights are set only from Lollipop on,
            // where Notification.Builder has them.
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                Notification notification = new Notification.Builder(_context)
                        .setSmallIcon(R.drawable.plugon2)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_launcher_siplan))
                        .setContentTitle("SipLan")
                        .setContentText("Alarm occurs " + Occur + " with " + Name + "!")
                        .setColor(0xFF009844)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setVibrate(new long[]{10, 100, 10, 100})
                        .setLights(0xFF00FF00, 3000, 3000)
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();

                nm.notify(IDNum, notification);
            } else {
                Notification notification = new Notification.Builder(_context)
                        .setSmallIcon(R.drawable.plugon2)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_launcher_siplan))
                        .setContentTitle("SipLan")
                        .setContentText("Alarm occurs " + Occur + " with " + Name + "!")
                        .setVibrate(new long[]{10, 100, 10, 100})
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();

                nm.notify(IDNum, notification);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs only when doInBackground returns without being cancelled; after a cancel,
            // onCancelled runs instead.
            Log.d(TAG, "onPostExecute: Done");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Keeps AddScanIPtoAlarm reporting that polling has stopped.
            mNeedUpdate = false;
            Log.d(TAG, "onCancelled: Cancel");
        }
    }//AlarmCountingTask

}//AlarmChecker
