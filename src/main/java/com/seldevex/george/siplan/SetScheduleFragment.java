/*
 * Shows a device's eight timed plans in an expandable list, loads them from the device over HTTP
 * and sends edited plans back. onCreateView copies the box name, device id and IP from the hosting
 * SetplugActivity, gives the adapter the shared header list and child map, and starts a
 * ReadPlanTask that posts to IP + "/?TimePlan". On success, that task replaces the header list and
 * rekeys the child map on the UI thread. Tapping a group records its index and opens
 * EditScheduleActivity; the result is written into that plan and sent by SetPlanTask as a
 * dash-joined "/?Plan=" query. Long-pressing a group offers a popup that removes the plan, and the
 * adapter calls back through UpdatePlanInterface to send a plan or toggle a group.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SetScheduleFragment extends Fragment implements UpdatePlanInterface {
    /**
     * Dismissed in ReadPlanTask.onPostExecute after every read, whether it worked or failed.
     */
    private WaitDialog          m_diaWait;
    private EPlanItemAdapter  m_planEAdapter;
    private SwipeRefreshLayout  m_swRefreshLayout;

    private ExpandableListView expListView          = null;
    /**
     * Group rows, one PlanItem per plan in device order. The adapter holds this same list object,
     * so it is only changed in place (clear, addAll, remove) and never reassigned.
     */
    private List<PlanItem> m_listDataHeader         = new ArrayList<PlanItem>();
    /**
     * Keyed by group position, each key mapping to the same PlanItem as that index of the header
     * list; KeyChildrenByPosition rebuilds it after the list changes.
     */
    private HashMap<Integer, PlanItem> m_listDataChild = new HashMap<Integer, PlanItem>();

    /**
     * Group last tapped. onActivityResult writes the editor's result into the plan at this index,
     * so it must still name the same plan when the editor returns.
     */
    private Integer mSelPlanIdx = 0;

    /**
     * Request code for the plan editor; onActivityResult ignores results that carry any other
     * code.
     */
    int request_Code=1;
    /**
     * Last plan URL built by SetPlanTask, assigned on its background thread.
     */
    private String  m_URLSW = null;
    private String  m_BoxName = null;
    private String  m_DevId = null;
    private String  m_strIP = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedule_fragment, container, false);

        SetplugActivity parent = (SetplugActivity)getActivity();
        this.m_BoxName = parent.m_BoxName;
        this.m_DevId = parent.m_DevId;
        this.m_strIP = parent.m_strIP;
        expListView = (ExpandableListView)v.findViewById(R.id.listView);

        if(expListView != null) {
            // setting list adapter
            m_planEAdapter = new EPlanItemAdapter(getActivity(), m_listDataHeader, m_listDataChild);
            m_planEAdapter.setCallback(this);
            expListView.setAdapter(m_planEAdapter);
            expListView.setOnGroupClickListener(OnGroupItemClickEvent);
            expListView.setOnItemLongClickListener(OnItemLongClickEvent);
        }
        // 取得螢幕寬度
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Places the group indicator between 50 dp and 10 dp from the right screen edge; on a 1080
        // px screen at density 3 that is 1080 - 150 = 930 to 1080 - 30 = 1050.
        expListView.setIndicatorBounds(width - GetPixelFromDips(50), width - GetPixelFromDips(10));

        setHasOptionsMenu(true);
        // The read starts before the wait dialog and swipe layout are assigned below. That works
        // because ReadPlanTask.onPostExecute, which uses both, runs on the UI thread only after
        // onCreateView has returned.
        ReadStatusFromNet(m_strIP + "/?TimePlan");
        m_diaWait = new WaitDialog();
        m_diaWait.SetEnable();

        m_swRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container1);
        SwipeSetting();

        return v;
    }

    /**
     * Must run after m_swRefreshLayout and expListView are both found. The spinner's resting
     * offset is an eighth of the screen height, so a 1920 px tall screen gives 240 px.
     */
    private void SwipeSetting(){
        m_swRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
        m_swRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        m_swRefreshLayout.setProgressViewOffset(false, -200, height / 8);
        expListView.setOnScrollListener(NoRefreshOnListScrollEvent);
    }

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The Handler belongs to the UI thread that calls onRefresh, so the reread starts
            // there after 500 ms. The spinner is stopped by ReadPlanTask.onPostExecute, success or
            // not.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReadStatusFromNet(m_strIP + "/?TimePlan");
                }
            }, 500);
        }
    };

    private AbsListView.OnScrollListener NoRefreshOnListScrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            /* Do Nothing */
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCnt, int totalItemCnt) {
            // Pull-to-refresh is allowed only while row 0 is visible; further down the list, a
            // downward pull scrolls the list instead of starting a reread.
            if (firstVisibleItem == 0) {
                m_swRefreshLayout.setEnabled(true);
            } else {
                m_swRefreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * Multiplies by the density and adds 0.5 before truncating, which rounds to the nearest pixel;
     * 50 dp at density 1.5 gives 75.5, which truncates to 75.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or a result with another code leaves the plan untouched.
        if(requestCode ==request_Code && resultCode == getActivity().RESULT_OK){
            //此rquest Code是startActivityForResult傳遞參數用
            Bundle bundle = data.getExtras();
            if(bundle!=null) {
                // The arrays from the bundle replace the plan's arrays outright. A missing key
                // stores null, or 0 for Activate, as Bundle returns for absent keys. The list is
                // then redrawn and the plan sent to the device.
                PlanItem selPlan = m_listDataHeader.get(mSelPlanIdx);
                selPlan.m_bDays = bundle.getBooleanArray("Days");
                selPlan.m_bPlugs = bundle.getBooleanArray("Plugs");
                selPlan.m_nBTimeAry = bundle.getIntArray("BTime");
                selPlan.m_Activate = bundle.getInt("Activate");
                m_planEAdapter.notifyDataSetChanged();
                UpdatePlanFromCloud(mSelPlanIdx);
            }
        }
    }

    private void AddDefaultItem() {
        PlanItem planItm = new PlanItem();
        m_listDataHeader.add(planItm);

        // The new plan is last, so with eight plans it lands at index 8 and child key 8.
        int nPos = m_listDataHeader.size() - 1;
        m_listDataChild.put(nPos, m_listDataHeader.get(nPos)); /* Don't care */
    }

    public ExpandableListView.OnGroupClickListener OnGroupItemClickEvent = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int grpPos, long id) {
            boolean b = false;

            final PlanItem itemValue = m_listDataHeader.get(grpPos);

            try {
                // Saved before the editor opens so onActivityResult knows which plan the result
                // belongs to.
                mSelPlanIdx = grpPos;
                Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putIntArray("BTime", itemValue.m_nBTimeAry);
                bundle.putBooleanArray("Plugs", itemValue.m_bPlugs);
                bundle.putBooleanArray("Days", itemValue.m_bDays);
                bundle.putString("PlanName", itemValue.m_PlanName);
                bundle.putInt("Activate", itemValue.m_Activate);
                bundle.putString("m_strIP", m_strIP);
                intent.putExtras(bundle);
                startActivityForResult(intent, request_Code);
                // Returning true marks the click handled, so the list does not expand or collapse
                // the group itself. After an exception it returns false and the default toggle
                // happens.
                b = true;
            } catch (Exception ex) {
                Log.d("SetScheduleFragment", ex.toString());
                b = false;
            }

            return b;
        }
    };

    public AdapterView.OnItemLongClickListener OnItemLongClickEvent = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The id handed to a long click on an ExpandableListView is a packed position. Only
            // group rows open the popup; child rows return false, so the press is not consumed.
            final int itemType = ExpandableListView.getPackedPositionType(id);

            if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int grpPos = ExpandableListView.getPackedPositionGroup(id);
                popup_menu(view, grpPos);
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * position is captured when the menu opens and used when option1 is chosen. Removal changes
     * only the local lists, and nothing is sent to the device here; bRtn stays false for every
     * item.
     */
    public void popup_menu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_schedule_popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean bRtn = false;

                switch (item.getItemId()) {
                    case R.id.option1:
                        m_listDataHeader.remove(position);
                        // The plans after it move up.
                        KeyChildrenByPosition();
                        m_planEAdapter.notifyDataSetChanged();

                        break;
                }
                return bRtn;
            }
        });
        popupMenu.show();
    }

    /** The child map is keyed by position and holds the header list's own plans. */
    private void KeyChildrenByPosition() {
        // Cleared first so keys past the new size do not survive a removal. Removing plan 3 of 8
        // (index 2) leaves keys 0–6, with key 2 now holding the former plan 4.
        m_listDataChild.clear();
        for (int i = 0; i < m_listDataHeader.size(); i++)
            m_listDataChild.put(i, m_listDataHeader.get(i));
    }

    public void ReadStatusFromNet(String url) {
        // An AsyncTask instance can execute only once, so each read gets a new task.
        ReadPlanTask task = new ReadPlanTask();
        task.execute(url);
    }

    @Override
    public void UpdatePlanFromCloud(Integer nPlanIdx) {
        // A new task per send; the index is looked up in m_listDataHeader on the background
        // thread, so it refers to whatever the list holds by then.
        SetPlanTask task = new SetPlanTask();
        task.execute(nPlanIdx);
    }
    @Override
    public void ChangeExpandableStaByGID(Integer nGID) {
        // Works like an accordion: an open group is closed; otherwise it is opened and every other
        // open group among indices 0–7 is closed.
        if(expListView.isGroupExpanded(nGID)) {
            expListView.collapseGroup(nGID);
        } else {
            for(int j = 0; j < 8; j++) {
                if(j == nGID) {
                    expListView.expandGroup(j);
                } else {
                    if(expListView.isGroupExpanded(j))
                        expListView.collapseGroup(j);
                }
            }
        }
    }

    /**
     * Sends each given plan as a GET to IP + "/?Plan=" followed by mode, function, activate, week,
     * begin-time and switch codes from PlanItem, joined by dashes. The response body is not read.
     * The first failure returns -1 and skips any remaining indices; otherwise the task returns 0.
     */
    private class SetPlanTask extends AsyncTask<Integer, Void, Integer> {
        // The app's context, taken while the tab is shown: the result still shows after it is gone.
        private final Context m_Context = getActivity().getApplicationContext();
        @Override
        protected Integer doInBackground(Integer... PlanIDs) {
            for (Integer planID : PlanIDs) {
                try {
                    final PlanItem selPlan = m_listDataHeader.get(planID);
                    m_URLSW =  m_strIP + "/?Plan="
                            + selPlan.GetModeToCloud() + "-"
                            + selPlan.GetFunctionCodeToCloud() + "-"
                            + selPlan.GetActivateToCloud() + "-"
                            + selPlan.GetWeekCodeToCloud() + "-"
                            + selPlan.GetBeginTime() + "-"
                            + selPlan.GetSwitchCodeToCloud();

                    Jsoup.connect(m_URLSW).execute();
                    Log.d("m_URLSW", m_URLSW);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Fail to set plan from Cloud", e.toString());
                    return -1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer nVal) {
            if(nVal == 0) {
                // Toasts go through m_Context, so they show even if the fragment has left the
                // screen by the time the send ends.
                Toast.makeText(m_Context, "PLAN Setting...OK!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(m_Context, "PLAN Setting...Fail!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ReadPlanTask extends AsyncTask<String, Void, Integer> {
        private List<PlanItem> m_Read = new ArrayList<PlanItem>();

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Integer doInBackground(String... strURLs) {
            for (String url : strURLs) {
                try {
                    // POST with a 1000 ms timeout; a slower reply makes execute throw, the task
                    // returns -1, and the list shown before stays.
                    Connection.Response res = Jsoup.connect(url)
                            .method(Connection.Method.POST)
                            .timeout(1000)
                            .execute();

                    Document xmlDoc = res.parse();
                    // The plans are read into m_Read; only a whole read replaces the list, on
                    // the UI thread, and a failure part-way leaves the plans shown before.
                    m_Read.clear();

                    Elements[] tagPlan = new Elements[8];
                    // Reads tags plan1 through plan8. A missing tag makes get(0) throw, which
                    // fails the whole read.
                    for (int i = 0; i < 8; i++) {
                        tagPlan[i] = xmlDoc.select("plan" + Integer.toString(i+1));

                        PlanItem item = new PlanItem();
                        item.m_PlanName = "Plan" + Integer.toString(i+1);
                        // Character layout of each tag's text: index 0 is the function code, 2 the
                        // activate digit, 4–10 seven day flags, 12–13 and 15–16 the two begin-time
                        // fields, and 18–19 two plug flags. Indexes 1, 3, 11, 14 and 17 are not
                        // read.
                        String tmp = tagPlan[i].get(0).text().substring(0, 1);

                        int nFCode = Integer.valueOf(tmp);
                        // The 1-based plan number, matching tag plan(i+1).
                        item.m_nMode = i+1;
                        // Codes 1 and 2 enable the plan and 0 and 3 disable it; any other digit
                        // leaves m_bEnable at the PlanItem default.
                        if (nFCode == 0) {
                            item.m_bEnable = false;
                        } else if (1 == nFCode) {
                            item.m_bEnable = true;
                        } else if (2 == nFCode) {
                            item.m_bEnable = true;
                        } else if (3 == nFCode) {
                            item.m_bEnable = false;
                        }

                        // A '1' at index 2 sets m_Activate to 1; a non-digit there throws and
                        // fails the read.
                        item.m_Activate = Integer.parseInt(tagPlan[i].get(0).text().substring(2, 3));
                        // 4~10 available
                        for(int j = 0; j < 7; j++) {
                            // A day is on only for the digit 1; any other digit turns it off, and
                            // a non-digit throws.
                            if (1 == Integer.parseInt(tagPlan[i].get(0).text().substring(j + 4, j + 5))) {
                                item.m_bDays[j] = true;
                            } else {
                                item.m_bDays[j] = false;
                            }
                        }
                        // 12~16 available
                        item.m_nBTimeAry[0] = Integer.parseInt(tagPlan[i].get(0).text().substring(12, 14));
                        item.m_nBTimeAry[1] = Integer.parseInt(tagPlan[i].get(0).text().substring(15, 17));
                        // 18~19 available
                        for(int j = 0; j < 2; j++) {
                            if (1 == Integer.parseInt(tagPlan[i].get(0).text().substring(j + 18, j + 19))) {
                                item.m_bPlugs[j] = true;
                            } else {
                                item.m_bPlugs[j] = false;
                            }
                        }

                        m_Read.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Fail to read plan from LAN", e.toString());
                    return -1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer nVal) {
            if(nVal == 0) {
                // update UI/listview
                m_listDataHeader.clear();
                m_listDataHeader.addAll(m_Read);
                KeyChildrenByPosition();
                m_planEAdapter.notifyDataSetChanged();
            }
            // Runs whatever the result, so the wait dialog and the refresh spinner are cleared
            // after failed reads as well.
            m_diaWait.Dismiss();
            m_swRefreshLayout.setRefreshing(false);
        }
    }
}
