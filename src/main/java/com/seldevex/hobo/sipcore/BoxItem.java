/*
 * Plain value holder for one box: its ID, display name, and counts of normal and alarm items. The
 * no-argument constructor fills in placeholders, and every field can be read or replaced through
 * getters and setters.
 */
package com.seldevex.hobo.sipcore;

public class BoxItem {

	private String m_strNickName;
	private String m_strID;
	private int m_nNormal;
	private int m_nAlarm;
	
	/**
	 * Default object: both strings are "Undefined" and both counts are zero until the setters are
	 * called.
	 */
	public BoxItem(){
		m_strNickName = "Undefined";
		m_strID = "Undefined";
		m_nNormal = 0;
		m_nAlarm = 0;
	}
	
	public BoxItem(String strID,String strNickName, int nNormal,int nAlarm){
		
		m_strID = strID;
		m_strNickName = strNickName;
		m_nNormal = nNormal;
		m_nAlarm = nAlarm;
	}
	
	public String GetBoxID(){
		return m_strID;
	}
	
	public void SetBoxID(String strVal){
		m_strID = strVal;
	}
	
	public String GetBoxName(){
		return m_strNickName;
	}
	
	public void SetBoxName(String strVal){
		m_strNickName = strVal;
	}
	
	public int GetNormalCnt(){
		return m_nNormal;
	}
	
	public void SetNormalCnt(int nVal){
		m_nNormal = nVal;
	}
	
	public int GetAlarmCnt(){
		return m_nAlarm;
	}
	
	public void SetAlarmCnt(int nVal){
		m_nAlarm = nVal;
	}
	
}
