/*
 * Shows and controls the outlets of one networked power device whose base URL arrives in the
 * launching intent. Reads run as AsyncTasks that POST to query paths under m_DevIP. They parse the
 * XML reply with Jsoup and write the results into the shared m_elemItm list and m_DevAS, after
 * which the UI thread redraws the adapter. onStart starts one read plus a one-second schedule that
 * repeats it until onStop. Commands for single outlets, the two groups, resets and renames are
 * sent as GET URLs by their own tasks. Group and reset commands hold m_nPoding at 1 for a delay
 * derived from the device's per-outlet delay, and during that time other changes are refused with
 * a toast. Pictures from the gallery or camera are copied to a per-device folder on external
 * storage, named by outlet index, where the adapter loads them.
 */
package com.seldevex.george.siplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The adapter receives this activity through setCallback and setCallback2 in onCreate.
 * ChangeDevImage, ChangePlugSta and the overridden SetOutletNameToCloud are the interface entry
 * points.
 */
public class ElementActivity extends Activity implements ChangeDevImageInterface, ChangePlugStaInterface {
	private ListView m_listElement=null;
    private ListView m_tblRESET=null;
    private ListView tblAll=null;
	/**
	 * One entry per outlet, SWNum of them, added in onCreate. Index j stands for device switch j+1
	 * ("sw1" is index 0). The adapter, the parsing code and the command tasks all read and write
	 * these entries, some from background threads.
	 */
	private ArrayList<ElementItem> m_elemItm=new ArrayList<ElementItem>();
	private String m_BoxName=null, m_DevId=null, m_DevIP=null;
	/**
	 * 1 selects the two-outlet layouts, item views and API set; any other value selects the
	 * eight-outlet variant with sensors and groups.
	 */
	private int m_DevTYPE=0;
	private ElementItemAdapter m_elemAdapter;
    /**
     * Local picture path per outlet, "<external storage>/<DEV_ID>/<i>.jpeg". DoMultiPost writes to
     * exactly this path, so a copied picture is what the adapter shows for that row.
     */
    private String m_DownImageURLs[];
    /**
     * Rebuilt by element_reset on every reset request, so its checkboxes and labels follow the
     * latest names.
     */
    AlertDialog.Builder m_diagReset;

    private WaitDialog m_diaWait;
    private SwipeRefreshLayout m_swRefreshLayout;

    /**
     * Request codes for startActivityForResult. onActivityResult tells a gallery pick (1) from a
     * camera shot (66) by these.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int CAMERA=66;
    /**
     * Static, so these are shared by every instance of this activity. They carry the chosen outlet
     * and the camera target across the trip to the picker or camera, whose result does not carry
     * them back.
     */
    private static int SEL_POS=0;
    private static Uri CAMERA_URI;

    /**
     * Static, so its timing state outlives a single activity instance. ChangePlugSta asks it
     * whether the switch states must be re-read before a command.
     */
    private static SwStaChecker mTChecker = new SwStaChecker();
	
	private final String[] m_SwitchType={"led0","led1","led2","led3","led4","led5","led6","led7","all","all"};
	private final Integer[] mThumbIds = {
            R.drawable.group1off,R.drawable.group1on,R.drawable.group2off,R.drawable.group2on,
            R.drawable.groupdoff,R.drawable.groupdon,R.drawable.all_off_clicked,R.drawable.all_on_clicked
	};
    private Integer[] mTopRegImg={R.drawable.rank_item_bg_green,R.drawable.rank_item_bg_red};
	private Integer[] mLedIds = {R.drawable.plugoff,R.drawable.plugon};
	private ImageButton[] m_ImgLED={null,null,null,null,null,null,null,null};
	private ImageButton m_ImgBtnG1On=null,m_ImgBtnG1Off=null,m_ImgBtnG2On=null,m_ImgBtnG2Off=null;
    TextView m_TxtTitle=null,m_TxtTemp=null,m_TxtTempUnit=null,m_TxtV=null,m_TxtC=null,m_Humi=null;
	
	/**
	 * Created once in RunSchedule and reused across onStart calls. future holds the current
	 * periodic job, so onStop can cancel it without ending the pool.
	 */
	private ScheduledExecutorService scheduleTaskExecutor=null;
	private ScheduledFuture<?> future=null;
	
	/**
	 * Query paths appended to m_DevIP, whose value must therefore already hold the scheme and host
	 * that Jsoup needs. Status, Setting, TimePlan, RAPR and RGP each get their own branch in
	 * UpdateDevStatus.
	 */
	private final String m_strAPI="/?Status";
	private final String m_strAPI2="/?Setting";
    private final String m_strAPI3="/?TimePlan";
    private final String m_strAPI4="/?RAPR";
    private final String m_strAPI5="/?RGP";
    private final String m_strSetOutletNameAPI="/api_setOutletName.php";
    /**
     * Followed by one '0'/'1' character per outlet, built by GetResetValue.
     */
    private final String m_strResetPlug = "/?SWRST=";
    private final String m_strGP1ONSW = "/?GP1ON";
    private final String m_strGP1OFFSW = "/?GP1OFF";
    private final String m_strGP2ONSW = "/?GP2ON";
    private final String m_strGP2OFFSW = "/?GP2OFF";
	/**
	 * Single-outlet command prefix. "/?sw" plus the 1-based switch number, then "=" and the state,
	 * or the name wrapped in "O=(" and ")" for a rename.
	 */
	private final String m_strSW="/?sw";
	private final String m_strEq="=";
    private final String m_strON="1";
    private final String m_strOFF="0";
    private final String m_strNameStart="O=(";
    private final String m_strNameEnd=")";
	/**
	 * Built once in onCreate. UpdateDevStatus tells the replies apart by comparing references
	 * against these very objects.
	 */
	private String m_URL = null, m_URL2 = null, m_URL3 = null, m_URL4 = null, m_URL5 = null;
	/**
	 * Shared by every command task; each overwrites it with the URL it is about to send.
	 */
	private String m_URLSW = null;
	private String m_strLoginToken=null;
    /**
     * Outlet count: 2 for type 1, otherwise 8. It sizes m_elemItm and the picture paths and bounds
     * every per-outlet loop.
     */
    private int SWNum=0;
    /**
     * Device-wide values parsed from the replies: name, outlet names, sensor readings, groups, the
     * per-outlet delay and the m_nPoding busy flag. The busy flag gates every switch, group and
     * reset request.
     */
    private DevASItem m_DevAS=new DevASItem();
    /**
     * Filled by element_reset from the dialog layout and read by GetResetValue and the OK handler.
     * Only the first SWNum slots are set.
     */
    private CheckBox m_ResetPlug[] = {null, null, null, null, null, null, null, null};
    private boolean m_bResetPlug[] = {false, false, false, false, false, false, false, false};
    private Button m_btnResetPlug = null;
	
