/*
 * Shows the racks found on the phone's WiFi subnet in a two-group expandable list, and lets the
 * user open, rename, re-password, reset or reflash them. On start, ScanIP either loads the
 * addresses saved in SaveScanIP.txt or, when that list is empty or a rescan is forced, probes
 * hosts .2 to .253 with ScanIPTask, which adds each answering address to m_ScanIP and to the file.
 * UpdateRankList then queues one ParseWebPageTask per address on the serial executor, and
 * RunSchedule repeats it every second; m_bUpdate stops a new round from starting until the last
 * read of the previous round ends. Name and password changes find a rack's address through the MAC
 * recorded in m_MAC. The upgrade path chains a QR scan, a cloud version lookup, an SFTP download,
 * a reboot request and a TFTP upload through AsyncTasks.
 */
package com.seldevex.george.siplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RankActivity extends Activity implements ChangeNameInterface
{
	/**
	 * Stays null if the layout has no R.id.listRank; in that case no adapter or listeners are
	 * attached.
	 */
	ExpandableListView							expListView		= null;
	RankItemAdapter								listAdapter;
	SwipeRefreshLayout							m_swRefreshLayout;

	/**
	 * Group titles in display order: index 0 is "Normal" and index 1 is "Alarm", both added in
	 * onCreate. The click and menu handlers map a group position to a title through this list.
	 */
	List<String>								listDataHeader	= new ArrayList<String>();
	/**
	 * Maps each group title to its rows. RankItemAdapter is built on this same map, so changing
	 * these lists and calling notifyDataSetChanged is how the shown rows change.
	 */
	HashMap<String, ArrayList<RankItem>>		listDataChild	= new HashMap<String, ArrayList<RankItem>>();
	
	/**
	 * The row lists for one refresh round. The first ParseWebPageTask of a round clears them, and
	 * each task appends its rows on the UI thread.
	 */
	private ArrayList<RankItem>					m_aRankItm		= new ArrayList<RankItem>();
	private ArrayList<RankItem>					m_nRankItm		= new ArrayList<RankItem>();

	/**
	 * True while a refresh round is in flight, so the one-second timer cannot start an overlapping
	 * round. It is cleared by the last read of a round, by onStart, by a swipe refresh, and when
	 * ScanIPTask reaches host .253.
	 */
	private boolean								m_bUpdate		= false;
	/**
	 * True from the start of ScanIPTask until its onPostExecute. While it is set, ParseWebPageTask
	 * leaves the scan's wait dialog open.
	 */
	private boolean								m_bScanning		= false;
	/**
	 * UpdateRankStaus sets this to false on any failed request. ParseWebPageTask then stops the
	 * timer and sets it back to true.
	 */
	private boolean								m_bConnectAlive = true;
	/**
	 * Once true, the rescan prompt is not shown again; no shown code sets it back to false.
	 */
	private boolean								m_IPAlive 		= false;
	private TextView							m_txtTitle		= null;
	private String								m_BoxName		= null;

	/**
	 * The executor is created once and reused across onStart calls. future holds the one repeating
	 * refresh job, which RunSchedule replaces and onStop cancels.
	 */
	private ScheduledExecutorService			scheduleTaskExecutor = null;
	private ScheduledFuture<?>					future = null;
	
	/**
	 * A single wait/progress dialog is shared by the scan, the refresh and the upgrade.
	 * ShowUpgradeOpt replaces it with a new instance.
	 */
	private WaitDialog							m_diaWait;
	
	private String								strRackNewName;
	private String								strRackNewPassword;
	
	/**
	 * Static, and replaced on every onCreate; AlarmStaCheck registers the scanned addresses with
	 * it.
	 */
	private static AlarmChecker 				mTChecker;
	
    /**
     * Reader buffer size for /proc/net/arp in ScanHardwareAddress.
     */
    private static final int BUF = 8192;
    
    /**
     * One TFTP client shared by every upload; UploadFile opens it and always closes it.
     */
    private static TFTPClient tftp = new TFTPClient();

    private final  String m_strAPI = "/?Status";
    private final  String m_strAPI2 = "/?Setting";
    private final  String m_strAPI5 = "/?key";
    private final  String m_strAPI3 = "/?plugO=(";
    private final  String m_strAPI4 = ")";
    private final  String m_strAPI6 = "/?wPW=(";
	/**
	 * Scratch values that each loop or task overwrites; only the last value built stays in them.
	 */
	private  String m_IP = null, m_URL = null, m_URL2 = null, m_URL3 = null, m_URL4 = null, m_URL5 = null;
			
	/**
	 * ScanHardwareAddress replaces this with the ARP entry that matches the scanned MAC, or with
	 * null when none matches; RebootPlugNow receives it as the rack address.
	 */
	private  String u_strIP = "http://192.168.0.251/";
	/**
	 * Set to 1 when a QR scan starts for a firmware upgrade (ScanQRcode) and to 0 when it starts
	 * for a default-password reset; onActivityResult and ShowQRCodeAlarmDialog branch on it.
	 */
	private  int SCANMAC = 0;
	private  String u_strMacUnit2 = "00:00:00:00:00:00";
	
	/**
	 * Mirrors the last "type" tag that was read: 1 for SiP-F2, 0 for any other type.
	 */
	private  int u_TYPE = 0; 
    /**
     * Base64 credential from GetEncryAccount; it is sent with both the cloud version read and the
     * success report.
     */
    private  String UserNamePassword = null;
	private  String m_strTypeUnit = null;
	private  float u_floatCloudVer = 0;
	private  String u_strCloudVer1 = null;
	/**
	 * The scanned MAC as 12 bare hex digits; m_strMacUnit2 holds the same value in colon form.
	 * Both go into the cloud credential.
	 */
	private  String m_strMacUnit1 = null;
	private  String m_strMacUnit2 = null;
	private  String m_CloudVer = null;
	private  String m_strCloudVer = null;
	/**
	 * Labels for the type picker. Indices 0 to 4 match the picker's range, and the chosen label is
	 * sent to the cloud and names the remote firmware folder.
	 */
	protected static final String[] DTPYE = {"SiP-F2","SiP-U2","SiP-U3","SiP-V1","SiP-V2"};
	
	private final  String mCloudRead  = "https://cloud.example/updateSiP/api_readVersion.php";
	private final  String mCloudWrite = "https://cloud.example/updateSiP/api_setVersion.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);

		// Rebuilt on each onCreate; because the field is static, the newest activity's checker
		// replaces any older one.
		mTChecker = new AlarmChecker(this);
		
		expListView = (ExpandableListView) findViewById(R.id.listRank);
		if (expListView != null)
		{
			// The order matters: group 0 is "Normal" and group 1 is "Alarm", and the code below
			// indexes the groups by these positions.
			listDataHeader.add("Normal");
			listDataHeader.add("Alarm");
			listAdapter = new RankItemAdapter(this, listDataHeader, listDataChild);
			// The adapter reports rack rename requests back through ChangeNameInterface to
			// ChangeRackName.
			listAdapter.setCallback(this);

			expListView.setAdapter(listAdapter);
			expListView.setOnChildClickListener(OnChildItemClickEvent);
			expListView.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itmIndex)
				{
					boolean rtn = false;

					// The packed position encodes whether a group or a child row was pressed, and
					// which one. Only child rows open the menu and consume the press; a long press
					// on a group returns false so the default handling runs.
					int type = ExpandableListView.getPackedPositionType(itmIndex);
					if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
					{
						ShowPopUpMenu(view, ExpandableListView.getPackedPositionGroup(itmIndex), ExpandableListView.getPackedPositionChild(itmIndex));
						rtn = true;
					}
					else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
					{
						rtn = false;
					}
					return rtn;
				}
			});
		}

		// Created enabled so that ScanIP can show it straight away if onStart triggers a full
		// scan.
		m_diaWait = new WaitDialog();
		m_diaWait.SetEnable();

		m_swRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
		SwipeSetting();
	}
	
	private void SwipeSetting()
	{
		// Pulling down the list calls onSwipeToRefresh, which reloads the addresses and restarts
		// the timer.
		m_swRefreshLayout.setOnRefreshListener(onSwipeToRefresh);
		m_swRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

    //for scrolling to refresh
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = dm.heightPixels;
		// The spinner is pulled from 200 px above the top down to one eighth of the screen height;
		// on a 1920 px tall screen it stops at 240 px.
		m_swRefreshLayout.setProgressViewOffset(false, -200, height/8);

		//resolve the conflict between the swipe layout and the list:
		//refresh is only enabled when the first visible item is index 0.
		expListView.setOnScrollListener(NoRefreshOnListScrollEvent);
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
		// Clearing the flag first means that a round left unfinished by an earlier onStop cannot
		// block the first refresh.
		m_bUpdate = false;
		// With a saved address list, ScanIP fills m_ScanIP synchronously, so the UpdateRankList
		// call below reads from it. When a full scan starts instead, m_ScanIP is still empty; the
		// round then starts nothing, and ScanIPTask's completion clears m_bUpdate and refreshes.
		ScanIP(0);
		UpdateRankList();
		RunSchedule();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
		Log.d("Rank.Timer", "Destroy");
		// shutdownNow stops the pool and interrupts a refresh job that is running.
		if(scheduleTaskExecutor != null)
			scheduleTaskExecutor.shutdownNow();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // Only the repeating job is cancelled; the executor stays alive so that RunSchedule can
        // reuse it after the next onStart.
        if (future != null)
		{
			Log.d("Rank.Timer", "Stop");
        	future.cancel(true);
		}
    }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean bReturn = false;

    // Back goes to LoginActivity with CLEAR_TOP instead of simply finishing this activity;
    // returning true keeps the default back handling from also running.
    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
      Intent intent = new Intent(RankActivity.this, LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      bReturn =  true; 
    }
    else
    {
      bReturn =  super.onKeyDown(keyCode, event);
    }

    return bReturn;
  }

	private void WritePassword(String StrMAC,String strNewPassword4)
	{
		// Each rack's accepted password is kept in its own file, SiPLAN_PW/<MAC>_PW.txt under the
		// app files directory. The file is overwritten on each write, with a trailing newline
		// added.
		try
		{
			File PW_DIR = new File(getFilesDir().toString()+"/SiPLAN_PW/");
			if(!PW_DIR.exists())
			{
				PW_DIR.mkdir();
			}
			File file= new File(getFilesDir().toString()+"/SiPLAN_PW/"+ StrMAC + "_PW.txt");
			if(!file.exists()){
				file.createNewFile();
			}

			FileWriter output = new FileWriter(file);
			BufferedWriter bufOutput = new BufferedWriter(output);
			bufOutput.write(strNewPassword4);
			bufOutput.newLine();
			bufOutput.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String ReadPassword(String StrMAC)
	{
		// The lines are joined with no separator, so a file holding "abc" plus a newline reads
		// back as "abc". A missing file gives the literal text "null", and a read error gives
		// whatever was read before it.
		String tmpStr = "";
		try
		{
			File PW_file= new File(getFilesDir().toString()+"/SiPLAN_PW/"+ StrMAC + "_PW.txt");
			if(PW_file.exists()){
				FileReader input = new FileReader(PW_file);
				BufferedReader bufInput = new BufferedReader(input);
				for (String strLine = bufInput.readLine(); strLine != null; strLine = bufInput.readLine()) {
					tmpStr+=strLine;
				}
				bufInput.close();
			}
			else
			{
				tmpStr = "null";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpStr;
	}

	private void ShowErrorPasswordAlarmDialog(final RankItem itemValue)
	{
		AlertDialog.Builder ErrorPasswordDialog = new AlertDialog.Builder(this);  
		ErrorPasswordDialog.setTitle("Password Incorrect!");   
		
		//click cancel button "do nothing"  
		ErrorPasswordDialog.setNegativeButton("Cancel", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click retry button : ask for the password again
		ErrorPasswordDialog.setPositiveButton("Retry", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				// Retry reopens the password prompt for the same rack row.
				ShowCheckPasswordDialog(itemValue);
			}
		});
		ErrorPasswordDialog.show();  
	}

	private void ShowCheckPasswordDialog(final RankItem itemValue)
	{
		AlertDialog.Builder checkPasswordDialog = new AlertDialog.Builder(this);  
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.check_password_dialog, null);
		EditText NewPassword4 = (EditText) dialogLayout.findViewById(R.id.password4);
		NewPassword4.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		checkPasswordDialog.setView(dialogLayout);
		checkPasswordDialog.setTitle("Please Enter Password");   
		checkPasswordDialog.setIcon(android.R.drawable.ic_dialog_info);   

		//click cancel button "do nthing"  
		checkPasswordDialog.setNegativeButton("Cancel", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		//click apply button : check the password and open the rack
		checkPasswordDialog.setPositiveButton("Apply", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				
				EditText NewPassword4 = (EditText) ((AlertDialog)dialog).findViewById(R.id.password4);
				String strNewPassword4 = NewPassword4.getText().toString();
				
				// The typed password is checked against the password the rack reported in its key
				// page.
				if ( itemValue.GetRackPassword().toString().equals(strNewPassword4.toString()) )
				{
					listAdapter.m_PW = 0;
					// Stores the matched password so that later taps on this rack, checked in
					// OnChildItemClickEvent, open it without asking.
					WritePassword(itemValue.GetMac(),strNewPassword4);
					Intent intent = new Intent(RankActivity.this, ElementActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("BOX_ID", m_BoxName);
					bundle.putString("DEV_ID", itemValue.GetMac());
					bundle.putString("DEV_NAME", itemValue.GetRankName());
					bundle.putString("DEV_IP", itemValue.GetIP());
					bundle.putInt("DEV_TYPE", itemValue.GetTYPE());
					intent.putExtras(bundle);
					startActivity(intent);
					Log.e("Password", "Correct Password");
				}
				else
				{
					Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					// Vibrate pattern: wait 10 ms, buzz 100 ms, pause 10 ms, buzz 100 ms; -1 means
					// the pattern plays once.
					myVibrator.vibrate( new long[]{10,100,10,100}, -1);	//Vibration
					ShowErrorPasswordAlarmDialog(itemValue);	//ShowAlarmDialog
					Log.e("Password", "Error Password");
				}
			}
		});
		checkPasswordDialog.show();  
	}
	
  //get local ip address, only use ipv4
    public String getLocalIpAddress() {
        // Walks every interface and address and keeps the last non-loopback IPv4 address it finds.
        // It returns an empty string when there is none or when listing the interfaces fails,
        // never null.
        String ipAddress = "";
        try {
        	Enumeration<NetworkInterface> netfaces = NetworkInterface.getNetworkInterfaces();
        	while(netfaces.hasMoreElements()) {
        		NetworkInterface nif = netfaces.nextElement(); 
        	    Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
           	    while(inetAddresses.hasMoreElements()) {
           	    	InetAddress ip = inetAddresses.nextElement();
           	    	if(!ip.isLoopbackAddress() && isIPv4Address(ip.getHostAddress())) {
        	    		ipAddress = ip.getHostAddress();
           	        }    	 
        	     }
            }
        }
        catch (SocketException e)
        {
        e.printStackTrace();
        }
        return ipAddress;
    }

    //check string is an ipv4 address
    private static final Pattern IPV4_PATTERN = Pattern.compile(
    "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"
    + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Each of the four octets must be 0 to 255 with no leading zeros, so an octet of 256 or 07
     * makes the whole string fail.
     */
    public boolean isIPv4Address(final String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

  //check WiFi is connected
    public boolean isWifiConnected()
    {
    	// WiFi counts as connected only when its detailed state name is exactly CONNECTED and the
    	// network is also reported available.
    	final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo mWiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(mWiFiNetworkInfo.getDetailedState().toString().equals("CONNECTED"))
    	{
    		return mWiFiNetworkInfo.isAvailable();
    	}
        return false;
    }

  private void ShowWiFiAlarmDialog()
  {
    AlertDialog.Builder WiFiDialog = new AlertDialog.Builder(this);
    WiFiDialog.setTitle("Please turn on WiFi !!");

    // Retry only closes the dialog; the user has to refresh again after turning WiFi on.
    WiFiDialog.setNegativeButton("Retry", new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) { }
    });

    WiFiDialog.show();
  }

  /**
   * ScanType 0 reuses the saved address file, and 1 deletes the file and forces a full subnet
   * scan. Returns 0 when WiFi is off and 1 otherwise, even after an exception, which is only
   * printed.
   */
  public int ScanIP(Integer ScanType)
  {
	try {
      //Scan type=0 use save ip; =1 force new scan 
	  m_ScanIP.clear();
      //if WiFi is disconnected, vibrate and show alarm dialog;
      if ( !isWifiConnected() )
      {
        Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        myVibrator.vibrate( new long[]{10,100,10,100}, -1); //Vibration
        ShowWiFiAlarmDialog();
        return 0;
      }

			File file = new File(Environment.getExternalStorageDirectory().toString()+"/SaveScanIP.txt");
			
	  		//if ScanType = fource Update, delet file;
	  		if (ScanType == 1)
	  			file.delete();
	  		
				if(!file.exists())
				{
					file.createNewFile();
				}
				
				FileReader input = new FileReader(file);
				BufferedReader bufInput = new BufferedReader(input);
				// Creating the file first lets the reader open it even on the first run, which
				// then yields no lines and leads to a full scan.
				String tmpStr = ""; 
				while ((tmpStr = bufInput.readLine()) != null) {
					m_ScanIP.add(tmpStr);
				}				
				bufInput.close();

			// get the substring of ip address during scaning
			String LocalIP = getLocalIpAddress();
			// The returned value is never null. With an empty address, split gives one element, so
			// reading tmps[1] throws and the outer catch ends the call before any scan starts.
			if (LocalIP != null)
			{
				String[] tmps = LocalIP.split("\\.", 0);
				LocalIPSubnet = tmps[0].toString()+"."+tmps[1].toString()+"."+tmps[2].toString();
			}

			// scan the whole subnet on force update or when no saved ip exists
			if (ScanType == 1 || m_ScanIP.isEmpty() == true)
			{
				m_diaWait.SetEnable();
				m_diaWait.TextShowAt2(RankActivity.this);
				ArrayList<String> address = new ArrayList<String>();
				// Builds the 252 candidate addresses from .2 to .253 on the phone's first three
				// octets.
				for(int kk = 2; kk <= 253; kk++) {
               	String Subnet = String.format("%d",kk);	
               	String server = "http://"+LocalIPSubnet+"."+Subnet;
               	address.add(server);
				}
				String[] stockArr = new String[address.size()];
               	String[] stockArr1 = address.toArray(stockArr);		
				ScanIPTask task = new ScanIPTask();
				try {
					m_bScanning = true;
					// The serial executor runs this scan and the ParseWebPageTask reads one after
					// another, so no refresh read overlaps the probe loop.
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, stockArr1);
				} catch (Exception e) {
					Log.d("ScanIP", e.toString());
				}
			}
			else
				AlarmStaCheck();
		} catch (Exception e) {
			e.printStackTrace();
		}

    return 1;
  }
  
  private void UpdateRankList()
  {
	// Skips the call while an earlier round is running. With an empty m_ScanIP no task starts, so
	// the flag stays set until onStart, a swipe refresh or a finished scan clears it.
	if(m_bUpdate == false)
	{
		m_bUpdate = true;
		for(int kk = 0;kk < m_ScanIP.size();kk++)
		{
			m_IP = m_ScanIP.get(kk);
			// Each rack gets three reads in one task: the status page, the setting page and the
			// key page, all parsed by UpdateRankStaus into the same row.
			m_URL = m_ScanIP.get(kk)+m_strAPI;
			m_URL2 = m_ScanIP.get(kk)+m_strAPI2;
			m_URL3 = m_ScanIP.get(kk)+m_strAPI5;
			ParseWebPageTask task = new ParseWebPageTask();
			// the reads run in turn: the first of a round replaces the shown rows, the last ends it
			task.m_bFirst = kk == 0;
			task.m_bLast = kk == m_ScanIP.size() - 1;

			try {
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, m_URL,m_URL2,m_URL3);
				Log.d("Rank.UpdateBoxList", "updated"); 
			} catch (Exception e) {
				Log.d("Rank.UpdateBoxList", e.toString());
			}		
		}		
	}
  }
  
  HashMap<String, String> m_MAC = new HashMap<String, String>();

  // the MAC of each address that has answered, kept by address so a reordered m_ScanIP keeps it
  private void SetMAC(String strURL, String strMac)
  {
	m_MAC.put("http://"+strURL.split("/",0)[2], strMac);
  }

  /**
   * Posts to one page with a 1 s timeout and copies the tags it finds into pItem, which the task
   * shares across all three pages. A page without a given tag leaves the value set by an earlier
   * page, for example m_TYPE. The row goes into nRead or aRead only where a MAC tag is present.
   */
  private void UpdateRankStaus(String strURL,RankItem pItem,ArrayList<RankItem> nRead,ArrayList<RankItem> aRead)
  {
  	try {

    		Connection.Response res = Jsoup.connect(strURL)
			.method(Connection.Method.POST)
			.timeout(1000)
			.execute();
    		
			Document xmlDoc = res.parse();
			
			  Log.d("Rank.Jsoup", "Jsoup parse OK");

  			Elements tagDevtypeValues = xmlDoc.select("type");
  			for (int i = 0; i < tagDevtypeValues.size(); i++) {
  				// Any "type" other than SiP-F2 sets type 0. Because this check runs on every
  				// status read, each refresh round also sends an F2 rack the phone's clock.
  				if(tagDevtypeValues.get(i).text().equals("SiP-F2"))
  				{
  					pItem.m_TYPE = 1;
  					u_TYPE = 1;
					SyncTime("http://" + strURL.split("/", 0)[2]);					
  				}
  				else
  				{
  					pItem.m_TYPE = 0;
  					u_TYPE = 0;
  				}
  			}
			
  			if(pItem.m_TYPE == 1) //SiP-F2
  			{
  				Elements tagSW1 = xmlDoc.select("sw1");
  				Elements tagSW2 = xmlDoc.select("sw2");
				for (int i = 0; i < tagSW1.size(); i++) {
					int kk = 0;
					// Counts the outlets whose state is 1; with sw1=1 and sw2=0 the on-count is 1.
					if (Integer.parseInt(tagSW1.get(i).text()) == 1) {
						kk++;
					}
					if (Integer.parseInt(tagSW2.get(i).text()) == 1) {
						kk++;
					}
					pItem.m_nNumOnSta = kk;
				}
				Elements tagMac = xmlDoc.select("MAC");
				Elements tagver = xmlDoc.select("ver");
				if (!tagMac.isEmpty()) {

					Elements tagName = xmlDoc.select("plugO");

					for (int i = 0; i < tagMac.size(); i++) {
						pItem.m_strMac = tagMac.get(i).text();
						SetMAC(strURL, tagMac.get(i).text());

						// put in rank name for non-reponsing or failed to init
						// rack
						if (!tagName.isEmpty()) {
							pItem.m_strName = tagName.get(i).text();
						} else {
							pItem.m_strName = "N/A";
						}

						// F2 rows always go to nRead with an alarm state of 0.
						pItem.m_nAlarmSta = 0;

						nRead.add(pItem);
					}
  					pItem.m_strIP = "http://"+strURL.split("/",0)[2];
  					// Throws if a MAC tag is present without a ver tag; the catch then marks the
  					// connection as lost.
  					pItem.version = tagver.get(0).text();
				}
			} 
  			else //SiP-U2 SiP-U3 SiP-V1 SiP-V2
  			{
				Elements tagTempValue = xmlDoc.select("temp");
				if (!tagTempValue.isEmpty()) {
					Elements tagCur = xmlDoc.select("curr");
					Elements tagHumi = xmlDoc.select("humi");
					Elements tagAlarm = xmlDoc.select("alarm");
					Elements tagSW1 = xmlDoc.select("sw1");
					Elements tagSW2 = xmlDoc.select("sw2");
					Elements tagSW3 = xmlDoc.select("sw3");
					Elements tagSW4 = xmlDoc.select("sw4");
					Elements tagSW5 = xmlDoc.select("sw5");
					Elements tagSW6 = xmlDoc.select("sw6");
					Elements tagSW7 = xmlDoc.select("sw7");
					Elements tagSW8 = xmlDoc.select("sw8");
					for (int i = 0; i < tagTempValue.size(); i++) {
						pItem.m_fRackTemp = Float.parseFloat(tagTempValue.get(i)
								.text());
						// The current is divided by 1000, so a reading of "2500" becomes 2.5.
						pItem.m_fCurrent = Float.parseFloat(tagCur.get(i).text()) / 1000;
						pItem.m_fHumi = Float.parseFloat(tagHumi.get(i).text());

						pItem.m_nAlarmSta = (Integer.parseInt(tagAlarm.get(i)
								.text()));
						int kk = 0;
						// Eight outlet states are counted the same way; for example, sw1, sw4 and
						// sw8 at 1 with the rest at 0 gives 3.
						if (Integer.parseInt(tagSW1.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW2.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW3.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW4.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW5.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW6.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW7.get(i).text()) == 1) {
							kk++;
						}
						if (Integer.parseInt(tagSW8.get(i).text()) == 1) {
							kk++;
						}
						pItem.m_nNumOnSta = kk;

						pItem.PrintOutToLog();
					}
				}

					Elements tagMac = xmlDoc.select("MAC");
					Elements tagver = xmlDoc.select("ver");
					if (!tagMac.isEmpty()) {
					Elements tagTempUnit = xmlDoc.select("tempU");
					Elements tagName = xmlDoc.select("plugO");

					for (int i = 0; i < tagMac.size(); i++) {
						pItem.m_strMac = tagMac.get(i).text();
						SetMAC(strURL, tagMac.get(i).text());

						// put in rank name for non-reponsing or failed to init
						// rack
						if (!tagName.isEmpty()) {
							pItem.m_strName = tagName.get(i).text();
						} else {
							pItem.m_strName = "N/A";
						}

						// Indexed like the MAC tags, so a page that has MAC tags without matching
						// tempU tags throws and the row is not added.
						pItem.m_strTempUnit = tagTempUnit.get(i).text();
						pItem.PrintOutToLog();

						// The alarm state parsed from the status page selects the list: 0 goes to
						// nRead, anything else to aRead.
						if (pItem.m_nAlarmSta == 0)
							nRead.add(pItem);
						else
							aRead.add(pItem);
					}
					pItem.m_strIP = "http://"+strURL.split("/",0)[2];
					pItem.version = tagver.get(0).text();
				}
  			}

			Elements tagKey = xmlDoc.select("key");
			if (!tagKey.isEmpty()) {
				// When several key tags are present, the last one becomes the row's password.
				for (int i = 0; i < tagKey.size(); i++) {
					if (!tagKey.isEmpty()) {
						pItem.m_strPassword = tagKey.get(i).text();
					} else {
						pItem.m_strPassword = "N/A";
					}
				}
			}
  	} catch (Exception e) {    		
  			Log.d("Rank.UpdateRankStaus", e.toString());
			System.out.println("Rank.UpdateRankStaus fail "+e.toString());
  			e.printStackTrace();
  			// Any timeout, parse error or missing tag ends up here; rows not yet added for this
  			// page stay out of the lists.
  			m_bConnectAlive = false;
  	}   
  }
  
  // schedule task
  private void RunSchedule()
  {
    // Starts at once and repeats every 1000 ms. Cancelling the old future first keeps a single
    // repeating job even when this is called from onStart, the scan and a swipe.
    int nNumThreads = 3;
    int nInitDelay = 0;
    int nPeriod = 1*1000;
    
    if(scheduleTaskExecutor == null)
      scheduleTaskExecutor = Executors.newScheduledThreadPool(nNumThreads);
    if(future != null)
      future.cancel(true);
    
    future = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run()
      {
        // The pool thread only hands the work to the UI thread, because UpdateRankList creates and
        // starts AsyncTasks and touches the lists the adapter shows.
        runOnUiThread(new Runnable() {
          public void run()
          {
            UpdateRankList();
          }
        });				
      }
    }, nInitDelay, nPeriod, TimeUnit.MILLISECONDS);
  }	

	OnRefreshListener onSwipeToRefresh = new OnRefreshListener()
	{
		@Override
		public void onRefresh()
		{			
			// The Handler is built on the UI thread that delivers onRefresh, so the reload runs
			// there 500 ms later. Clearing m_bUpdate lets the restarted timer begin a round on its
			// first tick.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					ScanIP(0);				
					m_bUpdate = false;
					RunSchedule();
				}
			}, 500);
		}
	};
	
	OnScrollListener NoRefreshOnListScrollEvent = new OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCnt, int totalItemCnt)
		{
			// Swipe refresh is enabled only while the first list row is at the top; otherwise
			// pulling down scrolls the list.
			if(firstVisibleItem == 0)
				m_swRefreshLayout.setEnabled(true);
			else
				m_swRefreshLayout.setEnabled(false);
		}
	};

	//open the rack directly for V1.0 or a stored matching password, otherwise ask for the password
	public ExpandableListView.OnChildClickListener OnChildItemClickEvent = new ExpandableListView.OnChildClickListener()
	{
		// Version V1.0 racks open without a password check. Other racks open when the stored
		// password for their MAC equals the one they report; otherwise the password prompt is
		// shown. Returns false so the list's default child handling still runs.
		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
		{
			try
			{
				RankItem itemValue = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
				if (itemValue.GetVersion().toString().equals("V1.0"))
				{
					Intent intent = new Intent(RankActivity.this, ElementActivity.class);
					intent.putExtra("BOX_ID", m_BoxName);
					intent.putExtra("DEV_ID", itemValue.GetMac());
					intent.putExtra("DEV_NAME", itemValue.GetRankName());
					intent.putExtra("DEV_IP", itemValue.GetIP());
					intent.putExtra("DEV_TYPE", itemValue.GetTYPE());
					startActivity(intent);
				}
				else if (ReadPassword(itemValue.GetMac()).equals(itemValue.GetPassword()))
				{
					listAdapter.m_PW = 0;
					Intent intent = new Intent(RankActivity.this, ElementActivity.class);
					intent.putExtra("BOX_ID", m_BoxName);
					intent.putExtra("DEV_ID", itemValue.GetMac());
					intent.putExtra("DEV_NAME", itemValue.GetRankName());
					intent.putExtra("DEV_IP", itemValue.GetIP());
					intent.putExtra("DEV_TYPE", itemValue.GetTYPE());
					startActivity(intent);
				}
				else
				{
					ShowCheckPasswordDialog(itemValue);
				}
			}
			catch (Exception e)
			{
				// Covers a stale group or child index and a row with no version or MAC yet.
				Log.d("Rank.ChildItem", e.toString());
			}
			return false;
		}
	};
    
	@Override
	public void ChangeRackName(String strRackMac, String strRackNewName) {
		
		// The name is also kept in a field, but SetRackNameTask receives it through its RackName
		// argument.
		this.strRackNewName = strRackNewName;
		
		SetRackNameTask task = new SetRackNameTask();
		task.execute(new RackName(strRackMac,strRackNewName));
	}
	
	public void ChangePassword(String strRackMac, String strRackNewPassword) {
		
		this.strRackNewPassword = strRackNewPassword;
		
		SetPasswordTask task = new SetPasswordTask();
		task.execute(new RackPassword(strRackMac,strRackNewPassword));
	}
	
	//==================

	private void ShowPopUpMenu(View view, final int nGroupPos, final int nChildPos)
	{
		// nGroupPos and nChildPos are read again when a menu item is picked, so they select from
		// whatever rows the list holds by then.
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.getMenuInflater().inflate(R.menu.menu_rename2, popupMenu.getMenu());
		
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				boolean bRtn = false;
				switch (item.getItemId())
				{
				case R.id.option1:
					ShowRenameDialog(listDataChild.get(listDataHeader.get(nGroupPos)).get(nChildPos));
					break;
				case R.id.option2:
					ShowPasswordDialog(listDataChild.get(listDataHeader.get(nGroupPos)).get(nChildPos));
					break;
				case R.id.option3:
					ShowDefaultPasswordDialog();
					break;
				default:
					break;
				}
				return bRtn;
			}
		});
		
		popupMenu.show();
	}

	//==================Change_Name_Dialog================//
	private void ShowRenameDialog(final RankItem item)
	{
		// Prefills the dialog with the row's current name.
		AlertDialog.Builder changeNameDialog = new AlertDialog.Builder(this);
          LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          View dialogLayout = inflater.inflate(R.layout.change_name_dialog, null);
          EditText OrigOutletName = (EditText) dialogLayout.findViewById(R.id.name);
          OrigOutletName.setText(item.GetRankName());
		changeNameDialog.setView(dialogLayout);
		changeNameDialog.setTitle("Rack Name");
		changeNameDialog.setIcon(android.R.drawable.ic_dialog_info);

		//click cancel button "do nthing"
		changeNameDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click ok button : apply new name
		changeNameDialog.setPositiveButton("Apply", new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
			
			EditText NewRackName = (EditText) ((AlertDialog)dialog).findViewById(R.id.name);
			String strNewName = NewRackName.getText().toString();
			String strMac = item.GetMac();
			
			// The row shows the new name at once, before the request reaches the rack; the next
			// refresh replaces it with the name the rack reports.
			item.SetRankName(strNewName);			
			ChangeRackName(strMac, strNewName);
			
			listAdapter.notifyDataSetChanged();
			}
		});
		changeNameDialog.show();
	}
	
	//==================Change_Password_Dialog================//
	private void ShowOldPasswordAlarmDialog(final RankItem item)
	{
		AlertDialog.Builder OldPasswordDialog = new AlertDialog.Builder(this);  
		OldPasswordDialog.setTitle("Incorrect Old Password!");   
		
		//click cancel button "do nothing"  
		OldPasswordDialog.setNegativeButton("Cancel", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) { }  
		});
		OldPasswordDialog.setPositiveButton("Retry", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				ShowPasswordDialog(item);
        		}
		});
		OldPasswordDialog.show();  
	}

	private void ShowNewPasswordAlarmDialog(final RankItem item)
	{
		AlertDialog.Builder NewPasswordDialog = new AlertDialog.Builder(this);  
		NewPasswordDialog.setTitle("Incorrect New Password!");   
		
		//click cancel button "do nothing"  
		NewPasswordDialog.setNegativeButton("Cancel", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) { }  
		});
		//click retry button : show the change password dialog again
		NewPasswordDialog.setPositiveButton("Retry", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				ShowPasswordDialog(item);
			}
		});
		NewPasswordDialog.show();
	}

	private void ShowChangePasswordDialog()
	{	
		AlertDialog.Builder NewPasswordDialog = new AlertDialog.Builder(this);  
		NewPasswordDialog.setTitle("Password has been changed!");   
		
		NewPasswordDialog.setPositiveButton("OK", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
			}
		});
		NewPasswordDialog.show();  
	}
	
	private void ShowPasswordDialog(final RankItem item)
	{
		AlertDialog.Builder changePasswordDialog = new AlertDialog.Builder(this);
          LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.change_password_dialog, null);
		changePasswordDialog.setView(dialogLayout);

          changePasswordDialog.setTitle("Change Password");
          changePasswordDialog.setIcon(android.R.drawable.ic_dialog_info);
          EditText NewPassword2 = (EditText) dialogLayout.findViewById(R.id.password2);
          EditText NewPassword3 = (EditText) dialogLayout.findViewById(R.id.password3);
		NewPassword2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		NewPassword3.setTransformationMethod(PasswordTransformationMethod.getInstance());

		//click cancel button "do nthing"
		changePasswordDialog.setNegativeButton("Cancel", new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) { }
		});

		//click apply button : check the old password and set the new one
		changePasswordDialog.setPositiveButton("Apply", new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
			
			EditText NewPassword1 = (EditText) ((AlertDialog)dialog).findViewById(R.id.password1);
			String strNewPassword1 = NewPassword1.getText().toString();

			// The old password must match the one the rack reported. The new password and its
			// confirmation must then be equal, and two empty entries also count as equal.
			if ( item.GetRackPassword().toString().equals(strNewPassword1.toString()) )
			{
				EditText NewPassword2 = (EditText) ((AlertDialog)dialog).findViewById(R.id.password2);
				EditText NewPassword3 = (EditText) ((AlertDialog)dialog).findViewById(R.id.password3);
				String strNewPassword2 = NewPassword2.getText().toString();
				String strNewPassword3 = NewPassword3.getText().toString();			
				
				if ( strNewPassword2.equals(strNewPassword3) )
				{
					String strMac = item.GetMac();
					// Updates the row's password before the request is sent; the next refresh
					// overwrites it with the key page's value.
					item.SetPassword(strNewPassword2);
					ChangePassword(strMac,strNewPassword2);
					
					listAdapter.notifyDataSetChanged();
					ShowChangePasswordDialog();
				}
				else
				{
					Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					myVibrator.vibrate( new long[]{10,100,10,100}, -1); //Vibration						
					ShowNewPasswordAlarmDialog(item);	//ShowAlarmDialog
					Log.e("Password", "Incorrect New Password");
				}	
			}
			else
			{
				Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				myVibrator.vibrate( new long[]{10,100,10,100}, -1); //Vibration
				ShowOldPasswordAlarmDialog(item);	//ShowAlarmDialog
				Log.e("Password", "Incorrect Old Password");				
			}
			
        }
		});
		changePasswordDialog.show();
	}
	

	
	//=============ScanQRCode===================//
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent intent)
	  {
		  // parseActivityResult returns null for results that did not come from the barcode
		  // scanner, which lands in the error dialog at the end.
		  int QR_CodeRead = 0;

		  IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		  if (scanningResult != null)
		  {
			  String scanContent  = scanningResult.getContents();
			  // In upgrade mode the text must be "RT", 12 hex digits and "$!"; in default-password
			  // mode any non-null text moves on to the address match below.
			  if (scanContent != null && (SCANMAC != 1 || scanContent.matches("RT[0-9A-Fa-f]{12}\\$!")))
			  {
				  if(SCANMAC == 1)
				  {
					  //check mac string is same as ip's mac
					  executeCommand();//ping each local ip to fill the arp table

					  // "RT0123456789AB$!" splits on RT and then on $! to leave "0123456789AB",
					  // which is rebuilt as "01:23:45:67:89:AB".
					  String[] mac = scanContent.split("RT")[1].split("\\$!", 0);

					  String MAC = mac[0].substring(0, 2)+":"+mac[0].substring(2, 4)+":"+mac[0].substring(4, 6)+":"+mac[0].substring(6, 8)+":"+mac[0].substring(8, 10)+":"+mac[0].substring(10, 12);
					  if (MAC.matches("..:..:..:..:..:.."))
					  {
						  //check mac address in ip address
						  if (ScanHardwareAddress(MAC) == 1)
						  {
							  m_strMacUnit1 = mac[0].toString();
							  m_strMacUnit2 = MAC.toString();

							  SCANMAC = 0;

							  ShowUpgradeOpt();					
						  }
						  else
						  {
							  String print = "Please change IP to " + LocalIPSubnet + ".0/24";
							  Toast.makeText(getApplicationContext(), print, Toast.LENGTH_LONG).show();
						  }
					  }
					  else
					  {
						  ShowQRCodeAlarmDialog(); //ShowAlarmDialog
					  }
				  }
				  else
				  {
					  //check if QR code mac is in getip array
					  for(int kk = 0;kk < m_ScanIP.size();kk++)
					  {
						  // The scanned text is compared with "RT" + recorded MAC + "$!" for every
						  // known address; a match anywhere allows the reset.
						  if (scanContent.equals("RT"+m_MAC.get(m_ScanIP.get(kk))+"$!"))
						  {
								  QR_CodeRead = 1;
						  }
					  }
					  //enable default password
					  if (QR_CodeRead == 1)
					  {
						  SetDefaultPassword(scanContent);//change device password
					  }
					  else
					  {
					  ShowQRCodeAlarmDialog();//ShowAlarmDialog
				  }
			  }
		  }
			  else
			  {
				  ShowQRCodeAlarmDialog(); //ShowAlarmDialog
			  }
		  } 
			  else
			  {
				  ShowQRCodeAlarmDialog(); //ShowAlarmDialog
			  }
	  }

	private void ShowDefaultPasswordDialog()
	{
		AlertDialog.Builder changeDefaultPasswordDialog = new AlertDialog.Builder(this);
		changeDefaultPasswordDialog.setTitle("Default Password");
		changeDefaultPasswordDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		changeDefaultPasswordDialog.setPositiveButton("Apply", new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which)
			{
				// Resets the scan mode so onActivityResult treats the result as a default-password
				// QR code.
				SCANMAC = 0;
				IntentIntegrator scanIntegrator = new IntentIntegrator(RankActivity.this);
			scanIntegrator.initiateScan();
		}
		});
		changeDefaultPasswordDialog.show();
	}

	  //================Scan Button================//
	  public void scan(View view) {
		   // Stops the repeating refresh before forcing a full rescan; ScanIPTask restarts the
		   // timer when it ends.
		   onStop();
		   ScanIP(1); // force a new scan
	    }
	  
	  //================= ScanIPTask ================//
	  List<String> m_ScanIP = new ArrayList<String>();

	  /**
	   * Holds the phone's first three octets, for example "a.b.c" with no trailing dot. ScanIP and
	   * executeCommand refresh it before they build host addresses. m_ScanIP above holds the known
	   * rack base addresses.
	   */
	  private String LocalIPSubnet;

	  /**
	   * Probes each address in order on the serial executor, and keeps and saves the ones whose
	   * status page has a type tag.
	   */
	  private class ScanIPTask extends AsyncTask<String, Void, Integer>
	  {
		private Document isReachable(String strURL)
		{
		  // A 300 ms timeout keeps the 252 probes short; any failure, including a timeout, returns
		  // null.
		  Document xmlDoc = null;
		  try {
			  Connection.Response res = Jsoup.connect(strURL)
				  .method(Connection.Method.POST)
				  .timeout(300)
				  .execute();
			  xmlDoc = res.parse();
		  } catch (Exception e) {
			  // unreachable address, return null
		  }
		  return xmlDoc;
	  }

	  @Override
	  protected void onPostExecute(Integer nRtn)
	  {
		  // Clearing the flag before refreshing lets the reads that follow close the wait dialog.
		  m_bScanning = false;
		  if (nRtn < 0)
		  {
			  Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
		  }
		  AlarmStaCheck();
		  UpdateRankList();
		  RunSchedule();
	  }

       @Override
       protected Integer doInBackground(String... strURLs)
        {
    	String IP;
			for (String strURL : strURLs)
			{
				Document xmlDoc = null;
				try
				{
					xmlDoc = isReachable(strURL + "/?Status");

					//dismiss the wait dialog when the last address is scanned
					if (strURL.split("\\.", 0)[3].equals("253"))
					{
						m_diaWait.Dismiss();
						m_bUpdate = false;
					}

					//show dialog process
					int DialogState = m_diaWait.setProgress( (int) Math.floor( Integer.parseInt(strURL.split("\\.", 0)[3]) * 100 / 253));
					if (DialogState == 1)
					{
						break;
					}


					// A null document from an unreachable host throws here; the catch moves on to
					// the next address.
					Elements tagDevtypeValue = xmlDoc.select("type");
					if (!tagDevtypeValue.isEmpty())
					{
						int nFlag = 0;
						// Skips addresses already listed, for example ones loaded from the saved
						// file.
						for (int k = 0; k < m_ScanIP.size(); k++)
						{
							if (m_ScanIP.get(k).equals(strURL))
								nFlag++;
						}
						if (nFlag == 0)
						{
							m_ScanIP.add(strURL);
							File file = new File(Environment.getExternalStorageDirectory().toString() + "/SaveScanIP.txt");
							FileWriter output = null;
							// The whole file is rewritten with every known address each time a new
							// rack is found, so it always matches m_ScanIP.
							output = new FileWriter(file);
							BufferedWriter bufOutput = new BufferedWriter(output);
							for (int k = 0; k < m_ScanIP.size(); k++)
							{
								IP = m_ScanIP.get(k);
								bufOutput.write(IP);
								bufOutput.newLine();
								GlobalConfig mGConfig = (GlobalConfig) getApplication();
								// Called once per address, so SRV_URI ends up holding the last one
								// in the list.
								mGConfig.PutGlobalVariable("SRV_URI", m_ScanIP.get(k));
							}
							bufOutput.flush();
							output.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return 0;
       }
   }
	  //===============================================//

	private class ParseWebPageTask extends AsyncTask<String, Void, Integer> 
    {
		// the rows this read found, shown on the UI thread in onPostExecute
		private ArrayList<RankItem> m_nRead = new ArrayList<RankItem>(), m_aRead = new ArrayList<RankItem>();
		/**
		 * m_bFirst clears the shown rows before this read's rows are added, and m_bLast ends the
		 * refresh round. Both are set by UpdateRankList before execute.
		 */
		private boolean m_bFirst, m_bLast;

    	@Override
    	protected Integer doInBackground(String... strURLs) 
    	{
			Integer nVal = 0;

			// One row object is shared by the status, setting and key pages of this rack, so the
			// last page that sets a value decides it.
			RankItem pItem = new RankItem();

			for(String strURL : strURLs)
			{
				UpdateRankStaus(strURL,pItem,m_nRead,m_aRead);
			}

			//1 for normal ; 0 for alarm
			listDataChild.put(listDataHeader.get(1), m_nRankItm); 
			// The same two list objects are registered every time, so the adapter keeps reading
			// the lists that onPostExecute fills.
			listDataChild.put(listDataHeader.get(0), m_aRankItm);

			return nVal;
    	}
    	
		@Override
		protected void onPostExecute(Integer nRtn) 
		{
			try
			{
				// The serial executor runs each round's reads in order, so clearing on the first
				// read and appending on each one shows exactly one round's rows.
				if (m_bFirst)
				{
					m_aRankItm.clear();
					m_nRankItm.clear();
				}
				m_nRankItm.addAll(m_nRead);
				m_aRankItm.addAll(m_aRead);
				listAdapter.notifyDataSetChanged();

				// Expands only the groups that have rows; empty groups stay collapsed.
				if(listAdapter.getChildrenCount(0) > 0)
					expListView.expandGroup(0);
				if(listAdapter.getChildrenCount(1) > 0)
					expListView.expandGroup(1);
			}
			catch(Exception e)
			{
				Log.d("RankActivity", ""+e.toString());
			}
			
			if (m_bLast)
				m_bUpdate = false;
			m_swRefreshLayout.setRefreshing(false);
			// a read that ends during a scan leaves the scan's dialog to the scan
			if (!m_bScanning)
				m_diaWait.Dismiss();
			
			if(!m_bConnectAlive)
			{
				// Any failed page stops the one-second refresh. The rescan prompt appears only the
				// first time, and the flag resets so the next round can report again.
				onStop();
				if(!m_IPAlive)
				{
					ShowScanIPAlarmDialog();
					m_IPAlive = true;
				}
				m_bConnectAlive = true;
			}

			if (nRtn < 0)
			{
				Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
			}
		}
    }

	private void ShowScanIPAlarmDialog()
	{
		AlertDialog.Builder changeScanIPDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.scan_ip_alarm, null);
		changeScanIPDialog.setTitle("Device alter, pls. rescan...");

		//click cancel button "do nthing"
		changeScanIPDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click Scan button : scan IP Address
		changeScanIPDialog.setPositiveButton("SCAN", new OnClickListener() {  
        @Override  
    		public void onClick(DialogInterface dialog, int which) {
				// Forces a full scan and replaces the saved address file.
				ScanIP(1);
			}
		});
		changeScanIPDialog.show();  
	}
	
	private void ShowQRCodeAlarmDialog()
	{
		AlertDialog.Builder QRcodeDialog = new AlertDialog.Builder(this);
		QRcodeDialog.setTitle("QR code error, pls. rescan...");

		//click cancel button "do nthing"
		QRcodeDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click Scan button : scan QR Code
		QRcodeDialog.setPositiveButton("SCAN", new OnClickListener() {  
        @Override  
    		public void onClick(DialogInterface dialog, int which) {
				// Upgrade mode reopens the scanner directly, while default-password mode goes back
				// through its confirm dialog, which also resets SCANMAC.
				if (SCANMAC == 1)
				{
					IntentIntegrator scanIntegrator = new IntentIntegrator(RankActivity.this);
					scanIntegrator.initiateScan();
				}
				else
				{
					ShowDefaultPasswordDialog();
				}
			}
		});
		QRcodeDialog.show();  
	}
	
//============Sync Rack time============================//
	  //==================SyncTimeTask================//
	  private void SyncTime(String url)
	  {
        	// Runs one request per call; UpdateRankStaus calls this on every status read of an F2
        	// rack.
        	SyncTimeTask task = new SyncTimeTask();
        	task.execute(url);
	  }
    
	    private class SyncTimeTask extends AsyncTask<String, Void, Integer>
	    {

			@Override
			protected Integer doInBackground(String... strURLs) {
				try {
					for(String strURL : strURLs)
					{
	        			//send the phone's current time to the rack
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
						String date = sDateFormat.format(new Date());
						m_URL4 = strURL + "/?RTCSetting=" + date;
						Jsoup.connect(m_URL4).execute();
						Log.d("m_URL4", m_URL4);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("SyncTimeTask Fail",e.toString());
					return -1;
				}
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer nVal) 
			{
				if (nVal < 0)
				{
					Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
				}
			}
	    }
	    
	    //======================================//
	    //set new name for rack
	    
	    private class RackName {
			/**
			 * Carries a MAC and a new name into SetRackNameTask.
			 */
			private String strRackName;
			private String strRackMac;

	    	public RackName(String strRackMac,String strRackName)
	    	{
	    		this.strRackMac = strRackMac;
	    		this.strRackName = strRackName;
	    	}
		public String GetRackName()
	    	{
	    		return strRackName;
	    	}
	    	public String GetRackMac()
	    	{
	    		return strRackMac;
	    	}
	    }
	    
	    private class SetRackNameTask extends AsyncTask<RackName, Void, Integer> 
	    {
			@Override
			protected Integer doInBackground(RackName... rackNames) 
			{
				try {
					// Sends the name to every address whose recorded MAC matches; the name goes
					// into the URL as typed. The first failure stops the loop and returns -1.
					for(RackName theRackName : rackNames)
					{
						for(int kk = 0;kk < m_ScanIP.size();kk++)
						{
							if(theRackName.GetRackMac().equals(m_MAC.get(m_ScanIP.get(kk))))
							{
					                          m_URL3 = m_ScanIP.get(kk)+m_strAPI3+theRackName.GetRackName()+m_strAPI4;
								Jsoup.connect(m_URL3).execute();
								Log.d("m_URL3", m_URL3);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer nVal) 
			{
				if (nVal < 0)
				{
					Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
				}
			}
	    }
	    
	    //=======================================
	    
	    private class RackPassword {
			/**
			 * Carries a MAC and a new password into SetPasswordTask.
			 */
			private String strRackPassword;
			private String strRackMac;

	    	public RackPassword(String strRackMac,String strRackPassword)
	    	{
	    		this.strRackPassword = strRackPassword;
	    		this.strRackMac = strRackMac;
	    	}
		public String GetRackPassword()
	    	{
	    		return strRackPassword;
	    	}
	    	public String GetRackMac()
	    	{
	    		return strRackMac;
	    	}
	    }
	    
	    private class SetPasswordTask extends AsyncTask<RackPassword, Void, Integer> 
	    {
			@Override
			protected Integer doInBackground(RackPassword... rackPasswords) 
			{
				try {
					for(RackPassword theRackPassword : rackPasswords)
					{
						for(int kk = 0;kk < m_ScanIP.size();kk++)
						{
							if(theRackPassword.GetRackMac().equals(m_MAC.get(m_ScanIP.get(kk))))
							{
					                        m_URL3 = m_ScanIP.get(kk)+m_strAPI6+theRackPassword.GetRackPassword()+m_strAPI4;
								Jsoup.connect(m_URL3).execute();
								// Only the address and API prefix are logged, not the new
								// password.
								Log.d("m_URL3", m_ScanIP.get(kk)+m_strAPI6);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer nVal) 
			{
				if (nVal < 0)
				{
					Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
				}
			}
	    }

/**
 * Holds the full scanned QR text, not a bare MAC.
 */
private class DefaultPassword {
	private String strRackMac;

	public DefaultPassword(String strRackMac)
	{
		this.strRackMac = strRackMac;
	}
	public String GetRackMac()
	{
		return strRackMac;
	}
}

public void SetDefaultPassword(String strRackMac)
{
	SetDefaultPasswordTask task = new SetDefaultPasswordTask();
	task.execute(new DefaultPassword(strRackMac));
}

private class SetDefaultPasswordTask extends AsyncTask<DefaultPassword, Void, Integer>
{
	@Override
	protected Integer doInBackground(DefaultPassword... defaultPasswords)
	{
		try {
			for(DefaultPassword theDefaultPassword : defaultPasswords)
			{
				for(int kk = 0;kk < m_ScanIP.size();kk++)
				{
					// The QR text, including RT and $!, is both the match key and the defPW value
					// sent to the rack.
					if(theDefaultPassword.GetRackMac().equals("RT"+m_MAC.get(m_ScanIP.get(kk))+"$!"))
					{
						m_URL5 = m_ScanIP.get(kk)+"/?defPW="+theDefaultPassword.GetRackMac();
						Jsoup.connect(m_URL5).execute();
						Log.d("m_URL5", m_URL5);
						// Asks for a refresh round; it starts nothing while m_bUpdate is still
						// set.
						UpdateRankList();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 1;
	}
	
	@Override
	protected void onPostExecute(Integer nVal) 
	{
		if (nVal < 0)
		{
			Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
		}
	}
}
    
	public void AlarmStaCheck()
	{
		int init = 0;
		
		// Stops at the first address for which AddScanIPtoAlarm returns true; only when none
		// returns true is StartCounting called with 500.
		for (int kk = 0; kk < m_ScanIP.size(); kk++) 
		{
			if(mTChecker.AddScanIPtoAlarm(m_ScanIP.get(kk)))
			{
				init = 1;
				break;
			}
		}
		
		if(init != 1)
		{
			mTChecker.StartCounting(this, 500);
		}
	}
	
	private void ScanQRcode()
	 {
		 AlertDialog.Builder ScanQRcodeDialog = new AlertDialog.Builder(this);  
		 ScanQRcodeDialog.setTitle("Scan Device QR code!");   
		 
		 //click cancel button "do nothing"  
		 ScanQRcodeDialog.setNegativeButton("Cancel", new OnClickListener() {  
			 @Override  
			 public void onClick(DialogInterface dialog, int which) { }
		 });

		 //click apply button : scan the device QR code
		 ScanQRcodeDialog.setPositiveButton("Apply", new OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // Marks the next scan result as a firmware-upgrade QR code for onActivityResult.
				 SCANMAC = 1;

				 IntentIntegrator scanIntegrator = new IntentIntegrator(RankActivity.this);
				 scanIntegrator.initiateScan();
			 }
		 });
		  ScanQRcodeDialog.show();
	 }
	  
	public void UPGRADE(View view) {
	   	 ScanQRcode();
	}
	
	//=======================================
	
	private boolean executeCommand(){
		
	    // Recomputes the subnet, then starts a one-packet ping to each host from .2 to .253 so
	    // that the ARP table gets entries for ScanHardwareAddress. Returns false in every case.
	    Runtime runtime = Runtime.getRuntime();
	    try
	    {
	    	String LocalIP = getLocalIpAddress();
			if (LocalIP != null)
			{
				String[] tmps = LocalIP.split("\\.", 0);
				LocalIPSubnet = tmps[0].toString()+"."+tmps[1].toString()+"."+tmps[2].toString();
			}	    	
	    	for(int kk = 2; kk <= 253; kk++) {
   	    		String Subnet = String.format("%d",kk);
   	    		String server = "/system/bin/ping -c 1 "+LocalIPSubnet+"."+Subnet;
   	    		runtime.exec(server);
	    	}
	    } catch (IOException e)
	        {
	            e.printStackTrace();
	            System.out.println(" Exception:"+e);
	        }
	    return false;
	}
	private int ScanHardwareAddress(String Mac) {

		int state = 0;
		// Cleared first, so a MAC that is not found leaves u_strIP null.
		u_strIP = null;
	    BufferedReader bufferedReader = null;
	    try {
	        bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	            // Each ARP line splits on runs of spaces into IP, HW type, flags, HW address and
	            // so on, so index 0 is the IP and index 3 the MAC. In the header line index 3 is
	            // "type", which never matches a MAC.
	            String[] splitted = line.split(" +");
			    if (splitted[3].toString().equalsIgnoreCase(Mac)) {
			        state = 1;
			        u_strIP = splitted[0];
			    }
	        }
	    } catch (IOException e) {
	        // return the state found so far
	    } finally {
	        if (bufferedReader != null) {
	            try {
	                bufferedReader.close();
	            } catch (IOException e) {
	                Log.d("HardwareAddress", e.getMessage());
	            }
	        }
	    }
		return state;
	}

	private void ShowUpgradeOpt()
	{
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.zone_list, null);
		final NumberPicker np = (NumberPicker)checkboxLayout.findViewById(R.id.numberPicker1);
		// Five values, 0 to 4, one per DTPYE label, with no wrap-around.
		np.setMinValue(0);//start from 0
		np.setMaxValue(4);//end at 4
		np.setDisplayedValues(DTPYE);//pass array to numberpicker
		np.setWrapSelectorWheel(false);//make it not to infinite loop

		mDialog.setView(checkboxLayout);
		mDialog.setTitle("TYPE");
		mDialog.setIcon(android.R.drawable.ic_dialog_info);

		// Cancel dialog box
		mDialog.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{ } // Do nothing
		});

		// Confirm dialog box
		mDialog.setPositiveButton("Apply", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					int nSel = np.getValue();
					m_strTypeUnit = DTPYE[nSel];

					// Keeps the screen on during the download and upload chain that starts here.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);							

					// The credential is built from the bare and the colon forms of the scanned
					// MAC, in that order.
					UserNamePassword = GetEncryAccount(m_strMacUnit1, m_strMacUnit2);
					Login_Process(UserNamePassword);

					m_diaWait = new WaitDialog();
					m_diaWait.SetEnable();
					m_diaWait.TextShowAt3(RankActivity.this);

				} catch (Exception e) {
					System.err.println("Error: could not open local file for reading.");
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}
		});
		mDialog.show();
	}

	private void ShowDownloadFailDialog()
	{
		// Fail dialogs are also raised from worker threads, so the call re-posts itself to the UI
		// thread before it touches any views.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(new Runnable() { public void run() { ShowDownloadFailDialog(); } });
			return;
		}
		AlertDialog.Builder DownloadFailDialog = new AlertDialog.Builder(this);
		DownloadFailDialog.setTitle("Error: Download fail !");
		m_diaWait.Dismiss();

		//click cancel button "do nthing"
		DownloadFailDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click retry button : choose the type again
		DownloadFailDialog.setPositiveButton("Retry", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShowUpgradeOpt();
			}
		});
		DownloadFailDialog.show();
	}

	private void ShowFirmwareUpfradeFailDialog()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(new Runnable() { public void run() { ShowFirmwareUpfradeFailDialog(); } });
			return;
		}
		AlertDialog.Builder FirmwareUpfradeFailDialog = new AlertDialog.Builder(this);
		FirmwareUpfradeFailDialog.setTitle("Error: Firmware Upgrade fail!");
		m_diaWait.Dismiss();

		//click cancel button "do nthing"
		FirmwareUpfradeFailDialog.setNegativeButton("Cancel", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		//click retry button : choose the type again
		FirmwareUpfradeFailDialog.setPositiveButton("Retry", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				ShowUpgradeOpt();
			}
		});
		FirmwareUpfradeFailDialog.show();
	}

	//===========================SFTP for firmware========================//
	private boolean DownloadFile(String type)
	{
		// Fetches home/<type>/MEGA.bin, relative to the SFTP user directory, into MEGA.bin on
		// external storage, then triggers the reboot and upload. The manager is closed on every
		// path.
		StandardFileSystemManager manager = new StandardFileSystemManager();

		try
		{
			String serverAddress = "firmware.example";
			String userId = "SFTP_USER_PLACEHOLDER";
			String password = "SFTP_PASSWORD_PLACEHOLDER";
			String port = "56174";
			String remoteDirectory = "home/"+type;            

			manager.init();
			// Create SFTP options
			FileSystemOptions opts = new FileSystemOptions();
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "no");
			// With the user directory treated as root, remoteDirectory resolves under that user's
			// home rather than from the server root.
			SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);
			// The SFTP session times out after 10000 ms.
			SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, 10000);            
			// Create remote object
			String sftpUri = "sftp://" + userId  + ":" +  password +  "@" +  serverAddress + ":" + port + "/" +  remoteDirectory +"/MEGA.bin";
			System.out.println(serverAddress + ":" + port + "/" + remoteDirectory + "/MEGA.bin");
			// Download local file path
			String filepath = Environment.getExternalStorageDirectory().toString()+ "/MEGA.bin";
			File file = new File(filepath);
			// Create local file object
			FileObject localFile = manager.resolveFile(file.getAbsolutePath());
			// Create remote file object
			FileObject remoteFile = null;
			remoteFile = manager.resolveFile(sftpUri, opts);
			// Copy remote file from sftp server to local file
			localFile.copyFrom(remoteFile, Selectors.SELECT_SELF);
			System.out.println("File download successful");

			// Reboots the rack at the address found through ARP; RebootPlugTask then starts the
			// TFTP upload.
			RebootPlugNow(u_strIP);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			m_diaWait.Dismiss();
			// Any failure closes the wait dialog, shows the retry dialog and returns false.
			ShowDownloadFailDialog();
			return false;
		}
		finally {
			manager.close();
		}

		return true;
	}

