/*
 * Binds AlarmItem rows to alarm_item views, showing each item's on/off state, its image and a
 * range text chosen by row position and TYPE. Views are recycled through a ViewHolder stored in
 * the view's tag, and the holder records which row it currently shows. Tapping a row's check box
 * writes the new state straight into the item list, updates the ON/OFF text, and then calls the
 * callback given to setCallback, if one was set.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class AlarmItemAdapter extends ArrayAdapter<AlarmItem>{

    public static class ViewHolder {
        TextView txtSwSta, txtSelRange;
        ImageView img;
        CheckBox chkSta;
        /**
         * Position of the row this view shows now, set on every getView.
         */
        Integer nPos;
    }
    /**
     * Chooses which range text appears. With 1, only row 0 gets one, the current range. With any
     * other value, row 0 shows the temperature range, row 1 the current range, and every later row
     * the humidity range.
     */
    public int TYPE = 0;

    private static ImageButton mCurButton = null;
    /**
     * The same list that is passed to ArrayAdapter; it is read here directly by position.
     */
    private ArrayList<AlarmItem> m_Objects;
    private LayoutInflater inflater;
    private SetupAlarmInterface fpSetupAlarm;



    public AlarmItemAdapter(Context context, int textViewResourceId,
                           ArrayList<AlarmItem> objects) {
        super(context, textViewResourceId, objects);
        this.m_Objects = objects;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {
            v = inflater.inflate(R.layout.alarm_item, null);
            viewHolder = new ViewHolder();
            viewHolder.txtSwSta = (TextView) v.findViewById(R.id.txtSwSta);
            viewHolder.chkSta = (CheckBox) v.findViewById(R.id.chkSta);
            viewHolder.img = (ImageView) v.findViewById(R.id.imgDev);
            viewHolder.txtSelRange = (TextView) v.findViewById(R.id.txtSelRange);
            // A single listener serves every row; it finds its row through the holder stored as
            // the check box's tag.
            viewHolder.chkSta.setOnClickListener(chkStaListener);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // A reused row view takes this position, for its range text and its check box.
        viewHolder.nPos = position;
        AlarmItem i = m_Objects.get(position);
        if (i != null) {
            if (i.m_bEnable) {
                viewHolder.txtSwSta.setText("ON");
            } else {
                viewHolder.txtSwSta.setText("OFF");
            }
            if(TYPE==1) {
                if(viewHolder.nPos == 0)
                    viewHolder.txtSelRange.setText(i.GetCurrentRange());
            }else{
                if (viewHolder.nPos == 0)
                    viewHolder.txtSelRange.setText(i.GetTempRange());
                else if (viewHolder.nPos == 1) {
                    viewHolder.txtSelRange.setText(i.GetCurrentRange());
                } else{
                    viewHolder.txtSelRange.setText(i.GetHumiRange());
                }
            }
            viewHolder.chkSta.setChecked(i.m_bEnable);
            viewHolder.img.setImageResource(i.m_nImgId);
            viewHolder.txtSelRange.setTag(i);
            viewHolder.img.setTag(i);
            // The check box holds the holder rather than the item, so a click reads nPos and edits
            // whichever item the recycled view shows at that moment.
            viewHolder.chkSta.setTag(viewHolder);
            viewHolder.txtSwSta.setTag(i);
        }
        return v;
    }

    private View.OnClickListener chkStaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CheckBox chk = (CheckBox) v;
            ViewHolder viewHolder = (ViewHolder) chk.getTag();
            // m_bEnable is changed on the list's own item, so the next getView for this row shows
            // the new state.
            AlarmItem item = m_Objects.get(viewHolder.nPos);
            item.m_bEnable = chk.isChecked();

            if (item.m_bEnable) {
                viewHolder.txtSwSta.setText("ON");
            } else {
                viewHolder.txtSwSta.setText("OFF");
            }

            // The callback runs after the item and the text have been updated; when no callback is
            // set, the change stays in the list only.
            if(fpSetupAlarm!=null){
                fpSetupAlarm.SetupAlarm();
            }
        }
    };

    public void setCallback(SetupAlarmInterface callback) {
        fpSetupAlarm = callback;
    }
}
