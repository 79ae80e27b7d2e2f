/*
 * Holds the shared flow of the device settings tabs. onCreateView takes the device address and
 * type from SetplugActivity, builds the subclass adapter and starts a read. ReadTask posts each
 * path from Reads() to the device, hands the replies to Parse off the UI thread and swaps the rows
 * in on success. Send runs its commands on SendTask, toasts the outcome and always reads again, so
 * rows edited locally are replaced by what the device reports. Subclasses supply the adapter, the
 * reads, the parser and the row click.
 */
package com.seldevex.george.siplan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Base of the Alarm, APRst and Other tabs: a list read from the device when created or pulled to
 * refresh, whose changes are sent as "/?" commands and then read back.
 */
abstract class SetListFragment<T> extends Fragment {

    interface PickListener {
        void Picked(int nValue);
    }

    /**
     * Shared with subclasses and their adapters; ReadTask only refills it in place, so the adapter
     * keeps showing this same list object.
     */
    protected ArrayList<T> m_Items = new ArrayList<T>();
    /**
     * Copied from SetplugActivity.TYPE in onCreateView; subclasses read 1 as the two-outlet
     * device.
     */
    protected Integer m_TYPE = 0;
    protected String m_strIP = null;
    private ArrayAdapter<T> m_Adapter;
    private SwipeRefreshLayout m_swRefreshLayout;
    private WaitDialog m_diaWait;

    /** The adapter that shows m_Items. */
    protected abstract ArrayAdapter<T> CreateAdapter();

    /** The reads, such as "/?Setting", whose replies Parse gets in the same order. */
    protected abstract String[] Reads();

    /** Builds the rows from the replies; runs off the UI thread. */
    protected abstract List<T> Parse(Document[] xmlDocs) throws Exception;

    protected abstract void OnRowClick(int nPos);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_list_fragment, container, false);
        // The hosting activity must be a SetplugActivity, or this cast throws.
        SetplugActivity parent = (SetplugActivity) getActivity();
        m_strIP = parent.m_strIP;
        m_TYPE = parent.TYPE;

        ListView list = (ListView) v.findViewById(R.id.listView);
        m_Adapter = CreateAdapter();
        list.setAdapter(m_Adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnRowClick(position);
            }
        });

        m_diaWait = new WaitDialog();
        m_diaWait.SetEnable();
        m_swRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container1);
        m_swRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ReadFromNet();
            }
        });
        // Comes last because ReadTask uses the adapter, the wait dialog and the refresh layout set
        // up above.
        ReadFromNet();
        return v;
    }

    public void ReadFromNet() {
        // Each pull, creation or finished send starts a separate task.
        new ReadTask().execute(Reads());
    }

    /** Sends each command, such as "tempT=40", toasts the outcome and reads the tab again. */
    public void Send(String... strCommands) {
        new SendTask().execute(strCommands);
    }

    /** Asks for a value between nMin and nMax with the zone_list picker, shown by its labels. */
    protected void Pick(String strTitle, String[] labels, int nMin, int nMax, int nValue, final PickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View pickerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.zone_list, null);
        final NumberPicker np = (NumberPicker) pickerLayout.findViewById(R.id.numberPicker1);
        np.setMinValue(nMin);
        np.setMaxValue(nMax);
        np.setDisplayedValues(labels);
        // Turning wrapping off keeps the wheel from jumping from nMax to nMin.
        np.setWrapSelectorWheel(false);
        np.setValue(nValue);
        dialog.setView(pickerLayout);
        dialog.setTitle(strTitle);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK reports a value; Cancel has no listener and just closes the dialog.
                listener.Picked(np.getValue());
            }
        });
        dialog.show();
    }

    private class ReadTask extends AsyncTask<String, Void, List<T>> {
        @Override
        protected void onPreExecute() {
            m_diaWait.TextShowAt(getActivity());
        }

        @Override
        protected List<T> doInBackground(String... strAPIs) {
            try {
                // Replies are kept in Reads() order, so Parse can index xmlDocs by position.
                Document[] xmlDocs = new Document[strAPIs.length];
                for (int i = 0; i < strAPIs.length; i++) {
                    // Each read is a POST with a one-second timeout, and any failure abandons the
                    // whole pass.
                    xmlDocs[i] = Jsoup.connect(m_strIP + strAPIs[i])
                            .method(Connection.Method.POST)
                            .timeout(1000)
                            .execute().parse();
                }
                return Parse(xmlDocs);
            } catch (Exception e) {
                Log.e("Fail to read setting from LAN", e.toString());
                // null tells onPostExecute to keep the current rows.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<T> items) {
            // On failure the rows stay as they were, but the wait dialog and the spinner are still
            // cleared.
            if (items != null) {
                m_Items.clear();
                m_Items.addAll(items);
                m_Adapter.notifyDataSetChanged();
            }
            m_diaWait.Dismiss();
            m_swRefreshLayout.setRefreshing(false);
        }
    }

    private class SendTask extends AsyncTask<String, Void, Integer> {
        // The app's context, taken while the tab is shown: the result still shows after it is gone.
        private final Context m_Context = getActivity().getApplicationContext();
        @Override
        protected Integer doInBackground(String... strCommands) {
            try {
                for (String strCommand : strCommands) {
                    // Commands run in order; the first failure stops the rest, and the ones
                    // already sent stay applied on the device.
                    Jsoup.connect(m_strIP + "/?" + strCommand).execute();
                    Log.d("m_URLSW", m_strIP + "/?" + strCommand);
                }
            } catch (Exception e) {
                Log.e("Fail to set", e.toString());
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer nVal) {
            Toast.makeText(m_Context,
                    nVal == 0 ? "Setting...OK!" : "Setting...Fail!", Toast.LENGTH_LONG).show();
            // Reading back after either outcome makes the rows show what the device accepted.
            ReadFromNet();
        }
    }
}
