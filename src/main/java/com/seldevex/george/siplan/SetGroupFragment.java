/*
 * Shows two plug groups read from a device on the local network and lets the user change which of
 * eight plugs belong to each group. onCreateView builds two URLs from the host activity's IP and
 * starts ReadPlanTask2, which POSTs to both, parses the GP1/GP2 bit strings and the sw1O..sw8O
 * plug labels, and on success refills the list on the UI thread. Tapping a group opens a dialog of
 * eight checkboxes. OK copies them into that group and calls UpdatePlanFromCloud, whose
 * SetPlanTask sends "/?WGP=" and then re-reads. The dialog's checkboxes (m_Plug), the clicked
 * index (mGroupIdx) and the labels (tagDevLeds) are fields shared between the dialog, the tasks
 * and GetGroupValue.
 */
package com.seldevex.george.siplan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The fragment is handed to the adapter as its callback in onCreateView; UpdatePlanFromCloud and
 * ChangeExpandableStaByGID at the end are its interface methods.
 */
public class SetGroupFragment extends Fragment implements UpdatePlanInterface2 {

    private ExpandableListView expListView = null;
    /**
     * Groups in the order read; m_listDataChild maps each index to the same PlanItem2 object, so
     * both hold one shared object per group.
     */
    private List<PlanItem2> m_listDataHeader = new ArrayList<PlanItem2>();
    private HashMap<Integer, PlanItem2> m_listDataChild = new HashMap<Integer, PlanItem2>();
    private EPlanItemAdapter2 m_planEAdapter;

    private Integer mSelPlanIdx = 0;
    private WaitDialog m_diaWait;

    AlertDialog.Builder m_diaPlug;
    private SwipeRefreshLayout m_swRefreshLayout;

    int request_Code = 1;
    private String m_URLSW = null;
    private String m_BoxName = null;
    private String m_DevId = null;
    private String m_strIP = null;

    /**
     * Checkboxes of the most recently opened dialog, replaced on each group click; GetGroupValue
     * and the OK handler read them.
     */
    private CheckBox[] m_Plug = {null, null, null, null, null, null, null, null};
    private Integer mGroupIdx = 0;

