package com.seldevex.george.siplan;

class PinItem {
	public boolean m_bEnable;
	public String m_strIP;
	public String m_strName;
	
	public PinItem ()
	{	
		m_bEnable = false;
		m_strIP = "0.0.0.0";
		m_strName = " ";
	}
	
	public PinItem (String strName, String strIP, boolean bVal)
	{		
		m_bEnable = bVal;
		m_strIP = strIP;
		m_strName = strName;
	}	
	
	/**
	 * Returns "1" when enabled, "0" otherwise.
	 */
	public String GetEnableCode()
	{
		return(m_bEnable?"1":"0");
	}	
	
}