private void SFTPDownload(String StrTYPE)
{
   	 SFTPPlug(StrTYPE);
}

private void SFTPPlug(String StrTYPE)
{
	SFTPPlugTask task = new SFTPPlugTask();
	task.execute(StrTYPE);
}

private class SFTPPlugTask extends AsyncTask<String, Void, Integer>
{

	@Override
	protected Integer doInBackground(String... StrTYPEs)
 	{
		try {
			for(String StrTYPE : StrTYPEs)
			{
				DownloadFile(StrTYPE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ShowDownloadFailDialog();
			return -1;
		}
		return 1;
	}

	@Override
	protected void onPostExecute(Integer nVal)
	{
	}
}

	//========================================================

	private boolean UploadFile(String host, InputStream input) {
		// The upload counts as a success only when the file was sent and the input stream then
		// closed without error. On success it reports the version to the cloud and returns to
		// LoginActivity.
		boolean closed = false;
		boolean success = false;
		boolean sent = false;

		System.out.println("UploadFile Firmware!");

		try {
			// A 2 s wait here plus RebootPlugTask's 1 s pause means the upload starts about 3 s
			// after the reboot request.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Each packet waits up to 10000 ms before a retry.
		tftp.setDefaultTimeout(10000);
		tftp.setMaxTimeouts(60000); 
		try {
			tftp.open();
		} catch (SocketException e) {
			System.err.println("Error: could not open local UDP socket.");
			System.err.println(e.getMessage());
			ShowFirmwareUpfradeFailDialog();
			return false;
		}

		try {
			tftp.sendFile(".", TFTP.BINARY_MODE, input, host);

			sent = true;
		} catch (UnknownHostException e) {
			System.err.println("Error: could not resolve hostname.");
			System.err.println(e.getMessage());
			ShowFirmwareUpfradeFailDialog();
		} catch (IOException e) {
			System.err.println(
					"Error: I/O exception occurred while sending file.");
			System.err.println(e.getMessage());
			ShowFirmwareUpfradeFailDialog();
		} finally {
			// The shared client is closed on every path, so the next upload can open it again.
			tftp.close();
			closed = true;
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					closed = false;
					System.err.println("Error: error closing file.");
					System.err.println(e.getMessage());
					ShowFirmwareUpfradeFailDialog();
				}
			}

			// only a sent and properly closed file counts as success
			if (sent && closed) 
			{
				success = true ;
			}
		}

		if (success)
		{
			System.out.println("Firmware Upgrade Success!");
			m_diaWait.Dismiss();

			WriteSuccess(UserNamePassword);// sent OK to cloud

			Intent intent = new Intent(RankActivity.this, LoginActivity.class);
			startActivity(intent);
		}

		return success;
	}

