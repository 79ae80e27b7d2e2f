/*
 * Binds BoxItem rows to box_item views, showing each box's name cut to 13 characters and two
 * counts padded to two digits through CustomName. A given view is reused, but its text views are
 * looked up again on every call, and any that the layout lacks are skipped.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldevex.hobo.sipcore.BoxItem;

import java.util.ArrayList;

class BoxItemAdapter extends ArrayAdapter<BoxItem>{

    private ArrayList<BoxItem> m_Objects;
    private LayoutInflater inflater;

    public BoxItemAdapter(Context context, int textViewResourceId,
                              ArrayList<BoxItem> objects) {
        super(context, textViewResourceId, objects);
        this.m_Objects = objects;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            v = inflater.inflate(R.layout.box_item, null);
        }
        BoxItem i = m_Objects.get(position);
        if (i != null) {
            TextView tvNickName = (TextView) v.findViewById(R.id.box_name);
            TextView tvOkCnt = (TextView) v.findViewById(R.id.plug_list);
            TextView tvErrCnt = (TextView) v.findViewById(R.id.plan_desc);
            if (tvNickName != null){
                // A name longer than 13 characters becomes its first 13 characters plus "..."; the
                // item itself is stored as the view's tag.
                tvNickName.setText(CustomName.GetConstrainLengthText(i.GetBoxName(), 13));
                tvNickName.setTag(i);
            }
            if (tvOkCnt != null) {
                tvOkCnt.setText(CustomName.PadingHeadZero(i.GetNormalCnt()));
            }
            if (tvErrCnt != null) {
                tvErrCnt.setText(CustomName.PadingHeadZero(i.GetAlarmCnt()));
            }
        }
        return v;
    }
}
