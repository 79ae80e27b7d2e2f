/*
 * A group entry over eight plugs. DisplayPlugs builds HTML with plug numbers 1 to 8, white when
 * selected and grey otherwise, and GetGroupID gives the group number as text.
 */
package com.seldevex.george.siplan;

class PlanItem2 {
	
	public int m_nGroup = 0;
	public boolean[] m_bPlugs = new boolean[8];

	public PlanItem2 ()
	{	
		m_nGroup = 0;
	}
	
	public String GetGroupID()
	{
		return(Integer.toString(m_nGroup));
	}	

	public String DisplayPlugs()
	{
		String strDisplay = "    ";
		for(int i = 0; i < 8; i++)	
		{	
		  if(m_bPlugs[i])
			strDisplay += "<font color=#FFFFFF>  " + Integer.toString(i+1) + "  </font>&nbsp;&nbsp;";
		  else
			strDisplay += "<font color=#939393>  " + Integer.toString(i+1) + "  </font>&nbsp;&nbsp;";  		
		}
		return(strDisplay);	
	}
}