	/**
	 * Group 1 ON footer button: asks for confirmation, then sends the group command and shows the
	 * result locally without waiting for a read.
	 */
	private View.OnClickListener OnTurnG1On = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
            // Only starts a background read, so the test below uses m_nPoding as it stood before
            // this tap.
            CheckPodingCheck();
            if(m_DevAS.m_nPoding==0){
                AlertDialog.Builder m_diaPin = new AlertDialog.Builder(ElementActivity.this);
                m_diaPin.setTitle("Info.");
                // The wait shown is the per-outlet delay times the group size. A delay of 2 with 3
                // outlets in group 1 reads "please wait 6sec.".
                m_diaPin.setMessage("Group 1 ON please wait "+m_DevAS.m_nDelay*m_DevAS.m_nGroup1+"sec.");
                m_diaPin.setIcon(android.R.drawable.ic_dialog_info);
                m_diaPin.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                m_diaPin.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // SWNum itself is the id SetPowerTask maps to the GP1ON URL; SWNum+1, +2
                        // and +3 map to GP1OFF, GP2ON and GP2OFF.
                        SetCommand(SWNum);

                        // Marks as on every outlet the last /?RGP read put in group 1, so the list
                        // changes before the next status read confirms it.
                        for (int j = 0; j < SWNum; j++) {
                            if (m_DevAS.m_bGroupAry1[j] == "1") {
                                m_elemItm.get(j).SwitchSta = 1;
                            }
                        }
                        m_elemAdapter.notifyDataSetChanged();
                        // Holds m_nPoding at 1 for the same number of seconds the message
                        // announced, so other changes are refused meanwhile.
                        ChangeGroupPlugSta(m_DevAS.m_nDelay * m_DevAS.m_nGroup1);
                    }
                });
                m_diaPin.show();
            }else
                Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
		}
	};
    private View.OnClickListener OnTurnG1Off = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            CheckPodingCheck();
            if(m_DevAS.m_nPoding==0){
            AlertDialog.Builder m_diaPin = new AlertDialog.Builder(ElementActivity.this);
            m_diaPin.setTitle("Info.");
            m_diaPin.setMessage("Group 1 OFF please wait "+m_DevAS.m_nDelay*m_DevAS.m_nGroup1+"sec.");
            m_diaPin.setIcon(android.R.drawable.ic_dialog_info);
            m_diaPin.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            m_diaPin.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // SWNum+1 selects the GP1OFF URL in SetPowerTask.
                    SetCommand(SWNum+1);
                    for (int j = 0; j < SWNum; j++) {
                        if (m_DevAS.m_bGroupAry1[j] == "1") {
                            m_elemItm.get(j).SwitchSta = 0;
                        }
                    }
                    m_elemAdapter.notifyDataSetChanged();
                    ChangeGroupPlugSta(m_DevAS.m_nDelay * m_DevAS.m_nGroup1);
                }
            });
            m_diaPin.show();
            }else
                Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener OnTurnG2On = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            CheckPodingCheck();
            if(m_DevAS.m_nPoding==0){
                AlertDialog.Builder m_diaPin = new AlertDialog.Builder(ElementActivity.this);
                m_diaPin.setTitle("Info.");
                m_diaPin.setMessage("Group 2 ON please wait "+m_DevAS.m_nDelay*m_DevAS.m_nGroup2+"sec.");
                m_diaPin.setIcon(android.R.drawable.ic_dialog_info);
                m_diaPin.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                m_diaPin.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // SWNum+2 selects the GP2ON URL in SetPowerTask.
                        SetCommand(SWNum+2);
                        for (int j = 0; j < SWNum; j++) {
                            if (m_DevAS.m_bGroupAry2[j] == "1") {
                                m_elemItm.get(j).SwitchSta = 1;
                            }
                        }
                        m_elemAdapter.notifyDataSetChanged();
                        ChangeGroupPlugSta(m_DevAS.m_nDelay * m_DevAS.m_nGroup2);
                    }
                });
                m_diaPin.show();
            }else
                Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener OnTurnG2Off = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            CheckPodingCheck();
            if(m_DevAS.m_nPoding==0){
            AlertDialog.Builder m_diaPin = new AlertDialog.Builder(ElementActivity.this);
            m_diaPin.setTitle("Info.");
            m_diaPin.setMessage("Group 2 OFF please wait "+m_DevAS.m_nDelay*m_DevAS.m_nGroup2+"sec.");
            m_diaPin.setIcon(android.R.drawable.ic_dialog_info);
            m_diaPin.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            m_diaPin.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // SWNum+3 selects the GP2OFF URL in SetPowerTask.
                    SetCommand(SWNum+3);
                    for (int j = 0; j < SWNum; j++) {
                        if (m_DevAS.m_bGroupAry2[j] == "1") {
                            m_elemItm.get(j).SwitchSta = 0;
                        }
                    }
                    m_elemAdapter.notifyDataSetChanged();
                    ChangeGroupPlugSta(m_DevAS.m_nDelay * m_DevAS.m_nGroup2);
                }
            });
            m_diaPin.show();
            }else
                Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * A pull-down refresh drops the cached pictures and rereads everything. ReadStateTask's
     * onPostExecute stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The Handler is created on the UI thread, so the reload runs there two seconds later,
            // where AsyncTask.execute may be called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_elemAdapter.ClearLoadedImage();
                    UpdateElement();
                }
            }, 2000);
        }
    };
    /**
     * Lets the pull-to-refresh gesture work only while the list shows its very top, so scrolling
     * up inside the list does not start a refresh.
     */
    private AbsListView.OnScrollListener NoRefreshOnListScrollEvent=new AbsListView.OnScrollListener()
    {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {


        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCnt, int totalItemCnt) {
            // An empty list has no child 0 to measure; in that case the refresh layout keeps its
            // current enabled state.
            if (m_listElement != null && m_listElement.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean IsFirstItemVisible = m_listElement.getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean IsTopOfFirstItemVisible = m_listElement.getChildAt(0).getTop() == 0;
                // enabling or disabling the refresh layout
                if(IsFirstItemVisible && IsTopOfFirstItemVisible)
                    m_swRefreshLayout.setEnabled(true);
                else
                    m_swRefreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * Reads DEV_ID, DEV_IP, DEV_TYPE and DEV_NAME from the intent extras. It then picks the layout
     * and outlet count, builds the query URLs and per-outlet items, and attaches the footers and
     * adapter. All of this must be done before onStart, which starts the first read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_element_table);
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras: a missing bundle makes these calls fail before anything is
        // built.
        m_DevId = bundle.getString("DEV_ID");
        m_DevIP = bundle.getString("DEV_IP");
        m_DevTYPE =bundle.getInt("DEV_TYPE");

        // The second setContentView replaces the first, so only the layout chosen here holds the
        // views looked up below.
        if (m_DevTYPE==1){
            setContentView(R.layout.activity_element_tablef2);
            SWNum=2;
        }
        else {
            setContentView(R.layout.activity_element_table);
            SWNum=8;
        }

        m_TxtTemp=(TextView)findViewById(R.id.elem_temp1);
        m_TxtTempUnit=(TextView)findViewById(R.id.temp_unit);
        m_TxtV=(TextView)findViewById(R.id.elem_voltage);
        m_TxtC=(TextView)findViewById(R.id.elem_current);
        m_Humi=(TextView)findViewById(R.id.elem_humi);
        m_TxtTitle=(TextView)findViewById(R.id.txtElementActTitle);
        m_TxtTitle.setText(bundle.getString("DEV_NAME"));

        m_URL = m_DevIP + m_strAPI;
        m_URL2 = m_DevIP + m_strAPI2;
        m_URL3 = m_DevIP + m_strAPI3;
        m_URL4 = m_DevIP + m_strAPI4;
        m_URL5 = m_DevIP + m_strAPI5;

        // The array and the list get exactly SWNum entries, matching the loops in the parsing
        // code.
        m_DownImageURLs = new String[SWNum];
        for (int i = 0; i < SWNum; i++) {
            m_elemItm.add(new ElementItem());
            // For DEV_ID "A1" and i 3 this gives "<external storage>/A1/3.jpeg".
            m_DownImageURLs[i] = Environment.getExternalStorageDirectory().toString() + "/" +
                    m_DevId + String.format("/%d.jpeg",i);
            Log.d("Image Url","Load "+m_DownImageURLs[i]);
        }

        m_listElement = (ListView) findViewById(R.id.listElement);
        // Only the eight-outlet device gets the group-switch footer. Both variants get the reset
        // footer, added last.
        if (m_DevTYPE != 1) {
            View footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_switch_all, null, false);
            m_ImgBtnG1On = (ImageButton) footerView.findViewById(R.id.btn_G1_on);
            m_ImgBtnG1On.setOnClickListener(OnTurnG1On);
            m_ImgBtnG1Off = (ImageButton) footerView.findViewById(R.id.btn_G1_off);
            m_ImgBtnG1Off.setOnClickListener(OnTurnG1Off);
            m_ImgBtnG2On = (ImageButton) footerView.findViewById(R.id.btn_G2_on);
            m_ImgBtnG2On.setOnClickListener(OnTurnG2On);
            m_ImgBtnG2Off = (ImageButton) footerView.findViewById(R.id.btn_G2_off);
            m_ImgBtnG2Off.setOnClickListener(OnTurnG2Off);
            m_listElement.addFooterView(footerView);

            footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_reset, null, false);
            // Looked up in the activity's own layout, not in the footer just inflated.
            m_btnResetPlug = (Button) findViewById(R.id.tblResetPlug);
            m_listElement.addFooterView(footerView);

        }
        else{

            View footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_reset, null, false);
            m_btnResetPlug = (Button) findViewById(R.id.tblResetPlug);
            m_listElement.addFooterView(footerView);
        }
        if (m_listElement != null) {
            // The row layout matches the device type. m_TYPE is handed over so the adapter can
            // draw the matching variant.
            if (m_DevTYPE==1)m_elemAdapter = new ElementItemAdapter(this, R.layout.element_list_item2, m_elemItm,m_DownImageURLs);
            else m_elemAdapter = new ElementItemAdapter(this, R.layout.element_list_item, m_elemItm,m_DownImageURLs);
            m_elemAdapter.setCallback(this);
            m_elemAdapter.setCallback2(this);
            m_elemAdapter.m_TYPE =m_DevTYPE;
            m_listElement.setAdapter(m_elemAdapter);
            // Rows of the footers also receive long clicks; the null check keeps the rename menu
            // to outlet rows.
            m_listElement.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (parent.getItemAtPosition(position) != null) // the footer row is no outlet
                        ShowPopUpMenu(view, position);
                    return true;
                }
            });
        }
        // The wait dialog is shown by ReadStateTask and ReadSwitchStateTask before each read;
        // ReadStateTask dismisses it when its read ends.
        m_diaWait = new WaitDialog();
        m_diaWait.SetEnable();

        // SwipeSetting uses m_listElement and SWNum, so it must run after both are set.
        m_swRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        SwipeSetting();
    }

    /**
     * Click handler for the reset footer button. The same busy check as the group buttons guards
     * it, and it shows a freshly built dialog.
     */
    public void element_Reset_Plug(View view) {
        CheckPodingCheck();
        if(m_DevAS.m_nPoding==0){
            element_reset();
            m_diagReset.show();
        }else
            Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the reset mask from the checkboxes, one character per outlet in switch order. It is
     * read from SetResetPlugTask's background thread, so element_reset must have filled
     * m_ResetPlug first.
     */
    private String GetResetValue(){
        String[] nCode = {null, null, null, null, null, null, null, null};
        String temp=null;
        if (m_DevTYPE != 1) {
            for (int i = 0; i < 8; i++) {
                if (m_ResetPlug[i].isChecked())
                    nCode[i] = "1";
                else
                    nCode[i] = "0";
            }
            // Outlets 1 and 3 ticked on an eight-outlet device give "10100000".
            temp = nCode[0] + nCode[1] + nCode[2] + nCode[3] + nCode[4] + nCode[5] + nCode[6] + nCode[7];
        }
        else {
            for (int i = 0; i < 2; i++) {
                if (m_ResetPlug[i].isChecked())
                    nCode[i] = "1";
                else
                    nCode[i] = "0";
            }
            // On the two-outlet device only the first two slots are used, e.g. "01" when only
            // outlet 2 is ticked.
            temp = nCode[0] + nCode[1];
        }
        return temp;
    }
    /**
     * Builds m_diagReset with one checkbox per outlet, labelled with the outlet names from the
     * last /?Setting read and preset from m_bResetPlug. OK sends the reset and starts the busy
     * lockout.
     */
    public void element_reset() {

        m_diagReset = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        if (m_DevTYPE != 1) {

            // Eight-outlet layout: checkboxes plug1 to plug8 fill m_ResetPlug slots 0 to 7.
            View checkboxLayout = adbInflater.inflate(R.layout.reset_plug_checkbox_list, null);
            m_ResetPlug[0] = (CheckBox) checkboxLayout.findViewById(R.id.plug1);
            m_ResetPlug[0].setText(m_DevAS.m_strLNameAry[0]);

            if (m_ResetPlug[0] != null) {
                m_ResetPlug[0].setChecked(m_bResetPlug[0]);
            }

            m_ResetPlug[1] = (CheckBox) checkboxLayout.findViewById(R.id.plug2);
            m_ResetPlug[1].setText(m_DevAS.m_strLNameAry[1]);

            if (m_ResetPlug[1] != null) {
                m_ResetPlug[1].setChecked(m_bResetPlug[1]);
            }
            m_ResetPlug[2] = (CheckBox) checkboxLayout.findViewById(R.id.plug3);
            m_ResetPlug[2].setText(m_DevAS.m_strLNameAry[2]);

            if (m_ResetPlug[2] != null) {

                m_ResetPlug[2].setChecked(m_bResetPlug[2]);
            }
            m_ResetPlug[3] = (CheckBox) checkboxLayout.findViewById(R.id.plug4);
            m_ResetPlug[3].setText(m_DevAS.m_strLNameAry[3]);

            if (m_ResetPlug[3] != null) {
                m_ResetPlug[3].setChecked(m_bResetPlug[3]);
            }
            m_ResetPlug[4] = (CheckBox) checkboxLayout.findViewById(R.id.plug5);
            m_ResetPlug[4].setText(m_DevAS.m_strLNameAry[4]);

            if (m_ResetPlug[4] != null) {
                m_ResetPlug[4].setChecked(m_bResetPlug[4]);
            }
            m_ResetPlug[5] = (CheckBox) checkboxLayout.findViewById(R.id.plug6);
            m_ResetPlug[5].setText(m_DevAS.m_strLNameAry[5]);

            if (m_ResetPlug[5] != null) {
                m_ResetPlug[5].setChecked(m_bResetPlug[5]);
            }
            m_ResetPlug[6] = (CheckBox) checkboxLayout.findViewById(R.id.plug7);
            m_ResetPlug[6].setText(m_DevAS.m_strLNameAry[6]);

            if (m_ResetPlug[6] != null) {
                m_ResetPlug[6].setChecked(m_bResetPlug[6]);
            }
            m_ResetPlug[7] = (CheckBox) checkboxLayout.findViewById(R.id.plug8);
            m_ResetPlug[7].setText(m_DevAS.m_strLNameAry[7]);

            if (m_ResetPlug[7] != null) {
                m_ResetPlug[7].setChecked(m_bResetPlug[7]);
            }
            m_diagReset.setView(checkboxLayout);
        }
        else {
            // Two-outlet layout: only slots 0 and 1 are filled.
            View checkboxLayout = adbInflater.inflate(R.layout.reset_plug_checkbox_list2, null);
            m_ResetPlug[0] = (CheckBox) checkboxLayout.findViewById(R.id.plug1);
            m_ResetPlug[0].setText(m_DevAS.m_strLNameAry[0]);

            if (m_ResetPlug[0] != null) {
                m_ResetPlug[0].setChecked(m_bResetPlug[0]);
            }

            m_ResetPlug[1] = (CheckBox) checkboxLayout.findViewById(R.id.plug2);
            m_ResetPlug[1].setText(m_DevAS.m_strLNameAry[1]);

            if (m_ResetPlug[1] != null) {
                m_ResetPlug[1].setChecked(m_bResetPlug[1]);
            }
            m_diagReset.setView(checkboxLayout);
        }

        m_diagReset.setTitle("Reset Plug");
        m_diagReset.setIcon(android.R.drawable.ic_dialog_info);
        m_diagReset.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    m_diagReset.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // The argument only appears in the task's failure log. The outlets to reset come
                  // from the checkboxes.
                  SetResetPlug(0);
                    int counter=0;
                    // The lockout scales with how many outlets are reset. With a delay of 3 and 2
                    // ticked it lasts 6 seconds; with none ticked, SetGroupDelayTask still waits 1
                    // second.
                    for(int i=0 ; i<SWNum ; i++){
                        if(m_ResetPlug[i].isChecked())counter++;
                    }
                    ChangeGroupPlugSta(m_DevAS.m_nDelay*counter);
                }
            });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean boolRtn=false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back consumes the key and opens RankActivity anew in place of the one below, which
            // takes this screen off the stack with it.
            Intent intent = new Intent(this,RankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            boolRtn=true;
        }
        else
            boolRtn=super.onKeyDown(keyCode, event);
        return boolRtn;
    }
    /**
     * Wires the refresh listener and colours, and moves the spinner so it ends lower on the screen
     * with fewer outlets.
     */
    private void SwipeSetting(){
        m_swRefreshLayout.setOnRefreshListener(onSwipeToRefresh);

        m_swRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        // The end offset is screen height over outlet count: 1920 px gives 240 for eight outlets
        // and 960 for two.
        m_swRefreshLayout.setProgressViewOffset(false, -200, height/SWNum);
        m_listElement.setOnScrollListener(NoRefreshOnListScrollEvent);
    }

    /**
     * The direct call and the schedule's first tick, which has no initial delay, both start a
     * read, so two reads begin together on each start.
     */
    @Override
    public void onStart(){
        super.onStart();
        // Status is reloaded every time the activity becomes visible, then every second.
        UpdateElement();
        RunSchedule();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Ends the pool's threads; onStop has already cancelled the periodic job.
        if (scheduleTaskExecutor != null) {scheduleTaskExecutor.shutdownNow();}
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops the one-second polling while the screen is not visible; onStart schedules a new
        // job.
        if(future!=null)future.cancel(true);
    }
	
	/**
	 * Opens the settings screen with the device identity and the names from the last /?Setting
	 * read. All eight name slots are passed whatever SWNum is.
	 */
	public void Settings_Click(View view){
		try{
            Intent intent = new Intent(this,SetplugActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("DEV_ID", m_DevId);
            bundle.putString("DEV_IP", m_DevIP);
            bundle.putString("C0", m_DevAS.m_strLNameAry[0]);
            bundle.putString("C1", m_DevAS.m_strLNameAry[1]);
            bundle.putString("C2", m_DevAS.m_strLNameAry[2]);
            bundle.putString("C3", m_DevAS.m_strLNameAry[3]);
            bundle.putString("C4", m_DevAS.m_strLNameAry[4]);
            bundle.putString("C5", m_DevAS.m_strLNameAry[5]);
            bundle.putString("C6", m_DevAS.m_strLNameAry[6]);
            bundle.putString("C7",  m_DevAS.m_strLNameAry[7]);
            bundle.putString("DEV_NAME", m_TxtTitle.getText().toString());
            bundle.putInt("TYPE",m_DevTYPE);
            bundle.putString("Name",m_DevAS.m_strName);
            intent.putExtras(bundle);
            startActivity(intent);
		}catch(Exception e){
            e.printStackTrace();
            Log.d("Settings", e.toString());
        }
	}
	
	/**
	 * Tells the user the device state differed from the list. The button only closes the dialog;
	 * ChangePlugSta already starts the reread.
	 */
	private void ShowSwitchAlarmDialog() {
		
    	AlertDialog.Builder changeScanIPDialog = new AlertDialog.Builder(this);
        changeScanIPDialog.setTitle("Switch status change please re-flush...");
        
        changeScanIPDialog.setPositiveButton("Flush",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        
        changeScanIPDialog.show();
    }
	
	/**
	 * Flips one outlet's shown state without contacting the device and redraws, with the before
	 * and after values printed.
	 */
	private void LocalChangePlugSta(int nId){
        System.out.println("m_elemItm.get("+nId+").SwitchSta1 = "+m_elemItm.get(nId).SwitchSta);
        if(m_elemItm.get(nId).SwitchSta==1)
            m_elemItm.get(nId).SwitchSta=0;
        else
            m_elemItm.get(nId).SwitchSta=1;
        System.out.println("m_elemItm.get("+nId+").SwitchSta2 = "+m_elemItm.get(nId).SwitchSta);
        m_elemAdapter.notifyDataSetChanged();
    }
    /**
     * Ids below SWNum toggle that outlet. On the eight-outlet device SWNum to SWNum+3 are the four
     * group commands decoded in SetPowerTask.
     */
    private void SetCommand(int nId){
        SetPowerTask setPowerTask = new SetPowerTask();
        setPowerTask.execute(nId);
    }
    private void SetResetPlug(int nId) {
        SetResetPlugTask setPowerTask = new SetResetPlugTask();
        setPowerTask.execute(nId);
    }
	/**
	 * The two-outlet device is also asked for its time plans. The eight-outlet list skips
	 * /?TimePlan, so its SchSta values stay as they were. All replies are read one after another
	 * in a single task.
	 */
	private void UpdateElement(){
		ReadStateTask readStateTask=new ReadStateTask();
        if ( m_DevTYPE==1)readStateTask.execute(m_URL, m_URL2,m_URL3,m_URL4,m_URL5);
        else readStateTask.execute(m_URL, m_URL2,m_URL4,m_URL5);
	}

	/**
	 * Fetches one query URL and copies its parsed XML into m_elemItm and m_DevAS. Any exception,
	 * from the network, a missing element or a number that does not parse, is caught and printed.
	 * Fields set before the failure keep their new values and later ones their old.
	 */
	private void UpdateDevStatus(String strURL){
        try {
            // POST with a 1 second timeout; each of the up to five URLs per refresh can take that
            // long.
            Connection.Response res = Jsoup.connect(strURL)
                    .method(Connection.Method.POST)
                    .timeout(1000)
                    .execute();
            Document xmlDoc = res.parse();

            // The branch is picked by reference identity with the m_URL fields, so callers must
            // pass those very field objects. An equal string built elsewhere falls through to the
            // /?Setting branch.
            if (strURL==m_URL){
                    // Two-outlet status carries only the switch states, taken from the first sw1
                    // and sw2 elements. m_nPoding is not read here.
                    if (m_DevTYPE == 1) {
                        Elements[] tagDevLeds = new Elements[SWNum];
                        for (int i = 1; i <= SWNum; i++)
                            tagDevLeds[i - 1] = xmlDoc.select("sw" + Integer.toString(i));
                            for (int j = 0; j < SWNum; j++)
                                    m_elemItm.get(j).SwitchSta=Integer.parseInt(tagDevLeds[j].get(0).text());
                    }
                    else {

                        Elements tagDevTempValue = xmlDoc.select("temp");
                        Elements tagDevCur = xmlDoc.select("curr");
                        Elements tagDevVol = xmlDoc.select("volt");
                        Elements tagHumi = xmlDoc.select("humi");
                        Elements[] tagDevLeds = new Elements[SWNum];
                        Elements tagPoding = xmlDoc.select("poding");
                        // A reply without a poding element throws here, so the sensor and switch
                        // values below are then left unchanged.
                        m_DevAS.m_nPoding = Integer.parseInt(tagPoding.get(0).text());
                        for (int i = 1; i <= SWNum; i++)
                            tagDevLeds[i - 1] = xmlDoc.select("sw" + Integer.toString(i));
                        if (!tagDevTempValue.isEmpty()) {
                            // Runs once per temp element and rewrites the same fields on each
                            // pass, so the last device block in the reply decides the values.
                            for (int i = 0; i < tagDevTempValue.size(); i++) {
                                for (int j = 0; j < SWNum; j++) {
                                    m_elemItm.get(j).SwitchSta=Integer.parseInt(tagDevLeds[j].get(i).text());
                                    m_DevAS.m_fRackTemp = Float.parseFloat(tagDevTempValue.get(i).text());
                                    // The reply gives current in thousandths: "1500" becomes 1.5,
                                    // which ReadStateTask shows as "1.500".
                                    m_DevAS.m_fCurrent = Float.parseFloat(tagDevCur.get(i).text())/1000;
                                    m_DevAS.m_fVoltage = Float.parseFloat(tagDevVol.get(i).text());
                                    m_DevAS.m_fHumi = Float.parseFloat(tagHumi.get(i).text());
                                }
                            }
                        }

                    }
                }
            else if(strURL==m_URL3){
                // Counts, per outlet, the enabled plans among plan1 to plan8 that include it.
                // Counts start at zero on each read, so removed plans drop out.
                Elements[] tagPlan=new Elements[8];
                for (int j = 0; j < SWNum ; j++) m_elemItm.get(j).SchSta=0;
                for (int i =0; i <8; i++){
                    tagPlan[i] = xmlDoc.select("plan" + Integer.toString(i+1));
                    if (!tagPlan[i].isEmpty()) {
                        for (int j = 0; j < SWNum ; j++){
                            // A plan counts only when its text begins with "1".
                            if (1==Integer.parseInt(tagPlan[i].get(0).text().substring(0,1))) {
                                // Outlet j's flag sits at character j+18, so outlet 0 is character
                                // 18 and outlet 1 is character 19.
                                if (1 == Integer.parseInt(tagPlan[i].get(0).text().substring(j + 18, j + 19)))
                                    m_elemItm.get(j).SchSta++;
                            }
                        }
                    }
                }
            }
            else if(strURL==m_URL4){
                // Sets APRSta to 1 for each sw element whose text begins with "1" and leaves it 0
                // otherwise, including when the element is missing.
                Elements[] tagAPR=new Elements[SWNum];
                for (int i =0; i <SWNum; i++) m_elemItm.get(i).APRSta=0;
                for (int i =0; i <SWNum; i++){
                    tagAPR[i] = xmlDoc.select("sw" + Integer.toString(i+1));
                    if (!tagAPR[i].isEmpty()) {
                        if (1==Integer.parseInt(tagAPR[i].get(0).text().substring(0,1))) {
                            m_elemItm.get(i).APRSta++;
                        }
                    }
                }
            }
            else if(strURL==m_URL5){
                // Rebuilds both groups from the GP1 and GP2 strings: the per-outlet "1"/"0" flags
                // used by the group buttons, and the member counts used for their wait times.
                Elements[] tagGroup=new Elements[2];
                // Counters restart at zero so each read gives the current group size rather than a
                // running total.
                m_DevAS.m_nGroup1=0;m_DevAS.m_nGroup2=0;
                for (int i =0; i <2; i++){
                    tagGroup[i] = xmlDoc.select("GP" + Integer.toString(i+1));
                    for (int j = 0; j <SWNum ; j++){
                        // Character j is "1" when outlet j is in the group. "11000000" in GP1
                        // marks outlets 0 and 1 and leaves m_nGroup1 at 2.
                        if (1==Integer.parseInt(tagGroup[i].get(0).text().substring(j,j+1))) {
                            if(i==0){
                                m_DevAS.m_bGroupAry1[j]="1";
                                m_DevAS.m_nGroup1++;
                            }
                            else{
                                m_DevAS.m_bGroupAry2[j]="1";
                                m_DevAS.m_nGroup2++;
                            }
                        }else
                        if(i==0) m_DevAS.m_bGroupAry1[j]="0";
                        else m_DevAS.m_bGroupAry2[j]="0";
                    }
                }
            }
            else {
                // Reached for m_URL2 (/?Setting). The two-outlet reply gives the device name and
                // the names sw1O and sw2O, which go both to the rows and to m_strLNameAry for the
                // reset dialog and settings screen.
                if (m_DevTYPE == 1) {
                    Elements tagDevName = xmlDoc.select("plugO");
                    Elements[] tagDevLeds = new Elements[SWNum];
                   for (int i = 1; i <= SWNum; i++)
                        tagDevLeds[i - 1] = xmlDoc.select("sw" + Integer.toString(i) + "O");
                    if (!tagDevName.isEmpty()) {
                        for (int i = 0; i < tagDevName.size(); i++) {
                            m_DevAS.m_strName = tagDevName.get(i).text();
                            for (int j = 0; j < SWNum; j++) {
                                m_elemItm.get(j).Name = tagDevLeds[j].get(i).text();
                                m_DevAS.m_strLNameAry[j]=tagDevLeds[j].get(i).text();
                            }
                        }
                    }
                } else {
                    // The eight-outlet reply also carries the per-outlet delay, the temperature
                    // unit and the fan setting.
                    Elements tagDevName = xmlDoc.select("plugO");
                    Elements tagPodelay = xmlDoc.select("podelay");
                    Elements tagDevTempUnit = xmlDoc.select("tempU");
                    Elements tagFanSW = xmlDoc.select("fanC");
                    Elements[] tagDevLeds = new Elements[SWNum];
                    for (int i = 1; i <= SWNum; i++)
                        tagDevLeds[i - 1] = xmlDoc.select("sw" + Integer.toString(i) + "O");
                    if (!tagDevName.isEmpty()) {
                        for (int i = 0; i < tagDevName.size(); i++) {
                            // m_nDelay is the seconds-per-outlet factor behind every group and
                            // reset lockout.
                            m_DevAS.m_nDelay = Integer.parseInt(tagPodelay.get(i).text());
                            m_DevAS.m_strName = tagDevName.get(i).text();
                            for (int j = 0; j < SWNum; j++) {
                                m_elemItm.get(j).Name = tagDevLeds[j].get(i).text();
                                m_DevAS.m_strLNameAry[j]=tagDevLeds[j].get(i).text();
                            }
                            m_DevAS.m_strRackTempUnit = tagDevTempUnit.get(i).text();
                            // Only the text "1", in any case, counts as fan on.
                            m_DevAS.m_bFanSta = tagFanSW.get(i).text().equalsIgnoreCase("1");
                            // The fan flag is shown on the last row, the eighth outlet.
                            m_elemItm.get(m_elemItm.size()-1).IsFanConnected = m_DevAS.m_bFanSta;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads only the live switch states into SwitchStaNow, leaving SwitchSta untouched for
     * ChangePlugSta to compare.
     */
    private void UpdateSwitch(){
        ReadSwitchStateTask readSwitchStateTask=new ReadSwitchStateTask();
        readSwitchStateTask.execute(m_URL);
    }

    /**
     * Starts a background read of the busy flag and returns at once; callers test m_nPoding before
     * the reply arrives.
     */
    private void CheckPodingCheck(){
        ReadPodingStateTask readPodingStateTask=new ReadPodingStateTask();
        readPodingStateTask.execute(m_URL);
    }

    /**
     * Stores the device's current sw1..swN values in SwitchStaNow. The loop in ChangePlugSta waits
     * for all of them to become 0 or 1.
     */
    private void UpdateSwitchStatus(String strURL){
        try {
            Connection.Response res = Jsoup.connect(strURL)
                    .method(Connection.Method.POST)
                    .timeout(1000)
                    .execute();
            Document xmlDoc = res.parse();
            Elements[] tagDevLeds = new Elements[SWNum];
            for (int i = 1; i <= SWNum; i++) {
                tagDevLeds[i - 1] = xmlDoc.select("sw" + Integer.toString(i));
                // Only the first element with each tag is read, unlike UpdateDevStatus, which
                // walks every temp block.
                m_elemItm.get(i-1).SwitchStaNow=Integer.parseInt(tagDevLeds[i-1].get(0).text());
            }
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("error ");
            // A failed read counts as a change, so ChangePlugSta's wait ends and nothing is sent.
            for (int i = 0; i < SWNum; i++)
                m_elemItm.get(i).SwitchStaNow = 1 - m_elemItm.get(i).SwitchSta;
        }
    }

    /**
     * Repeats UpdateElement every 1000 ms, starting at once, until future is cancelled in onStop.
     */
    private void RunSchedule(){
        final int nNumThreads=3;
        final int nInitDelay=0;
        final int nPeriod_ms=1000;//ms

        // The pool survives onStop, so a restart reuses it instead of creating another.
        if(scheduleTaskExecutor==null)
            scheduleTaskExecutor=Executors.newScheduledThreadPool(nNumThreads);
        future=scheduleTaskExecutor.scheduleAtFixedRate(
            new Runnable(){
                @Override
                public void run() {
					// AsyncTask.execute has to be called on the UI thread, so each tick only posts
					// the read there.
					ElementActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							UpdateElement();
						}
					});
				}
            }, nInitDelay, nPeriod_ms, TimeUnit.MILLISECONDS);
    }
    /**
     * Offers gallery or camera as the source of a new picture for outlet nId. The answer arrives
     * in onActivityResult under RESULT_LOAD_IMAGE or CAMERA.
     */
    private void ShowPictureDialog(final int nId){
        AlertDialog.Builder PictureDialog = new AlertDialog.Builder(this);
        PictureDialog.setTitle("Load Picture!");
        PictureDialog.setNeutralButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        PictureDialog.setPositiveButton("Picture",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        Bundle bundle = new Bundle();
                        bundle.putInt("Pos", nId);
                        i.putExtras(bundle);
                        // Stored statically because onActivityResult gets only the request code
                        // back.
                        SEL_POS=nId;
                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                    }
                });
        PictureDialog.setNegativeButton("Camera",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues value = new ContentValues();
                        value.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
                        // A new MediaStore entry is created first so the camera writes its photo
                        // there. Its Uri is kept in CAMERA_URI for the result.
                        Uri uri= ElementActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,value);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                        CAMERA_URI=uri;
                        Bundle bundle = new Bundle();
                        bundle.putInt("Pos", nId);
                        intent.putExtras(bundle);
                        SEL_POS=nId;
                        startActivityForResult(intent, CAMERA);
                    }
                });
        PictureDialog.show();
    }
    @Override
    public void ChangeDevImage(int nPos) {
        // Row callback: the picture chooser opens for the row's outlet index.
        ShowPictureDialog(nPos);
    }
	/**
	 * Row callback for a single outlet: the command is refused while m_nPoding is set. When
	 * mTChecker asks for it, the live states are read and compared first, so a list that no longer
	 * matches the device is refreshed instead of toggled.
	 */
	@Override
	public void ChangePlugSta(int nPos) {
        // CheckPodingCheck only starts a background read. The test below sees whatever m_nPoding
        // held before that read, which came from an earlier read or from ChangeGroupPlugSta.
        CheckPodingCheck();
        // 0 means no check was made, 1 that the check passed, and 2 that a mismatch was found and
        // no command may be sent.
        int SwitchStatus=0;
        if(m_DevAS.m_nPoding==0){
            if(mTChecker.NeedUpdateBeforeSet()){
                SwitchStatus=1;
                // clear all switch status
                for (int j = 0; j < SWNum; j++) {
                    // 2 is not a real state, so it marks "not read yet" for the wait loop below.
                    m_elemItm.get(j).SwitchStaNow=2;
                }
                // Starts the read that replaces every 2 with 0 or 1. On failure it writes the
                // opposite of SwitchSta, so the comparison below fails and the list is reread.
                UpdateSwitch();
                // wait for new switch status
                for (int j = 0; j < SWNum; j++) {
                // Polls each outlet in turn every 100 ms and returns to the caller only after all
                // outlets hold a read value.
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (m_elemItm.get(j).SwitchStaNow != 0 && m_elemItm.get(j).SwitchStaNow != 1);
                }
                // compare the switch status
                for (int j = 0; j < SWNum; j++) {
                    // One outlet differing is enough to warn, reread everything and cancel the
                    // command.
                    if(m_elemItm.get(j).SwitchSta.intValue()!=m_elemItm.get(j).SwitchStaNow.intValue()) {
                        ShowSwitchAlarmDialog();
                        UpdateElement();
                        SwitchStatus = 2;
                        break;
                    }
                }

                // Start counting
                mTChecker.StartCounting(5);
            }
        // Sent both when no check was needed and when the check passed. The checker is then
        // restarted from the time of this command.
        if(SwitchStatus!=2){
            // Send set switch command
            SetCommand(nPos);
            // Recounting for new setting timestamp
            mTChecker.ReCounting(5);
        }
    }else
        {
        Toast.makeText(getApplicationContext(),"Plug change please wait...!", Toast.LENGTH_SHORT).show();
        }
	}

    /**
     * Marks the device busy at once, so taps right after a group or reset command are refused. The
     * task clears the flag after GroupDelay seconds.
     */
    private void ChangeGroupPlugSta(final int GroupDelay){
        m_DevAS.m_nPoding=1;
        SetGroupDelayTask setGroupDelayTask = new SetGroupDelayTask();
        setGroupDelayTask.execute(GroupDelay);
    }
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both picture sources. The chosen file path is stored on the outlet selected by
        // SEL_POS, then copied to that outlet's picture path and the list redrawn.
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery answers with the picked Uri; the camera writes to CAMERA_URI and may answer with no intent.
        if ((requestCode == RESULT_LOAD_IMAGE || requestCode == CAMERA) && resultCode == RESULT_OK && (data != null || requestCode == CAMERA)) {
            Uri selectedImage = requestCode == CAMERA ? CAMERA_URI : data.getData();
            // The MediaStore DATA column gives the file path on disk, which the copy in
            // DoMultiPost needs as a plain File.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            Integer nId;
            // SEL_POS decides which outlet gets the picture.
            nId=SEL_POS;
            // The row shows the chosen path now; UploadImage then places a copy under the
            // per-device picture path.
            m_elemItm.get(nId).SetPicPath(picturePath);
            UploadImage(nId,picturePath);
            m_elemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the new name to the device through SetOutletNameTask. nOutletId is 0-based and becomes
     * the 1-based switch number in the URL.
     */
    @Override
    public void SetOutletNameToCloud(int nOutletId, String strOutletNewName) {
        SetOutletNameTask setOutletNamTask = new SetOutletNameTask();
        OutletName oN = new OutletName(nOutletId, strOutletNewName);
        setOutletNamTask.execute(oN);
    }

    /**
     * Wraps the outlet index and source file and copies the file in the background through
     * UploadMultiPostTask and DoMultiPost.
     */
    private void UploadImage(int nPlugId, String strFilePathAndName)
    {
        UploadMultiPostTask uploadMultiPostTask = new UploadMultiPostTask();
        ImageUploadParam imageUploadParam =new ImageUploadParam(nPlugId, strFilePathAndName);
        uploadMultiPostTask.execute(imageUploadParam);
    }

    /**
     * Finds the "uploaded_file" entry and copies that file to "<external
     * storage>/<DEV_ID>/<switch>.jpeg", the path the adapter loads. Nothing is sent over the
     * network. Returns 0 when every step succeeds and -1 on the first exception.
     */
    public Integer DoMultiPost(List<NameValuePair> params)
    {
        try {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i).getName().equals("uploaded_file")) {
                    File f1,f2_1,f2;
                    f1 = new File(params.get(i).getValue());

                    // The per-device folder is created when missing. mkdir creates only the last
                    // level, so external storage itself must exist.
                    f2_1 = new File(Environment.getExternalStorageDirectory().toString() + "/"
                            + m_DevId + "/");
                    if (!f2_1.exists())f2_1.mkdir();
                    // The switch number is taken by position: entry 2 is "switch" because
                    // UploadMultiPostTask adds boxID, setMac, switch and uploaded_file in that
                    // order.
                    f2 = new File(Environment.getExternalStorageDirectory().toString() + "/"
                            + m_DevId + "/" + params.get(2).getValue() + ".jpeg");

                    // An existing picture for this outlet is kept as the target and overwritten by
                    // the copy.
                    if (!f2.exists())f2.createNewFile();

                    InputStream in = new FileInputStream(f1);
                    OutputStream out = new FileOutputStream(f2);

                    Utils.CopyStream(in, out);
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Long-press menu for an outlet row; option1 opens the rename dialog for the item at that list
     * position.
     */
    private void ShowPopUpMenu(View v, final int position) {

        PopupMenu popupMenu = new PopupMenu(ElementActivity.this, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_rename,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean bRtn=false;
                switch(item.getItemId())
                {
                    case R.id.option1:
                        // Change the name of outlet
                        ElementItem item1 = (ElementItem)m_listElement.getItemAtPosition(position);
                        ShowRenameDialog(item1,position);
                        break;
                    default:
                        break;
                }
                // Returns false even when option1 was handled.
                return bRtn;
            }
        });

        popupMenu.show();
    }

    /**
     * Lets the user edit one outlet's name. Apply stores it on the row item, sends it to the
     * device and redraws; the device is not read back to confirm it.
     */
    private void ShowRenameDialog(final ElementItem item, final int position) {

        AlertDialog.Builder changeNameDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.change_name_dialog, null);
        EditText OrigOutletName = (EditText) dialogLayout
                .findViewById(R.id.name);
        OrigOutletName.setText(item.GetElemName());

        changeNameDialog.setView(dialogLayout);
        changeNameDialog.setTitle("Outlet Name");
        changeNameDialog.setIcon(android.R.drawable.ic_dialog_info);

        changeNameDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        changeNameDialog.setPositiveButton("Apply",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The field is looked up in the shown dialog, since the layout view is not
                    // kept outside this listener.
                    EditText NewRackName = (EditText) ((AlertDialog) dialog).findViewById(R.id.name);
                    String strNewName=NewRackName.getText().toString();
                    item.SetElemName(strNewName);

                    // The list position doubles as the outlet index, which holds because outlet
                    // rows come before the footers.
                    SetOutletNameToCloud(position, item.GetElemName());

                    m_elemAdapter.notifyDataSetChanged();
                }
            });
        changeNameDialog.show();
    }
    /**
     * Full refresh: shows the wait dialog, runs UpdateDevStatus for each URL given, in order, on
     * the background thread, then shows the header values and redraws on the UI thread.
     */
    private class ReadStateTask extends AsyncTask<String, Void , Integer>
    {
        @Override
        protected void onPreExecute() {
            m_diaWait.TextShowAt(ElementActivity.this);
        }
        @Override
        protected Integer doInBackground(String... strURLs) {
            // Each URL handles its own failures inside UpdateDevStatus, so one unreachable query
            // does not stop the rest.
            for (String strURL : strURLs) {
                UpdateDevStatus(strURL);
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer nVal) {
            try {
                if (nVal != 0)
                    Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
                // The title is replaced by the device name from the last /?Setting read, not
                // DEV_NAME.
                m_TxtTitle.setText(m_DevAS.GetDevASName());

                if (m_DevTYPE != 1) {
                    // The sensor views exist only in the eight-outlet layout, which is why the
                    // two-outlet device skips them.
                    m_TxtTemp.setText(m_DevAS.GetDevASTemp());
                    m_TxtTempUnit.setText(m_DevAS.GetDevASTempUnit());

                    // Voltage gets one decimal, e.g. 229.96 shows "230.0"; current gets three.
                    m_TxtV.setText(String.format("%.1f", m_DevAS.GetDevASVol()));
                    m_TxtC.setText(String.format("%.3f", m_DevAS.GetDevASCur()));

                    m_Humi.setText(String.format("%.1f", m_DevAS.GetDevASHumi()));

                }
                m_elemAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.d("ElementActivity", e.toString());
            }
            // Runs after the try block, so the wait dialog and refresh spinner end even when
            // showing the values failed.
            m_diaWait.Dismiss();
            m_swRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Live switch read for ChangePlugSta's check. Its results go to SwitchStaNow only, so the list
     * itself is not redrawn.
     */
    private class ReadSwitchStateTask extends AsyncTask<String, Void , Integer>
    {
        @Override
        protected void onPreExecute() {
            m_diaWait.TextShowAt(ElementActivity.this);
        }

        @Override
        protected Integer doInBackground(String... strURLs) {
            for (String strURL : strURLs) {
                UpdateSwitchStatus(strURL);
            }
            return 0;
        }
    }

    /**
     * Refreshes m_DevAS.m_nPoding from the status reply. When the reply has no poding element, or
     * the request fails, the exception is caught and the flag keeps its value.
     */
    private class ReadPodingStateTask extends AsyncTask<String, Void , Integer>
    {
        @Override
        protected Integer doInBackground(String... strURLs) {
            for (String strURL : strURLs) {
                try {
                    Connection.Response res = Jsoup.connect(strURL).method(Connection.Method.POST)
                            .timeout(1000)
                            .execute();
                    Document xmlDoc = res.parse();
                    Elements tagPoding = xmlDoc.select("poding");
                    m_DevAS.m_nPoding = Integer.parseInt(tagPoding.get(0).text());
                }catch (Exception e){
                    e.printStackTrace();
                    System.out.println("error ");
                }
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer nVal) {
            if (nVal < 0)
                Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one outlet toggle or one group command per id. It returns the first id, or -1 when a
     * request fails, and redraws the list on success.
     */
    private class SetPowerTask extends AsyncTask<Integer, Void , Integer>
    {
        @Override
        protected Integer doInBackground(Integer... nIDs) {
            for (Integer nID : nIDs) {
                // The starting value only matters when no branch below changes it.
                String strSta= m_DevTYPE ==1?m_strOFF:m_strON;

                if(m_DevTYPE==1){
                    // On the two-outlet device every id up to SWNum takes the toggle path.
                    if (nID<=SWNum)strSta = m_strOFF;
                }else {
                    // Eight-outlet decoding with SWNum 8: 0-7 toggle an outlet, 8 to GP1ON, 9 to
                    // GP1OFF, 10 to GP2ON, 11 and above to GP2OFF.
                    if (nID < SWNum) strSta = m_strOFF;
                    else if (nID == SWNum) strSta = "1";
                    else if (nID == SWNum + 1) strSta = "2";
                    else if (nID == SWNum + 2) strSta = "3";
                    else strSta = "4";
                }
                Log.d("Led","Set to "+strSta);
                try {
                    // These tests compare references. They match here because strSta was set from
                    // string literals, which Java interns.
                    if (strSta=="1") m_URLSW = m_DevIP + m_strGP1ONSW;
                    else if(strSta=="2")m_URLSW = m_DevIP + m_strGP1OFFSW;
                    else if(strSta=="3")m_URLSW = m_DevIP + m_strGP2ONSW;
                    else if(strSta=="4")m_URLSW = m_DevIP + m_strGP2OFFSW;
                    else {
                        String strONOFF=null;
                        // The new state is stored locally before the request goes out; when the
                        // request fails, it stays until the next status read replaces it.
                        if(m_elemItm.get(nID).SwitchSta==1){strONOFF="0";m_elemItm.get(nID).SwitchSta=0;}
                        else {strONOFF="1";m_elemItm.get(nID).SwitchSta=1;}
                        // Outlet index 2 currently off gives m_DevIP + "/?sw3=1".
                        m_URLSW = m_DevIP + m_strSW + Integer.toString(nID+1)+ m_strEq+strONOFF;
                    }
                    // Sent with Jsoup's default GET; the reply is not parsed.
                    Jsoup.connect(m_URLSW).execute();
                    Log.d("m_URLSW",m_URLSW);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Led", "Fail to setting due to: " + e.toString());
                    return -1;
                }
            }
            return nIDs[0];
        }
        @Override
        protected void onPostExecute(Integer nVal) {
            try {
                if (nVal < 0)
                    Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
                if (nVal != -1)
                    m_elemAdapter.notifyDataSetChanged();

            }catch (Exception e){
                Log.d("ElementActivity", e.toString());
            }
        }
    }

    /**
     * Sends one reset request whose outlet mask comes from the dialog's checkboxes. A failure is
     * reported with a toast.
     */
    private class SetResetPlugTask extends AsyncTask<Integer, Void , Integer>
    {
        @Override
        protected Integer doInBackground(Integer... nIDs) {
            for (Integer nID : nIDs) {
                try {

                    // With outlets 1 and 3 ticked on an eight-outlet device the URL ends in
                    // "/?SWRST=10100000".
                    m_URLSW = m_DevIP + m_strResetPlug+GetResetValue();
                    Jsoup.connect(m_URLSW).execute();
                    Log.d("m_URLSW",m_URLSW);

                } catch (Exception e) {
                    e.printStackTrace();

                    Log.d("Led", "Fail to reset plug " + nID + " due to: " + e.toString());
                    return -1;
                }
            }
            return nIDs[0];
        }
        @Override
        protected void onPostExecute(Integer nVal) {
            if (nVal < 0)
                Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends each new outlet name to the device; returns 1 when all requests succeed, -1 on the
     * first failure.
     */
    private class SetOutletNameTask extends AsyncTask<OutletName, Void , Integer>
    {
        @Override
        protected Integer doInBackground(OutletName... outletNames) {
            for (OutletName theOutletName : outletNames) {
                try {
                    // Outlet index 0 renamed to "Lamp" gives m_DevIP + "/?sw1O=(Lamp)". The name
                    // is inserted as typed.
                    m_URLSW = m_DevIP + m_strSW + Integer.toString(theOutletName.GetOutletId() + 1) + m_strNameStart + theOutletName.GetOutletName() + m_strNameEnd;
                    Jsoup.connect(m_URLSW).execute();
                    Log.d("m_URLSW",m_URLSW);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return 1;
        }
        @Override
        protected void onPostExecute(Integer nVal) {
            if (nVal < 0)
                Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Value pair of a 0-based outlet index and its new name, handed to SetOutletNameTask.
     */
    private class OutletName{
        private int nOutletId=0;
        private String strOutletName="UNKNOWN";
        public OutletName(){}
        public OutletName(int nOutletId,String strOutletName){
            this.nOutletId=nOutletId;
            this.strOutletName=strOutletName;
        }
        public int GetOutletId(){
            return this.nOutletId;
        }
        /**
         * Formats the 0-based index as "led" plus the number, e.g. "led2" for index 2.
         */
        public String GetOutletType(){
            return String.format("led%d",nOutletId);
        }
        public String GetOutletName(){
            return this.strOutletName;
        }
    }

    /**
     * Busy lockout: keeps m_nPoding at 1 for the given number of seconds, then clears it so
     * switch, group and reset requests are accepted again.
     */
    private class SetGroupDelayTask extends AsyncTask<Integer, Void , Integer>
    {
        @Override
        protected Integer doInBackground(Integer... GroupDelays) {
            int nGroupCount=GroupDelays[0];
            // Set again here, after any read queued before the command, so none clears it.
            m_DevAS.m_nPoding=1;
            try {
                // A 6-second delay sleeps six times one second; a value of 0 still waits one
                // second.
                if(nGroupCount!=0){
                    for(int j=0;j<nGroupCount;j++) Thread.sleep(1000);
                    }else
                    Thread.sleep(1000);
                // Skipped when the sleep is interrupted, leaving m_nPoding at 1 until a status
                // read sets it.
                m_DevAS.m_nPoding=0;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
            return 1;
        }
    }

    /**
     * Value pair of outlet index and picked file path handed to UploadMultiPostTask.
     */
    private class ImageUploadParam{
        private int m_nSwitchId=0;
        private String m_strNewImageFile=null;

        ImageUploadParam(int nSwitchId,String strNewImageFile){
            m_nSwitchId=nSwitchId;
            m_strNewImageFile=strNewImageFile;
        }
        public String GetSwitchId(){
            // Decimal text of the index, which DoMultiPost uses as the picture's file name.
            return String.format("%d",m_nSwitchId);
        }
        public String GetFileName(){
            return m_strNewImageFile;
        }
    }
    private class UploadMultiPostTask extends AsyncTask<ImageUploadParam, Void , Integer>
    {
        @Override
        protected Integer doInBackground(ImageUploadParam... imageUploadParams) {
            // The order of these entries matters: DoMultiPost reads the switch number from
            // position 2.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("boxID",m_BoxName));
            params.add(new BasicNameValuePair("setMac",m_DevId));

            params.add(new BasicNameValuePair("switch", imageUploadParams[0].GetSwitchId() ));

            params.add(new BasicNameValuePair("uploaded_file", imageUploadParams[0].GetFileName()));

            // Only the first parameter object is used.
            return DoMultiPost(params);
        }

        @Override
        protected void onPostExecute(Integer nRst) {
                // The cache is cleared and the list redrawn whether the copy returned 0 or -1.
                Log.d("UploadImageTask", "Return code: " + Integer.toString(nRst));
                // the copy replaces the picture at the same path: decode it anew
                m_elemAdapter.ClearLoadedImage();
                m_elemAdapter.notifyDataSetChanged();
        }
    }
}
