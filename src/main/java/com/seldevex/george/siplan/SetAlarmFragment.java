/*
 * Reads the three alarm thresholds from /?Setting into rows and lets the user pick a new value or
 * toggle a row. It then sends all three thresholds together, writing 0 for every row that is off.
 */
package com.seldevex.george.siplan;

import android.widget.ArrayAdapter;

import com.seldevex.hobo.sipcore.DevCommander;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

/**
 * Alarm tab of 8-outlet devices: temperature, current and humidity thresholds, each with its
 * on/off check box. A threshold of 0 on the device means that alarm is off.
 */
public class SetAlarmFragment extends SetListFragment<AlarmItem> implements SetupAlarmInterface {

    /**
     * KEYS, TITLES and DEFAULTS share positions: row 0 is temperature, row 1 current and row 2
     * humidity, matching Threshold(0..2) in SetupAlarm.
     */
    private static final String[] KEYS = {"tempT", "currT", "humiT"};
    private static final String[] TITLES = {"Temperature", "Current", "Humidity"};
    /** Shown, and sent when switched on, while the device has that alarm off. */
    private static final int[] DEFAULTS = {40, 10, 80};

    @Override
    protected ArrayAdapter<AlarmItem> CreateAdapter() {
        AlarmItemAdapter adapter = new AlarmItemAdapter(getActivity(), R.layout.alarm_item, m_Items);
        adapter.setCallback(this);
        return adapter;
    }

    @Override
    protected String[] Reads() {
        return new String[] {"/?Setting"};
    }

    @Override
    protected List<AlarmItem> Parse(Document[] xmlDocs) {
        List<AlarmItem> items = new ArrayList<AlarmItem>();
        String strTempUnit = xmlDocs[0].select("tempU").text();
        for (int i = 0; i < KEYS.length; i++) {
            // A missing or non-numeric tag throws here, and ReadTask then keeps the old rows.
            int nValue = Integer.parseInt(xmlDocs[0].select(KEYS[i]).text());
            // Example: tempT 0 gives an off row showing 40; tempT 35 gives an on row showing 35.
            items.add(new AlarmItem(nValue > 0, nValue > 0 ? nValue : DEFAULTS[i], strTempUnit));
        }
        return items;
    }

    @Override
    protected void OnRowClick(final int nPos) {
        // The picker is limited to 1..99, so a picked value never reads as off.
        Pick(TITLES[nPos], null, 1, 99, m_Items.get(nPos).m_nValue, new PickListener() {
            @Override
            public void Picked(int nValue) {
                // Looked up again: a read meanwhile replaces the rows.
                AlarmItem item = m_Items.get(nPos);
                item.m_nValue = nValue;
                item.m_bEnable = true;
                SetupAlarm();
            }
        });
    }

    @Override
    public void SetupAlarm() {
        // All three thresholds are always sent, so changing one row resends the current state of
        // the other two.
        Send(DevCommander.SetTempAlarmOnThreshold(Threshold(0)),
                DevCommander.SetCurrentAlarmOnThreshold(Threshold(1)),
                DevCommander.SetHumiAlarmOnThreshold(Threshold(2)));
    }

    private int Threshold(int nPos) {
        return m_Items.get(nPos).m_bEnable ? m_Items.get(nPos).m_nValue : 0;
    }
}