    private String m_URL1 = null;
    private String m_URL2 = null;
    /**
     * Plug labels from the "/?Setting" response, used as checkbox text; null until a read of that
     * URL succeeds.
     */
    public String[] tagDevLeds = new String[8];

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh= new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Re-reads after 500 ms; the spinner stays until ReadPlanTask2.onPostExecute calls
            // setRefreshing(false).
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ReadStatusFromNet2(m_URL1, m_URL2);
                }
            }, 500);
        }
    };

    private AbsListView.OnScrollListener NoRefreshOnListScrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Allow pull-to-refresh only when the list is scrolled to the top
            if (firstVisibleItem == 0) {
                m_swRefreshLayout.setEnabled(true);
            } else {
                m_swRefreshLayout.setEnabled(false);
            }
        }
    };

    public ExpandableListView.OnGroupClickListener OnGroupItemClickEvent = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {

            try {
                // Stored in a field because the OK handler reads mGroupIdx later instead of
                // capturing groupPosition.
                mGroupIdx = groupPosition;
                PlanItem2 itemValue = m_listDataHeader.get(groupPosition);

                m_diaPlug = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View checkboxLayout = inflater.inflate(R.layout.plug_checkbox_list2, null);

                // Each checkbox takes its label from tagDevLeds and its state from the group's
                // m_bPlugs at the same index.
                m_Plug[0] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug1);
                m_Plug[0].setText(tagDevLeds[0]);
                if(m_Plug[0] != null)
                    m_Plug[0].setChecked(itemValue.m_bPlugs[0]);

                m_Plug[1] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug2);
                m_Plug[1].setText(tagDevLeds[1]);
                if(m_Plug[1] != null)
                    m_Plug[1].setChecked(itemValue.m_bPlugs[1]);

                m_Plug[2] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug3);
                m_Plug[2].setText(tagDevLeds[2]);
                if(m_Plug[2] != null)
                    m_Plug[2].setChecked(itemValue.m_bPlugs[2]);

                m_Plug[3] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug4);
                m_Plug[3].setText(tagDevLeds[3]);
                if(m_Plug[3] != null)
                    m_Plug[3].setChecked(itemValue.m_bPlugs[3]);

                m_Plug[4] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug5);
                m_Plug[4].setText(tagDevLeds[4]);
                if(m_Plug[4] != null)
                    m_Plug[4].setChecked(itemValue.m_bPlugs[4]);

                m_Plug[5] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug6);
                m_Plug[5].setText(tagDevLeds[5]);
                if(m_Plug[5] != null)
                    m_Plug[5].setChecked(itemValue.m_bPlugs[5]);

                m_Plug[6] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug7);
                m_Plug[6].setText(tagDevLeds[6]);
                if(m_Plug[6] != null)
                    m_Plug[6].setChecked(itemValue.m_bPlugs[6]);

                m_Plug[7] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug8);
                m_Plug[7].setText(tagDevLeds[7]);
                if(m_Plug[7] != null)
                    m_Plug[7].setChecked(itemValue.m_bPlugs[7]);

                m_diaPlug.setView(checkboxLayout);
                // Title is 1-based: groupPosition 0 gives "Group1".
                m_diaPlug.setTitle("Group" + (mGroupIdx + 1));
                m_diaPlug.setIcon(android.R.drawable.ic_dialog_info);
                m_diaPlug.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                m_diaPlug.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes into the shared PlanItem2 itself, so the list shows the new plugs
                        // before the device is re-read.
                        PlanItem2 item = m_listDataHeader.get(mGroupIdx);
                        for(int i=0; i<8; i++) {
                            item.m_bPlugs[i] = m_Plug[i].isChecked();
                        }

                        // Passes the 0-based index; SetPlanTask adds 1 for the device.
                        UpdatePlanFromCloud(mGroupIdx);
                    }
                });
                m_diaPlug.show();

                // Returning true marks the click handled, so the list does not expand or collapse
                // the group itself.
                return true;
            } catch (Exception e) {
                Log.d("SetScheduleFragment", e.toString());
            }
            // Reached only after an exception; false leaves the click to the list's default
            // handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initial Menu and Fragment View
        View v;
        v = inflater.inflate(R.layout.group_fragment, container, false);

        // The host activity must be a SetplugActivity; it supplies the box name, device id and
        // base address.
        SetplugActivity parent = (SetplugActivity)getActivity();
        m_BoxName = parent.m_BoxName;
        m_DevId = parent.m_DevId;
        m_strIP = parent.m_strIP;

        //Creating Expandable List View
        expListView = (ExpandableListView) v.findViewById(R.id.listView);
        if(expListView != null) {
            // The adapter gets these same list and map objects, so ReadPlanTask2 refilling them
            // plus notifyDataSetChanged updates the view.
            m_planEAdapter = new EPlanItemAdapter2(getActivity(), m_listDataHeader, m_listDataChild);
            m_planEAdapter.setCallback(this);
            expListView.setAdapter(m_planEAdapter);
            expListView.setOnGroupClickListener(OnGroupItemClickEvent);
        }

        // get screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Indicator sits near the right edge: 1080 px wide at density 3 gives bounds 1080-150=930
        // to 1080-30=1050.
        int nX = displayMetrics.widthPixels;
        //  Indicator Padding
        expListView.setIndicatorBounds(nX - GetPixelFromDips(50), nX - GetPixelFromDips(10));

        // Enable Option Menu
        setHasOptionsMenu(true);

        // Initial URL String
        m_URL1 = m_strIP + "/?RGP";
        // "/?RGP" returns the groups and "/?Setting" the labels; ReadPlanTask2 tells them apart by
        // comparing against the m_URL1 field.
        m_URL2 = m_strIP + "/?Setting";
        // Read Status From Device
        ReadStatusFromNet2(m_URL1, m_URL2);

        // Initial Wait Dialog
        m_diaWait = new WaitDialog();
        // Created after the read starts, but onPostExecute runs on the UI thread after
        // onCreateView returns, so m_diaWait and m_swRefreshLayout are set by then.
        m_diaWait.SetEnable();

        m_swRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container1);

        SwipeSetting();

        return v;
    }

    // Setup Swipe Control
    private void SwipeSetting(){
        m_swRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
        m_swRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //get Height of screen
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int h = dm.heightPixels;

        // Spinner travels from -200 px down to an eighth of the screen height, e.g. 240 px on a
        // 1920 px screen.
        m_swRefreshLayout.setProgressViewOffset(false, -200, h/8);
        expListView.setOnScrollListener(NoRefreshOnListScrollEvent);
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 50 dp at density 2.625 gives
     * 131.25+0.5=131.75, so 131.
     */
    public int GetPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds eight '1'/'0' characters, plug 1 first; plugs 1 and 3 checked gives "10100000". Needs
     * m_Plug filled by an opened dialog.
     */
    private String GetGroupValue() {
        String[] nCode = { null, null, null, null, null, null, null, null };

        for(int i=0; i<8; i++) {
            if (m_Plug[i].isChecked()) {
                nCode[i] = "1";
            } else {
                nCode[i] = "0";
            }
        }

        return (nCode[0] + nCode[1] + nCode[2] + nCode[3] + nCode[4] + nCode[5] + nCode[6] + nCode[7]);
    }

    // Read Status from Device;
    public void ReadStatusFromNet2(String url, String url2) {
        ReadPlanTask2 connectionTask = new ReadPlanTask2();
        connectionTask.execute(url, url2);
    }

    // Class for Set Plan to Device
    private class SetPlanTask extends AsyncTask<Integer, Void, Integer> {
        // The app's context, taken while the tab is shown: the result still shows after it is gone.
        private final Context m_Context = getActivity().getApplicationContext();

        @Override
        protected Integer doInBackground(Integer... PlanIDs) {
            Integer nRet = 0;
            // Sends one request per index; the first failure stops the rest and returns -1.
            for(Integer PlanID : PlanIDs){
                try {

                    // E.g. group index 1 with plugs 1 and 2 checked sends "/?WGP=2-11000000".
                    m_URLSW = m_strIP + "/?WGP=" + (PlanID + 1) + "-" + GetGroupValue();
                    Connection conn = Jsoup.connect(m_URLSW);
                    conn.execute();
                    Log.d("m_URLSW", m_URLSW);

                    // After each successful write the groups are re-read, so the
                    // display reflects what the device reports.
                    ReadStatusFromNet2(m_URL1, m_URL2);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Fail to set Group", e.toString());
                    nRet = -1;
                    break;
                }
            }
            return nRet;
        }

        @Override
        protected void onPostExecute(Integer nVal) {
            // 0 means every request completed; the app context lets the toast show even if the
            // activity is gone.
            if(nVal == 0)
                Toast.makeText(m_Context, "Setting...OK!",Toast.LENGTH_LONG).show();
            else
                Toast.makeText(m_Context, "Setting...Fail!",Toast.LENGTH_LONG).show();
        }

    }

    // Class for Read Plan from Device
    private class ReadPlanTask2 extends AsyncTask<String, Void, Integer> {
        /**
         * Filled by this task only; each task instance is executed once, so the list starts empty
         * on every read.
         */
        private List<PlanItem2> m_Read = new ArrayList<PlanItem2>();

        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... strURLs) {
            Integer nRet = 0;
            // The URLs are read in order with a 1000 ms timeout each. A failure on either keeps the
            // groups shown before.
            for(String strURL : strURLs){
                try {

                    //  Get XML , using jsoup
                    Connection.Response res = Jsoup.connect(strURL)
                            .method(Connection.Method.POST)
                            .timeout(1000)
                            .execute();
                    // parse the document from response
                    Document xmlDoc = res.parse();

                    // Reference equality holds because both callers pass the m_URL1 field itself;
                    // any other URL takes the labels branch.
                    if(strURL == m_URL1) {
                        Elements[] tagGroup = new Elements[2];

                        for(int i=0; i<2; i++) {
                            // GP1 and GP2 hold one digit per plug: "10010000" sets plugs 1 and 4.
                            // A missing tag or a non-digit throws, is caught, and fails the whole
                            // read.
                            tagGroup[i] = xmlDoc.select("GP" + Integer.toString(i+1));
                            PlanItem2 item = new PlanItem2();
                            item.m_nGroup = i+1;

                            for(int j=0; j<8; j++) {
                                if(1 == Integer.parseInt(tagGroup[i].get(0).text().substring(j, j+1)))
                                    item.m_bPlugs[j] = true;
                                else
                                    item.m_bPlugs[j] = false;
                            }

                            m_Read.add(item);
                        }
                    } else {
                        PlanItem2 item = new PlanItem2();
                        Elements[] tagDevLeds2 = new Elements[8];

                        for (int i = 1; i <= 8; i++) {
                            // Tags sw1O..sw8O; the first match's text becomes that plug's label.
                            tagDevLeds2[i-1] = xmlDoc.select("sw" + Integer.toString(i) + "O");
                        }

                        // Labels go straight into the shared field from the background thread, so
                        // they persist even though the groups were already parsed from the first
                        // URL.
                        for(int i=0; i<8; i++)
                            tagDevLeds[i] = tagDevLeds2[i].get(0).text();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Fail to read plan from LAN", e.toString());
                    nRet = -1;
                    break;
                }
            }
            return nRet;

        }

        @Override
        protected void onPostExecute(Integer nVal) {
            // The groups read replace the two shown (on the UI thread) only on success, but the
            // wait dialog and refresh spinner are always cleared.
            if(nVal == 0) {
                m_listDataHeader.clear();
                m_listDataChild.clear();
                // Index i maps to the same object in both collections, keeping header and child in
                // step.
                for (int i = 0; i < m_Read.size(); i++) {
                    m_listDataHeader.add(m_Read.get(i));
                    m_listDataChild.put(i, m_listDataHeader.get(i));
                }
                m_planEAdapter.notifyDataSetChanged();
            }
            // Runs on success and failure, so neither the wait dialog nor the refresh spinner is
            // left showing.
            m_diaWait.Dismiss();
            m_swRefreshLayout.setRefreshing(false);
        }
    }

    // Update Plan to Cloud
    @Override
    public void UpdatePlanFromCloud(Integer nPlanIdx){

        // A new task per call, since an AsyncTask can execute only once.
        SetPlanTask connectionTask = new SetPlanTask();
        connectionTask.execute(nPlanIdx);

    }

    // Expandable List Control
    @Override
    public void ChangeExpandableStaByGID(Integer nGID){
        // Toggles group nGID between expanded and collapsed.
        if(expListView.isGroupExpanded(nGID)) {
            expListView.collapseGroup(nGID);
        } else {
            expListView.expandGroup(nGID);
        }
    }
}