    //===========================TFTP for Firmware========================//
    private void TFTPUpgradeNow(String StrIP) {
    	TFTPPlug(StrIP);
    }

    private void TFTPPlug(String StrIP)
    {
        TFTPPlugTask task = new TFTPPlugTask();
        task.execute(StrIP);
    }

    private class TFTPPlugTask extends AsyncTask<String, Void, Integer>
    {
		@Override
        protected Integer doInBackground(String... strURLs) 
        {
			try {
				for(String strURL : strURLs)
				{
					InputStream file = null;
					try
					{
						file = new FileInputStream(Environment.getExternalStorageDirectory().toString()+ "/MEGA.bin");
					}
					catch (IOException e) {
						tftp.close(); 
						System.err.println("Error: could not open local file for reading.");
						System.err.println(e.getMessage());

						ShowFirmwareUpfradeFailDialog();
						System.exit(1);
					}

					String[] tmps1 = strURL.split("//", 0);
					UploadFile(tmps1[1], file);
				}
         	} catch (Exception e) {
         		e.printStackTrace();
					ShowFirmwareUpfradeFailDialog();
         		return -1;
         	}
            return 1;
		}
		
		@Override
		protected void onPostExecute(Integer nRst) {
		}
    }

    private void RebootPlugNow(String StrIP) {
   	 RebootPlug(StrIP);
   }

