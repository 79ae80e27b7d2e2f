/*
 * Lists one row per outlet, with its name from /?Setting and its ping address and on flag from
 * /?RAPR. Tapping a row edits the address. UpdatePinFromCloud, which is also the callback given to
 * the adapter, sends that outlet's whole entry back as one WAPR command, and the read that follows
 * replaces the rows.
 */
package com.seldevex.george.siplan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

/**
 * APRst tab: per outlet the address it pings and whether that is on, read from /?RAPR (entries
 * "1-8.8.8.8", first character 1 when on) and written back with /?WAPR=<outlet>-<0|1>-<address>.
 */
public class SetPinFragment extends SetListFragment<PinItem> implements UpdatePinInterface {

    @Override
    protected ArrayAdapter<PinItem> CreateAdapter() {
        PinItemAdapter adapter = new PinItemAdapter(getActivity(), R.layout.tbl_pin_item, m_Items);
        adapter.setCallback(this);
        return adapter;
    }

    @Override
    protected String[] Reads() {
        return new String[] {"/?Setting", "/?RAPR"};
    }

    @Override
    protected List<PinItem> Parse(Document[] xmlDocs) {
        List<PinItem> items = new ArrayList<PinItem>();
        // Type 1 has two outlets and every other type eight; the tags are 1-based, sw1..sw8 and
        // sw1O..sw8O.
        int nOutlets = (m_TYPE == 1) ? 2 : 8;
        for (int i = 1; i <= nOutlets; i++) {
            String strEntry = xmlDocs[1].select("sw" + i).text();
            items.add(new PinItem(xmlDocs[0].select("sw" + i + "O").text(),
                    strEntry.substring(strEntry.indexOf('-') + 1), strEntry.startsWith("1")));
        }
        return items;
    }

    @Override
    protected void OnRowClick(final int nPos) {
        AlertDialog.Builder addressDialog = new AlertDialog.Builder(getActivity());
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.change_name_dialog, null);
        final EditText address = (EditText) dialogLayout.findViewById(R.id.name);
        address.setText(m_Items.get(nPos).m_strIP);
        addressDialog.setView(dialogLayout);
        addressDialog.setTitle(m_Items.get(nPos).m_strName);
        addressDialog.setIcon(android.R.drawable.ic_dialog_info);
        addressDialog.setNegativeButton("Cancel", null);
        addressDialog.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is changed before sending so the command carries the new address; the
                // read that follows shows what the device kept.
                m_Items.get(nPos).m_strIP = address.getText().toString();
                UpdatePinFromCloud(nPos);
            }
        });
        addressDialog.show();
    }

    @Override
    public void UpdatePinFromCloud(Integer nChIdx) {
        PinItem item = m_Items.get(nChIdx);
        Send("WAPR=" + (nChIdx + 1) + "-" + item.GetEnableCode() + "-" + item.m_strIP);
    }
}
