package com.seldevex.george.siplan;

class AlarmItem {
	public boolean m_bEnable;
	public int m_nImgId;

	public String GetTempRange() {
		return "";
	}

	public String GetCurrentRange() {
		return "";
	}

	public String GetHumiRange() {
		return "";
	}
}
