/*
 * Reads /?Setting and /?Status into a mixed list of section, option and info rows whose positions
 * depend on the device type. A row tap opens a labelled picker, and the picked index becomes one
 * device command. Check-box changes reach UpdateOtherFromCloud, which sends the power-on-delay
 * switch and, except on type 1, the fan switch. Fan temperatures are stored as indexes into the
 * unit's label list, so FanBase is taken off on the way in and added back on the way out.
 */
package com.seldevex.george.siplan;

import android.widget.ArrayAdapter;

import com.seldevex.hobo.sipcore.DevCommander;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

/**
 * Other tab: power-on delay and auto fan (the check sections at positions 0 and 3), relay delay
 * and sequence, fan on and off temperatures, display mode and unit, and the device's MAC, type and
 * version. A SiP-F2 gets only the rows that apply to it.
 */
public class SetOtherFragment extends SetListFragment<OtherItem> implements UpdateInterface {

    /**
     * Kept as its own type because Parse sets m_strTempUnit on it and the fan helpers read it.
     */
    private OtherItemAdapter m_Adapter;

    @Override
    protected ArrayAdapter<OtherItem> CreateAdapter() {
        m_Adapter = new OtherItemAdapter(getActivity(), m_Items);
        m_Adapter.setCallback(this);
        m_Adapter.m_TYPE = m_TYPE;
        return m_Adapter;
    }

    @Override
    protected String[] Reads() {
        return new String[] {"/?Setting", "/?Status"};
    }

    private static int Read(Document xmlDoc, String strTag) {
        return Integer.parseInt(xmlDoc.select(strTag).text());
    }

    /** The fan labels start at 50 ℉ or 10 ℃. */
    private int FanBase() {
        // m_strTempUnit is 1 for Fahrenheit and 0 for Celsius, set by Parse from tempU.
        return m_Adapter.m_strTempUnit == 1 ? 50 : 10;
    }

    private String[] FanLabels() {
        return m_Adapter.m_strTempUnit == 1 ? EntityItem.FOnOffLabel_F : EntityItem.FOnOffLabel_C;
    }

    private int FanIndex(int nDegrees) {
        // Clamped to the label list, so a device value outside it shows as the first or last
        // label. Example: Tmax 35 in ℃ gives 35 - 10 = 25, and Tmax 5 gives 0.
        return Math.max(0, Math.min(FanLabels().length - 1, nDegrees - FanBase()));
    }

    @Override
    protected List<OtherItem> Parse(Document[] xmlDocs) {
        Document setting = xmlDocs[0];
        List<OtherItem> items = new ArrayList<OtherItem>();
        // Set before FanIndex runs below, since the fan base depends on it.
        m_Adapter.m_strTempUnit = setting.select("tempU").text().equalsIgnoreCase("F") ? 1 : 0;
        items.add(new SectionWCheckItem("Power On Delay", Read(setting, "POD") == 1));
        items.add(new Delay("Delay", Read(setting, "podelay")));
        // The index is inverted: seq 1 shows as option 0 and any other value as option 1, and
        // Picked sends option 0 as true.
        items.add(new SEQ("Sequence", Read(setting, "seq") == 1 ? 0 : 1));
        // Type 1 skips the fan and display rows, so the Device section moves up to position 3;
        // only other types have the Auto Fan check there.
        if (m_TYPE != 1) {
            items.add(new SectionWCheckItem("Auto Fan", Read(setting, "fanC") == 1));
            items.add(new FanOn("Fan On", FanIndex(Read(setting, "Tmax"))));
            items.add(new FanOff("Fan Off", FanIndex(Read(setting, "Tmin"))));
            items.add(new SectionItem("Display"));
            items.add(new SET("Display Mode", Read(setting, "dispMode")));
            // Option 0 is Fahrenheit, matching the "F" sent when 0 is picked.
            items.add(new TEMP("Temperature Unit", m_Adapter.m_strTempUnit == 1 ? 0 : 1));
        }
        items.add(new SectionItem("Device"));
        MAC mac = new MAC("MAC", 0);
        mac.m_strMacUnit = setting.select("MAC").text();
        TYPE type = new TYPE("TYPE", 0);
        type.m_strTypeUnit = xmlDocs[1].select("type").text();
        VER ver = new VER("VER", 0);
        ver.m_strVerUnit = setting.select("ver").text();
        items.add(mac);
        items.add(type);
        items.add(ver);
        return items;
    }

    @Override
    protected void OnRowClick(int nPos) {
        // A GetOptCount of 1 marks the info rows; they and the section rows open no picker.
        if (!(m_Items.get(nPos) instanceof EntityItem) || ((EntityItem) m_Items.get(nPos)).GetOptCount() == 1) {
            return; // sections, MAC, TYPE and VER pick nothing
        }
        final EntityItem item = (EntityItem) m_Items.get(nPos);
        String[] labels;
        if (item instanceof Delay) labels = EntityItem.PDfLabel;
        else if (item instanceof SEQ) labels = (m_TYPE == 1) ? EntityItem.DSeqLabel2 : EntityItem.DSeqLabel;
        else if (item instanceof SET) labels = EntityItem.DMLabel;
        else if (item instanceof TEMP) labels = EntityItem.DTempLabel;
        else labels = FanLabels();
        // The labels are indexed from 0, so the row's stored value is already a label index.
        Pick(item.GetLabel(), labels, 0, labels.length - 1, item.GetValue(), new PickListener() {
            @Override
            public void Picked(int nValue) {
                if (item instanceof Delay) Send(DevCommander.SetRelayDelay(nValue));
                else if (item instanceof SEQ) Send(DevCommander.SetRelaySequence(nValue == 0));
                else if (item instanceof SET) Send("dispMode=" + nValue);
                else if (item instanceof TEMP) Send(DevCommander.SetDisplayTempUnit(nValue == 0 ? "F" : "C"));
                else if (item instanceof FanOn) Send(DevCommander.TempAlarmTurnOnThreshold(nValue + FanBase()));
                else Send(DevCommander.TempAlarmTurnOffThreshold(nValue + FanBase()));
            }
        });
    }

    @Override
    public void UpdateOtherFromCloud() {
        // Position 0 is always the Power On Delay check row, which is why it is read by position.
        boolean bPowerOnDelay = ((SectionWCheckItem) m_Items.get(0)).mEnable;
        if (m_TYPE == 1) {
            Send(DevCommander.SwitchPowerOnDelay(bPowerOnDelay));
        } else {
            Send(DevCommander.SwitchPowerOnDelay(bPowerOnDelay),
                    DevCommander.SetFanOn(((SectionWCheckItem) m_Items.get(3)).mEnable));
        }
    }
}