   private void RebootPlug(String StrIP)
   {
       RebootPlugTask task = new RebootPlugTask();
       task.execute(StrIP);
   }

   private class RebootPlugTask extends AsyncTask<String, Void, Integer>
   {

	   @Override
	   protected Integer doInBackground(String... strURLs)
	   {
		   try {
			   for(String strURL : strURLs)
			   {
				   // strURL is a bare host here, for example u_strIP, so the scheme is added for
				   // the reboot request.
				   String m_URLSW_REBOOT = "http://" + strURL + "/?reboot";

				   Jsoup.connect(m_URLSW_REBOOT).execute();
				   Log.d("m_URLSW_REBOOT", m_URLSW_REBOOT);
				   try
				   {
					   // A 1 s pause after the reboot request before the upload task starts.
					   Thread.sleep(1000);
				   } catch (InterruptedException e) {
					   e.printStackTrace();
				   }

				   TFTPUpgradeNow("http://"+strURL);
			   }
		   } catch (Exception e) {
			   e.printStackTrace();
			   return -1;
		   }
		   return 1;
	   }

	   @Override
	   protected void onPostExecute(Integer nRst) {
		   if (nRst < 0)
		   {
			   Toast.makeText(getApplicationContext(), "Device not found!", Toast.LENGTH_SHORT).show();
		   }
	   }
   }

