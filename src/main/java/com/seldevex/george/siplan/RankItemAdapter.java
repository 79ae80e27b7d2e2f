/*
 * Feeds an expandable list of racks, with group titles taken from a list of header strings. Each
 * group's children are the RankItem list stored in a map under that title. getChild,
 * getChildrenCount and getChildView each look up the title first and then index the map, so both
 * collections must stay in step. Group 0 gets a red header and alarm colouring. Group 1 uses the
 * normal row layouts, and every other group uses the alarm layout. When m_PW is 1, getChildView
 * waits for the data to arrive before it builds a row.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class RankItemAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * The order of this list sets the group positions, and positions 0 and 1 get special handling
     * below.
     */
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, ArrayList<RankItem>> _listDataChild;
    private ChangeNameInterface fpChangeRackName;
    /**
     * Set to 1 to make getChildView poll for data before it builds each row.
     */
    public Integer m_PW = 0;

    public RankItemAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, ArrayList<RankItem>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {



        // The block sleeps 500 ms, then polls every 500 ms until the map, this group's list and
        // the item's MAC are all present. It then prints the positions and sizes to stdout. The
        // wait runs on whatever thread calls getChildView.
        if(m_PW == 1) {
            System.out.println("====================Start===========================");
            try {
                Thread.sleep(500);                 //1000 milliseconds is one second.
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            // Wait until the child data has been filled in
            while(true){
                if(_listDataChild.size() == 0){
                    try {
                        Thread.sleep(500);                 //1000 milliseconds is one second.
                    } catch(InterruptedException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }else{
                    break;
                }
            }

            // Polls until this group's list has at least one entry.
            while(true){
                if(_listDataChild.get(this._listDataHeader.get(groupPosition)).size() == 0){
                    try {
                        Thread.sleep(500);                 //1000 milliseconds is one second.
                    } catch(InterruptedException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }else{
                    break;
                }
            }

            // A non-null MAC is taken as the sign that the item has been filled in.
            while(true){
                if(_listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition).GetMac() == null){
                    try {
                        Thread.sleep(500);                 //1000 milliseconds is one second.
                    } catch(InterruptedException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }else{
                    break;
                }
            }

            System.out.println("groupPosition = " + groupPosition);
            System.out.println("childPosition = " + childPosition);
            System.out.println("getChildrenCount(groupPosition) = " + getChildrenCount(groupPosition));
            System.out.println("this._listDataHeader.size()) = " + _listDataHeader.size());
            System.out.println("this._listDataHeader.get(groupPosition) = " + _listDataHeader.get(groupPosition));
            System.out.println("this._listDataChild.get(this._listDataHeader.get(groupPosition)).size = " + _listDataChild.get(_listDataHeader.get(groupPosition)).size());
            System.out.println("this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).GetMac() = " + _listDataChild.get(_listDataHeader.get(groupPosition)).get(childPosition).GetMac());
            System.out.println("====================End===========================");
        }



        // A fresh view is inflated below for every non-null item, so convertView is only handed
        // back when the item is null.
        View v = convertView;
        final RankItem i = (RankItem) getChild(groupPosition, childPosition);

        if (i != null) {
            LayoutInflater infalInflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group 1 picks between two normal layouts by item type, and every other group gets
            // the alarm layout.
            if (1 == groupPosition) {
                if (i.GetTYPE() == 1)
                    v = infalInflater.inflate(R.layout.tbl_rank_normal_item_f2, null);
                else
                    v = infalInflater.inflate(R.layout.tbl_rank_normal_item, null);
            } else {
                // alarm page
                v = infalInflater.inflate(R.layout.tbl_rank_alarm_item, null);
            }
            TextView tvName = (TextView) v.findViewById(R.id.rank_name);
            TextView tvOnSta = (TextView) v.findViewById(R.id.rank_onsta);

            if (tvName != null) {
                tvName.setText(i.GetRankName());
                // The MAC is stored as the tag of the name view, which ties the row back to its
                // rack.
                tvName.setTag(i.GetMac());

            }

            // Type-1 items show only the name and the occupancy count. All other types also fill
            // in the three readings.
            if(i.GetTYPE() != 1){
                TextView tvTemp = (TextView) v.findViewById(R.id.rank_temp);
                TextView tvCur = (TextView) v.findViewById(R.id.rank_current);
                TextView tvHumi = (TextView) v.findViewById(R.id.rank_humi);

                if (tvTemp != null) {
                    tvTemp.setText(i.GetRankTempRange());
                }

                if (tvCur != null) {
                    // Float.toString renders, for example, 12.5 as "12.5", which gives "12.5A".
                    tvCur.setText(Float.toString(i.GetRankCur()) + "A");
                }

                if (tvHumi != null) {
                    tvHumi.setText(Float.toString(i.GetRankHumi()) + "%");
                }

                // Alarm colouring is applied only in group 0, the group whose header is drawn red.
                if (groupPosition == 0) {
                    // Each decimal digit of the code is one flag. Example: 110 gives 110%10=0,
                    // 110%100=10 and 110%1000=110, so humidity and temperature turn red while
                    // current keeps its layout colour.
                    int alarm_now = i.GetAlarmSta();

                    if ((alarm_now % 10) >= 1) {
                        if (tvCur != null)
                            tvCur.setTextColor(Color.parseColor("#FFFF0000")); // Alarm status A0-A3
                    }

                    if ((alarm_now % 100) >= 10) {
                        if (tvHumi != null)
                            tvHumi.setTextColor(Color.parseColor("#FFFF0000")); // Alarm status H0-H3
                    }

                    if ((alarm_now % 1000) >= 100) {
                        if (tvTemp != null)
                            tvTemp.setTextColor(Color.parseColor("#FFFF0000")); // Alarm status T0-T3
                    }
                }
            }

            if (tvOnSta != null) {
                tvOnSta.setText(Integer.toString(i.GetNumOnSta()));
            }
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returning 0 when either collection is null lets the list show no children instead of
        // throwing.
        if (null == _listDataChild) {
            Log.d("Rank.Adap", "Null listDataChild");
            return 0;
        }
        if (null == _listDataHeader) {
            Log.d("Rank.Adap", "Null listDataHeader");
            return 0;
        }
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Headers reuse convertView because only the image changes from one position to the next.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rank_item_header, null);
        }

        ImageView imgHeader = (ImageView) convertView.findViewById(R.id.imgListHeader);
        if (imgHeader != null) {
            // Group 0 gets the red header and every other group gets the green one.
            if (groupPosition == 0) {
                imgHeader.setImageResource(R.drawable.dev_header_red);
            } else {
                imgHeader.setImageResource(R.drawable.dev_header_green);
            }
        }
        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not follow an item when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCallback(ChangeNameInterface callback){
        fpChangeRackName = callback;
    }
}
