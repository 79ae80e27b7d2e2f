/*
 * Holds one alarm row's threshold, on flag, unit and icon; the three range methods render that
 * same threshold as the temperature, current or humidity row's text.
 */
package com.seldevex.george.siplan;

/**
 * One alarm row: its threshold, whether the alarm is on and its picture. Temperature follows the
 * device's unit ("C" or "F").
 */
class AlarmItem {
	public boolean m_bEnable;
	public int m_nImgId;
	public int m_nValue;
	public String m_strTempUnit;

	public AlarmItem(boolean bEnable, int nValue, String strTempUnit) {
		m_bEnable = bEnable;
		m_nValue = nValue;
		m_strTempUnit = strTempUnit;
		m_nImgId = R.drawable.ic_action_alarms;
	}

	public String GetTempRange() {
		// Example: 40 with unit "f" gives "> 40 ℉"; any unit text other than F, in either case,
		// shows ℃.
		return "> " + m_nValue + (m_strTempUnit.equalsIgnoreCase("F") ? " ℉" : " ℃");
	}

	public String GetCurrentRange() {
		return "> " + m_nValue + " A";
	}

	public String GetHumiRange() {
		return "> " + m_nValue + " %";
	}
}
