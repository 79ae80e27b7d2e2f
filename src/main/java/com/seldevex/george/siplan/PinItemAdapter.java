/*
 * Shows PinItem rows with a name, an address and a check box, reusing recycled views. Ticking a
 * box writes the state into that item and then passes its position to the UpdatePinInterface
 * callback, if one is set.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

class PinItemAdapter extends ArrayAdapter<PinItem> {

	private ArrayList<PinItem> m_Objects;
	private UpdatePinInterface fpUpdatePin;

	public PinItemAdapter(Context context, int textViewResourceId,
			ArrayList<PinItem> objects) {
		super(context, textViewResourceId, objects);
		m_Objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A view is inflated only when there is no recycled view to reuse.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.tbl_pin_item, null);
		}

		PinItem i = m_Objects.get(position);

		if (i != null) {

			TextView txtName = (TextView) v.findViewById(R.id.textView1);
			TextView txtIP = (TextView) v.findViewById(R.id.textView2);
			CheckBox chkSta = (CheckBox) v.findViewById(R.id.checkBox1);

			// The listener and tag are rebound each time because a recycled view may have shown
			// another position.
			chkSta.setOnClickListener(chkStaListener);
			chkSta.setTag(Integer.valueOf(position));

			if (txtName != null)
				txtName.setText(i.m_strName);

			if (txtIP != null)
				txtIP.setText(i.m_strIP);

			if (chkSta != null) {
				chkSta.setChecked(i.m_bEnable);
			}
		}

		return v;
	}

	private View.OnClickListener chkStaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final CheckBox chk = (CheckBox) v;
			Integer nPos = (Integer) chk.getTag();

			// The tick is written into the model first, so the callback for this position reads
			// the new state.
			PinItem item = m_Objects.get(nPos);

			item.m_bEnable = chk.isChecked();

			if (fpUpdatePin != null) {
				fpUpdatePin.UpdatePinFromCloud(nPos);
			}
		}

	};

	public void setCallback(UpdatePinInterface pinCallback) {
		fpUpdatePin = pinCallback;
	}

}
