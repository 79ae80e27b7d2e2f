/*
 * Holds one device's latest readings and settings as public fields: identity strings, four
 * eight-entry arrays (names, LED states and two group strings), two alarm flags, fan state,
 * electrical and climate readings, and integer settings. The constructor sizes the arrays and
 * zeroes the readings. The getters return fields, formatting temperature and its unit, and
 * PrintOutToLog writes every value to the Android log.
 */
package com.seldevex.george.siplan;

import android.util.Log;

public class DevASItem {
    public String m_strName;
    public String m_strMac;
    public String[] m_strLNameAry;
    public String[] m_bGroupAry1;
    public String[] m_bGroupAry2;
    public boolean[] m_bLedAry;
    /**
     * Index 0 is the temperature alarm and index 1 the current alarm, as PrintOutToLog labels
     * them.
     */
    public boolean[] m_bAlarmAry = new boolean[2];
    public boolean m_bFanSta;
    public float m_fCurrent;
    public float m_fVoltage;
    public float m_fHumi;
    public float m_fRackTemp;
    public float m_fW1;
    public float m_fPF1;
    /**
     * The constructor does not set this field, so it stays null until assigned, and
     * GetDevASTempUnit reads it.
     */
    public String m_strRackTempUnit;
    public String m_strType;
    public int m_nPoding;
    public int m_nDelay;
    public int m_nGroup1;
    public int m_nGroup2;
    public int m_nSwOn;

    public DevASItem(){
        m_bAlarmAry[0] = m_bAlarmAry[1] = false;
        m_bFanSta = false;
        // All four per-entry arrays get eight slots, so the loop in PrintOutToLog over m_bLedAry
        // can also index m_strLNameAry up to 7; entries of the String arrays start null.
        m_bLedAry = new boolean[8];
        m_bGroupAry1 = new String[8];
        m_bGroupAry2 = new String[8];
        m_strLNameAry = new String[8];
        m_fRackTemp = 0.0f;
        m_fVoltage = 0.0f;
        m_fCurrent = 0.0f;
        m_fHumi = 0.0f;
        m_fW1 = 0.0f;
        m_fPF1 = 0.0f;
        m_strMac = null;
        m_strName = null;    //Default DevAS name
        m_strType = null;
        m_nDelay = 0;
        m_nPoding = 0;
        m_nGroup1 = 0;
        m_nGroup2 = 0;
    }

    public String GetDevASMac(){
        return m_strMac;
    }
    public String GetDevASName(){
        return  m_strName;
    }
    public String GetDevASTemp(){
        // Formats with the default locale, so 23.456 gives "23.5", or "23,5" where the comma is
        // the decimal separator.
        return String.format("%.1f", m_fRackTemp);
    }
    public String GetDevASTempUnit(){
        // Call this only after m_strRackTempUnit is set; "c" or "C" gives the Celsius degree sign
        // and any other value gives the Fahrenheit sign.
        if(m_strRackTempUnit.equalsIgnoreCase("c")) return "\u2103";
        else return "\u2109";
    }
    public float GetDevASVol(){
        return m_fVoltage;
    }
    public float GetDevASCur(){
        return m_fCurrent;
    }
    public float GetDevASHumi(){
        return m_fHumi;
    }
    public float GetDevASWatt(){
        return m_fW1;
    }
    public float GetDevASPF(){
        return m_fPF1;
    }

    public void PrintOutToLog() {
        final String TAG = "DevASItem";
        Log.i(TAG,  "Name: " + m_strName);
        Log.i(TAG,  "Mac: " + m_strMac);
        for (int i = 0; i < m_bLedAry.length; i++) {
            Log.i(TAG, String.format("%s:LED%d(%b)", m_strLNameAry[i], i, m_bLedAry[i]));
        }
        Log.i(TAG, String.format("Temp Alarm:(%b)", m_bAlarmAry[0]));
        Log.i(TAG, String.format("Current Alarm:(%b)", m_bAlarmAry[1]));
        Log.i(TAG, String.format("Auto-Fan:(%b)", m_bFanSta));
        Log.i(TAG, String.format("Current:(%f)", m_fCurrent));
        Log.i(TAG, String.format("Humi:(%f)", m_fHumi));
        Log.i(TAG, String.format("Voltage:(%f)", m_fVoltage));
        Log.i(TAG, String.format("PF1:(%f)", m_fPF1));
        Log.i(TAG, String.format("W1:(%f)", m_fW1));
        // Appends the raw unit string, not the symbol from GetDevASTempUnit, so a null unit prints
        // as "null" here rather than throwing.
        Log.i(TAG, String.format("RackTemp: %f ",m_fRackTemp) + m_strRackTempUnit);
    }
}