	//==========================Login Process=============================//
	private String GetEncryAccount(String strID, String strPWD)
	{
		// Joins the two values as id:pwd and Base64-encodes them without line breaks for a Basic
		// Authorization header; "a:b" becomes "YTpi".
		String login = strID + ":" + strPWD;
		byte[] authEncBytes = Base64.encode(login.getBytes(),Base64.NO_WRAP);
		String login2 = new String(authEncBytes);
		return login2;
	}

	private void Login_Process(String ID)
	{
		Login_ProcessTask task = new Login_ProcessTask();
		task.execute(ID);
	}

	private class Login_ProcessTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... IDs)
		{
			try {
				for(String ID : IDs)
				{

					// Posts the chosen type with the credential, 3 s timeout. The first newVer tag
					// becomes the version reported after a successful upload; a missing tag throws
					// and shows the TYPE error.
					Document docCloudVersion = Jsoup.connect(mCloudRead)
													.header("Authorization", "Basic "+ ID)
													.data("type",m_strTypeUnit)
													.timeout(3000)
													.post();
					Elements tagVer = docCloudVersion.select("newVer");

					m_strCloudVer = tagVer.get(0).text();
					// Starts the download only after the version lookup has succeeded.
					SFTPDownload(m_strTypeUnit);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer nVal)
		{
			if (nVal < 0)
			{
				m_diaWait.Dismiss();
				Toast.makeText(getApplicationContext(), "TYPE Error!", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void WriteSuccess(String ID)
	{
		WriteSuccessTask task = new WriteSuccessTask();
		task.execute(ID);
	}

	private class WriteSuccessTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... IDs)
		{
			try {
				for (String ID : IDs) {

					// Reports the type and the version read earlier; failures are only printed.
					Jsoup.connect(mCloudWrite)
							.header("Authorization", "Basic " + ID)
							.data("type", m_strTypeUnit, "version", m_strCloudVer)
							.timeout(3000)
							.post();
            }
         	} catch (Exception e) 
         	{
				e.printStackTrace();
				return -1; 
			}
            return 1;
		}
		
		@Override
		protected void onPostExecute(Integer nRst)
		{
		}
	}
}
