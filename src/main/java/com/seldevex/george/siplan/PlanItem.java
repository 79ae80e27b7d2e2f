/*
 * A weekly schedule entry: a start hour and minute, which of two plugs it drives, which days it
 * runs, a mode and an action code. The ...ToCloud methods flatten these fields into digit strings.
 * The Display methods build HTML text that shows chosen entries in white and unchosen ones in
 * grey.
 */
package com.seldevex.george.siplan;

import java.text.SimpleDateFormat;
import java.util.Date;

class PlanItem {
	
	public String m_PlanName = null;
	public int m_nMode = 0;
	public int m_Activate = 0;
	/**
	 * Hour then minute on a 24-hour clock, starting at 8:00.
	 */
	public int[] m_nBTimeAry = {8, 0};	
	public boolean[] m_bPlugs = new boolean[2];
	public boolean[] m_bDays = new boolean[7];
	public boolean m_bEnable = false;
	

	public PlanItem ()
	{	
		m_PlanName = null;
		m_Activate = 0;
		m_nMode = 0; 
	}
	
	public String GetBeginTime()
	{
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// Only the hour and minute are formatted, so the year and day passed to the old Date
		// constructor do not matter; the default gives "08:00".
		Date dtBegin = new Date(0, 0, 0, m_nBTimeAry[0], m_nBTimeAry[1]);
		return (timeFormat.format(dtBegin));
	}
	
	public String DisplayTime()
	{
		return(GetBeginTime());
	}
	
	public String CheckedPlugs()
	{
		String strList = "";
		// Plug numbers are one-based: plugs {true, true} give "12", {false, true} give "2", and no
		// plugs give an empty string.
		for(int i = 0; i < 2; i++)
			if(m_bPlugs[i])
				strList += Integer.toString(i+1);
		return(strList);
	}
	
	public String GetFunctionCodeToCloud()
	{
		return(m_bEnable?"1":"0");
	}
	
	public String GetActivateToCloud()
	{
		return(Integer.toString(m_Activate));
	}

	public String GetModeToCloud()
	{
		return(Integer.toString(m_nMode));
	}
	
	public String GetSwitchCodeToCloud()
	{
		String[] nCode = {null, null};
		if(m_bPlugs[0]) 
			nCode[0] = "1";
		else
			nCode[0] = "0";
		if(m_bPlugs[1])
			nCode[1] = "1";
		else
			nCode[1] = "0";
		return(nCode[0]+nCode[1]);
	}	

	public String GetWeekCodeToCloud()
	{
		String[] nCode = {null, null, null, null, null, null, null};
		
		// Index 0 is Sunday, matching ToDayString, so Monday to Friday gives "0111110".
		for(int i = 0; i < 7; i++)
		{
			if(m_bDays[i])
				nCode[i] = "1";
			else
				nCode[i] = "0";
		}
		return(nCode[0]+nCode[1]+nCode[2]+nCode[3]+nCode[4]+nCode[5]+nCode[6]);
	}

	public String DisplayPlugs()
	{
		String strDisplay = " ";
		for(int i = 0; i < 2; i++)				
		{
			
		  if(m_bPlugs[i])
			strDisplay += "<font color=#FFFFFF>" + Integer.toString(i+1) + "</font>&nbsp;&nbsp;";
		  else
			strDisplay += "<font color=#939393>" + Integer.toString(i+1) + "</font>&nbsp;&nbsp;";  	
		  // Three empty white font runs add padding after each plug number.
		  strDisplay += "<font color=#FFFFFF></font>&nbsp;&nbsp;";
		  strDisplay += "<font color=#FFFFFF></font>&nbsp;&nbsp;";
		  strDisplay += "<font color=#FFFFFF></font>&nbsp;&nbsp;";	
		
		}
		// 1 shows ON, 2 shows OFF, and any other value, including the default 0, shows RESET.
		if(m_Activate == 1)
		  strDisplay += "<font color=#FFFFFF>ON</font>&nbsp;&nbsp;";
		else if(m_Activate == 2)
		  strDisplay += "<font color=#FFFFFF>OFF</font>&nbsp;&nbsp;";	
		else				
		  strDisplay += "<font color=#FFFFFF>RESET</font>&nbsp;&nbsp;";
			
		return(strDisplay);	
	}
	
	private String ToDayString(int nInt)
	{
		String s="";
		// Values outside 0 to 6 give an empty string.
		switch(nInt)
		{
		  case 0:
			  s="SUN";
			  break;
		  case 1:
			  s="MON";
			  break;
		  case 2:
			  s="TUE";
			  break;
		  case 3:
			  s="WED";
			  break;
		  case 4:
			  s="THU";
			  break;
		  case 5:
			  s="FRI";
			  break;
		  case 6:
			  s="SAT";
			  break;			 
		}
		return(s);
	}
	
	public String DisplayWeeks()
	{		
		String strDisplay = " ";
		for(int i = 0; i < 7; i++)
		{
			if(m_bDays[i]) 
				strDisplay += "<font color=#FFFFFF>" + ToDayString(i)+ "</font>&nbsp;&nbsp;";
			else
				strDisplay += "<font color=#939393>" + ToDayString(i)+ "</font>&nbsp;&nbsp;";
		}
		return(strDisplay);
	}	
}
