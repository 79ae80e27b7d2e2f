/*
 * Holds one rack's latest readings and its identity for display in the rack list. The readings are
 * temperature, current, humidity, an occupancy count and an alarm code. Callers write the public
 * fields directly, and only the name and password have setters. The getters feed RankItemAdapter.
 * GetRankTempRange adds a unit sign chosen by m_strTempUnit, and PrintOutToLog dumps everything to
 * the debug log.
 */
package com.seldevex.george.siplan;

import android.util.Log;

class RankItem {
    public float m_fRackTemp = 0;
    public float m_fCurrent = 0;
    public float m_fHumi    = 0;
    public String m_strMac  = null;
    public String m_strName = null;
    /**
     * Must be non-null before GetRankTempRange runs, since it is compared there without a check.
     * "c" in either case means Celsius; any other value means Fahrenheit.
     */
    public String m_strTempUnit;

    public int m_nNumOnSta  = 0;
    /**
     * RankItemAdapter reads this as one flag per decimal digit: ones for current, tens for
     * humidity, hundreds for temperature.
     */
    public int m_nAlarmSta  = 0;

    public String m_strIP   = null;
    /**
     * A value of 1 gives the row another layout in group 1 and hides the temperature, current and
     * humidity fields.
     */
    public int m_TYPE = 0;

    public String m_strPassword = "N/A";
    public String version = null;

    public RankItem() {
    }

    public String GetMac() {
        return m_strMac;
    }

    public String GetIP() {
        return m_strIP;
    }

    public int GetTYPE() {
        return m_TYPE;
    }

    public String GetRankName() {
        return m_strName;
    }

    public String GetRackPassword() {
        return  m_strPassword;
    }

    public String GetVersion() { return version ; }

    public void SetRankName(String strName) { m_strName = strName;}

    public void SetPassword(String strPassword) {
        m_strPassword = strPassword;
    }

    public String GetPassword() { return m_strPassword; }

    /**
     * Example: 23.46 with unit "C" gives "23.5℃", and with "F" gives "23.5℉". String.format uses
     * the default locale, so the decimal mark can differ.
     */
    public String GetRankTempRange() {
        if(m_strTempUnit.equalsIgnoreCase("c")){
            return String.format("%.1f℃", m_fRackTemp);
        }else{
            return String.format("%.1f℉", m_fRackTemp);
        }
    }

    public float GetRankCur() {
    return m_fCurrent;
    }

    public float GetRankHumi() {
    return m_fHumi;
    }

    public int GetNumOnSta() {
    return m_nNumOnSta;
    }

    public int GetAlarmSta() {
    return m_nAlarmSta;
    }

    public void PrintOutToLog() {
        String TAG = "DevASItem";
        Log.d(TAG, "Mac: " + m_strMac);
        Log.d(TAG, "Name: " + m_strName);
        // The password itself is never written to the log
        Log.d(TAG, "Password: " + (m_strPassword == null ? "null" : "****"));
        Log.d(TAG, String.format("Current:(%f)", m_fCurrent));
        Log.d(TAG, String.format("Humi:(%f)", m_fHumi));
        Log.d(TAG, String.format("RackTemp:(%f) ", m_fRackTemp) + m_strTempUnit);
        Log.d(TAG, String.format("#OnSta:(%d)", m_nNumOnSta));
        Log.d(TAG, String.format("Alarm:(%d)", m_nAlarmSta));
    }
}
