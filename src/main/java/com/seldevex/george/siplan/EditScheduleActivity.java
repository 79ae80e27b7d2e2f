/*
 * Edits one schedule entry passed in through the launching Intent: its start time, action code,
 * repeat days and which of two plugs it drives. onCreate copies the extras into fields, starts a
 * background read of the plug names from the device address, and fills in the button labels. Each
 * button opens a dialog that is rebuilt from the current fields and writes back to them only on
 * OK. RunOK_onClick returns the edited fields in a result Bundle, and RunCancel_onClick returns
 * RESULT_CANCELED. The plug names in tagDevLeds are written by ReadPlanTask and read by the plug
 * label and the plug dialog.
 */
package com.seldevex.george.siplan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class EditScheduleActivity extends ActionBarActivity {
	/**
	 * Labels for the action picker; index i matches the stored action code i+1, so code 2 shows
	 * "OFF".
	 */
	private static final String[] ActionLabel = {"ON", "OFF", "RESET"};
	AlertDialog.Builder m_diaCtrlPlug ;
	AlertDialog.Builder m_diaPlug ;
	AlertDialog.Builder m_diaRepDay ;

	//StartTime hour & minute
	private int m_nBTimeAry[] = { 0,0};

	/**
	 * Selection flags for the two plugs, index 0 and 1, paired with the names at the same index in
	 * tagDevLeds.
	 */
	private boolean m_bPlugs[] = { false, false};
	/**
	 * Repeat flags indexed from Sunday (0) to Saturday (6), matching GetRptDayString and the
	 * day1..day7 checkboxes.
	 */
	private boolean m_bDays[] = { false, false, false, false, false, false, false};
	private String m_strDesc="N/A";

	//Wedgets
	private CheckBox m_Plug[] = { null,null};
	private CheckBox m_RepDay[] = {null, null, null, null, null, null, null};
	private CheckBox m_chkPlug = null;
	private Button   m_btnStartTime = null;
	private Button   m_btnPlug = null;
	private Button   m_btnRepeat = null;
	private Button   m_btnActivate = null;
	private Button   m_btnOK = null;
	private Button   m_btnCancel = null;
	private TextView m_txtDesc = null;
	private String   m_PlanName = null;
	/**
	 * Action code: 1 ON, 2 OFF, 3 RESET; any other value leaves the activate button's text as the
	 * layout set it in onCreate.
	 */
	private int		 m_Activate = 0;
	private String   m_strIP = null;
	/**
	 * Names of the two plugs, filled on the task's worker thread by ReadPlanTask; each entry is
	 * null until a read stores it.
	 */
	public String tagDevLeds[] = new String[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		m_btnStartTime = (Button)findViewById(R.id.btnStaTime);
		m_btnActivate = (Button)findViewById(R.id.btnActPlug);
		m_btnRepeat = (Button)findViewById(R.id.btnRepDay);
		m_btnOK = (Button)findViewById(R.id.btnOK);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_txtDesc = (TextView)findViewById(R.id.txtDesc);
		m_btnPlug = (Button)findViewById(R.id.chkPlug);

		//==== Data recover 
		Bundle bundle = this.getIntent().getExtras();
		// Without extras the fields keep their defaults, no labels are set and no network read is
		// started.
		if (bundle != null) {
			m_nBTimeAry = bundle.getIntArray("BTime");
			m_bDays = bundle.getBooleanArray("Days");
			m_bPlugs = bundle.getBooleanArray("Plugs");
			// The name arrives under the key PlanName but is returned under Title by
			// RunOK_onClick.
			m_PlanName = bundle.getString("PlanName");
			m_Activate = bundle.getInt("Activate");
			m_strIP = bundle.getString("m_strIP");
			m_txtDesc.setText(m_PlanName);

			//getPlugs from internet
			ReadStatusFromNet(m_strIP + "/?Setting");
			try {
			    // Gives the request a head start before the plug labels are built below. The
			    // request timeout is 1000 ms, so tagDevLeds can still be unset after this wait;
			    // ReadPlanTask builds the plug label again when it ends.
			    Thread.sleep(500);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			//==== Static Label 
			m_btnStartTime.setText(GetTimeString(m_nBTimeAry[0], m_nBTimeAry[1]));

			//==== Activate
			if (m_Activate==1) {
				m_btnActivate.setText("ON");
			} else if (m_Activate==2) {
				m_btnActivate.setText("OFF");
			} else if (m_Activate==3) {
				m_btnActivate.setText("RESET");
			}
			//==== Repeat Days
			m_btnRepeat.setText(GetRptDayString());
			//==== Action Plug
			m_btnPlug.setText(GetPlugsString());
		}
	}
	/**
	 * Starts a ReadPlanTask for the given URL and returns at once; the plug names show up later
	 * through onPostExecute.
	 */
	public void ReadStatusFromNet(String strURL) {
		ReadPlanTask NetPlan = new ReadPlanTask();
		NetPlan.execute(strURL);
	}
	/**
	 * Formats a 24-hour hour and minute as a 12-hour string; the deprecated Date(year, month, day,
	 * h, m) only carries the time of day. For 14 and 5 the result is "02:05 PM".
	 */
	private String GetTimeString(int nHH, int nMM) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa"); 
		@SuppressWarnings("deprecation")
		Date dt = new Date (0,0,0, nHH, nMM);
		return timeFormat.format(dt);
	}
	//==== Action Plug
	//m_bPlugs
	private String GetPlugsString() {
		// Joins the names of the selected plugs, each followed by ", "; with both selected this
		// gives "name0, name1, " and with none the empty string.
		String strPlug = "";
		if (m_bPlugs[0]) strPlug += tagDevLeds[0] + ", " ;
		if (m_bPlugs[1]) strPlug += tagDevLeds[1] + ", " ;
		return strPlug;
	}
	private String GetRptDayString() {
		// Same pattern as the plug label: Sunday and Wednesday selected give "SUN, WED, ".
		String strDay = "";
		if (m_bDays[0]) strDay += "SUN, " ;
		if (m_bDays[1]) strDay += "MON, " ;
		if (m_bDays[2]) strDay += "TUE, " ;
		if (m_bDays[3]) strDay += "WED, " ;
		if (m_bDays[4]) strDay += "THU, " ;
		if (m_bDays[5]) strDay += "FRI, " ;
		if (m_bDays[6]) strDay += "SAT, " ;
		return strDay;
	}
	//
	//======  Time Picker
	//
	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		// Stores the picked time in m_nBTimeAry, which RunOK_onClick later returns, and refreshes
		// the start-time button.
		public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
			m_nBTimeAry[0] = hourOfDay;
			m_nBTimeAry[1] = minuteOfHour;
			if (m_btnStartTime !=null) {
				m_btnStartTime.setText(GetTimeString(m_nBTimeAry[0], m_nBTimeAry[1]));
			}
		}
	};
	/**
	 * Managed dialog factory behind showDialog; only id 0 is handled and any other id yields null.
	 * The Activity keeps the dialog built for an id, so the picker's initial time comes from
	 * m_nBTimeAry at first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		
		switch (id) { //TIME_DIALOG_ID
		case 0:
			// false selects the 12-hour display, matching the "hh:mm aa" label.
			dialog = new TimePickerDialog(this, mStartTimeSetListener, m_nBTimeAry[0], m_nBTimeAry[1], false);
			break;
		}
        return dialog;
    }
	//
	//====== Button OnClick
	//
	public void ShowStartTimeDialog_onClick(View v) { //StartTime OnClick
		//=== Time dialog
		showDialog(0);
	}

	//Control Plug & Activate Onclick
	public void ShowActivateDialog_onClick(View v) {
		// The builder is rebuilt on every click so the picker starts at the current m_Activate.
		CPDiagbox();
		m_diaCtrlPlug.show();
	}

	//====== ListBox for RepeatDay
	public void ShowDayDialog_onClick(View v) { //Repeat Day Onclick
		// Rebuilt on every click so the checkboxes start from the current m_bDays.
		RDDiagbox();
		m_diaRepDay.show();
	}

	//====== ListBox for Plugs
	public void ShowPlugDialog_onClick(View v) { //chkPlug OnClick
		Plug1Diagbox();
		m_diaPlug.show();
	}
	
	//====== Click OK to return led plan
	public void RunOK_onClick(View v) {
		// Result keys are Title, Days, BTime, Plugs and Activate; the caller reads the edited
		// schedule from these.
		Intent intent0 = new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("Title", m_txtDesc.getText().toString());
		bundle.putBooleanArray("Days", m_bDays);
		bundle.putIntArray("BTime", m_nBTimeAry);
		bundle.putBooleanArray("Plugs", m_bPlugs);
		bundle.putInt("Activate", m_Activate);
		intent0.putExtras(bundle);
		setResult(RESULT_OK, intent0);
		finish();
	}
	//====== Click Cancel to Just exist
	public void RunCancel_onClick(View v) {
		Intent intent0 = new Intent();
		// The "Cancel" data URI goes back to the caller together with RESULT_CANCELED.
		intent0.setData(Uri.parse("Cancel"));
		setResult(RESULT_CANCELED, intent0);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Consumes the settings item without taking any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//
	//
	//
	//====== Control 
	public void CPDiagbox() {
		m_diaCtrlPlug = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View checkboxLayout = inflater.inflate(R.layout.zone_list, null);

		// Picker positions 0..2 map to action codes 1..3, so setValue takes m_Activate minus one;
		// code 3 (RESET) selects position 2.
		final NumberPicker np = (NumberPicker) checkboxLayout.findViewById(R.id.numberPicker1);
		np.setMinValue(0);
		np.setMaxValue(2);
		np.setDisplayedValues(ActionLabel);
		np.setWrapSelectorWheel(false);
		np.setValue(m_Activate-1);

		m_diaCtrlPlug.setView(checkboxLayout);

		m_diaCtrlPlug.setTitle("Control");
		m_diaCtrlPlug.setIcon(android.R.drawable.ic_dialog_info);

		m_diaCtrlPlug.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		m_diaCtrlPlug.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Turns the picked position back into a code; only OK writes m_Activate, so Cancel
				// keeps the earlier choice.
				int nSel = np.getValue();
				if (nSel==0) { //ON
					m_Activate=1;
					m_btnActivate.setText(ActionLabel[0]);
				} else if (nSel==1) { //OFF
					m_Activate=2;
					m_btnActivate.setText(ActionLabel[1]);
				} else if (nSel==2) { //RESET
					m_Activate=3;
					m_btnActivate.setText(ActionLabel[2]);
				}
			}
		});
	}
	
	//====== Days 
	public void RDDiagbox() {
		m_diaRepDay = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View checkboxLayout = inflater.inflate(R.layout.day_checkbox_list, null);

		//=== Sun
		m_RepDay[0] = (CheckBox) checkboxLayout.findViewById(R.id.day1);
		// Checkboxes day1 through day7 take m_bDays indexes 0 through 6, Sunday first.
		if (m_RepDay[0] != null) m_RepDay[0].setChecked(m_bDays[0]);

		m_RepDay[1] = (CheckBox) checkboxLayout.findViewById(R.id.day2);
		if (m_RepDay[1] != null) m_RepDay[1].setChecked(m_bDays[1]);

		m_RepDay[2] = (CheckBox) checkboxLayout.findViewById(R.id.day3);
		if (m_RepDay[2] != null) m_RepDay[2].setChecked(m_bDays[2]);

		m_RepDay[3] = (CheckBox) checkboxLayout.findViewById(R.id.day4);
		if (m_RepDay[3] != null) m_RepDay[3].setChecked(m_bDays[3]);

		m_RepDay[4] = (CheckBox) checkboxLayout.findViewById(R.id.day5);
		if (m_RepDay[4] != null) m_RepDay[4].setChecked(m_bDays[4]);

		m_RepDay[5] = (CheckBox) checkboxLayout.findViewById(R.id.day6);
		if (m_RepDay[5] != null) m_RepDay[5].setChecked(m_bDays[5]);

		m_RepDay[6] = (CheckBox) checkboxLayout.findViewById(R.id.day7);
		if (m_RepDay[6] != null) m_RepDay[6].setChecked(m_bDays[6]);

		m_diaRepDay.setView(checkboxLayout);

		m_diaRepDay.setTitle("Repeat");
		m_diaRepDay.setIcon(android.R.drawable.ic_dialog_info);

		m_diaRepDay.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		m_diaRepDay.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean bIsSelectAllDays = true;

				// Copies all seven checkbox states into m_bDays; because they are written only
				// here, Cancel discards any checkbox changes.
				for (int i=0; i<7; i++) {
					m_bDays[i] = m_RepDay[i].isChecked() ;
					bIsSelectAllDays &= m_bDays[i];
				}
				m_btnRepeat.setText(GetRptDayString());
			}
		});    
	}

	public void Plug1Diagbox() {
		m_diaPlug = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View checkboxLayout = inflater.inflate(R.layout.plug_checkbox_list, null);

		// The checkbox labels come from tagDevLeds, so they show whatever names ReadPlanTask has
		// stored by the time the dialog is built.
		m_Plug[0] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug1);
		CheckBox chk1 = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug1);
		chk1.setText(tagDevLeds[0]);
		if (m_Plug[0] != null) m_Plug[0].setChecked(m_bPlugs[0]);

		m_Plug[1] = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug2);
		CheckBox chk2 = (CheckBox) checkboxLayout.findViewById(R.id.chk_plug2);
		chk2.setText(tagDevLeds[1]);
		if (m_Plug[1] != null) m_Plug[1].setChecked(m_bPlugs[1]);

		m_diaPlug.setView(checkboxLayout);

		m_diaPlug.setTitle("Plug");
		m_diaPlug.setIcon(android.R.drawable.ic_dialog_info);

		m_diaPlug.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		m_diaPlug.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Copies both checkbox states into m_bPlugs on OK and relabels the plug button.
				for (int i=0; i<2; i++) {
					m_bPlugs[i] = m_Plug[i].isChecked() ;
				}
				
				m_btnPlug.setText(GetPlugsString());
			}
		});    
	}

	/**
	 * Reads the two plug names from the device's settings page on a worker thread and reports 0 on
	 * success or -1 on any failure.
	 */
	private class ReadPlanTask extends AsyncTask<String, Void, Integer>
	{
		protected Integer doInBackground(String... strURLs) 
		{
			int i = 0;
			for (String url : strURLs) 
			{
				Connection.Response res;    
				try {
					// Sends a POST with a 1000 ms timeout; a slower reply throws and ends the task
					// with -1.
					res = Jsoup.connect(url).method(Connection.Method.POST).timeout(1000).execute();
					Document xmlDoc = res.parse(); //the response document
					Elements[] swAry = new Elements[2];

					for (i=1; i<=2; i++) {
						// Selects elements by the tag names sw1O and sw2O; only the first match of
						// each is used.
						swAry[i-1] = xmlDoc.select("sw"+Integer.toString(i)+"O");
					}

					for (i=0; i<2; i++) {
						// get(0) throws when a tag is missing, and the catch turns that into -1; a
						// name stored before the throw stays.
						tagDevLeds[i] = swAry[i].get(0).text();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Fail to read plan from LAN", e.toString());
					// Returning here ends the loop, so no later URL is read after a failure.
					return -1;
				}
			}
			return 0;
		}

		/**
		 * Shows the plug names read, or tells of a failed read.
		 */
		protected void onPostExecute(Integer nVal) 
		{
			// Runs on the UI thread, so the button can be relabeled with the names just read,
			// whether or not the read succeeded.
			m_btnPlug.setText(GetPlugsString());
			if (nVal < 0)
				Toast.makeText(getApplicationContext(), "Internet Error!", Toast.LENGTH_LONG).show();
		}
	}

}
