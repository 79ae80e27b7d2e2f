/*
 * Adapts a list of PlanItem2 entries to an expandable list. Each group row is titled "Group"
 * followed by the entry's group ID, and its single child row shows the entry's plugs rendered from
 * HTML. Children come from a map keyed by group position, so the map and the list must use the
 * same indexes. The expand indicator only reports the tapped group position to the
 * UpdatePlanInterface2 set through setCallback; the adapter does not expand groups itself.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

class EPlanItemAdapter2 extends BaseExpandableListAdapter {

    private Context _context;
    private List<PlanItem2> _listDataHeader; // header titles
    private HashMap<Integer, PlanItem2> _listDataChild; // child data keyed by group position
    /**
     * Null until setCallback is called; while it is null, indicator taps do nothing.
     */
    private UpdatePlanInterface2 fpUpdatePlan;

    public EPlanItemAdapter2(Context context, List<PlanItem2> listDataHeader, HashMap<Integer, PlanItem2> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

	
	@Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Ignores the child position and looks up the map by group position, so each group has at
        // most one child object.
        return this._listDataChild.get(groupPosition);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
 
        final PlanItem2 i = (PlanItem2) getChild(groupPosition, childPosition);
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.plan_detail2, null);
        }
        
        // When the map has no entry for this group, the text view keeps its previous content.
        if(i != null){
        	TextView tvPlugs = (TextView)convertView.findViewById(R.id.plan_plugs2);
        	
        	if(tvPlugs != null)
        		tvPlugs.setText(Html.fromHtml(i.DisplayPlugs()));
        }
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// Reports one child once both collections exist, without checking whether the map holds
    	// this group's key.
    	if(_listDataChild == null){
    		Log.d("EPlanAdap", "Null listDataChild");
    		return 0;
    	}
    	else if(_listDataHeader == null){
    		Log.d("EPlanAdap", "Null listDataHeader");
    		return 0;
    	}
        return 1;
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
        // Positions double as ids, so hasStableIds returns false.
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final PlanItem2 item = (PlanItem2) getGroup(groupPosition);
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.plan_main2, null);
        }
        
        ImageView imgIndicator = (ImageView)convertView.findViewById(R.id.imgIndicator2);
        TextView txtDuration = (TextView)convertView.findViewById(R.id.plug_duration);

        // For a group ID of 3 the row reads "Group3", with no space.
        txtDuration.setText("Group"+item.GetGroupID());
        
        // Listener and tag are set on every bind so that a recycled convertView reports its
        // current group position.
        imgIndicator.setOnClickListener(OnIndicatorClicked);
        imgIndicator.setTag(groupPosition);
        
        if(isExpanded)
        	imgIndicator.setImageResource(R.drawable.ic_expand);
        else
        	imgIndicator.setImageResource(R.drawable.ic_collapse);
        
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Forwards the tagged group position; the callback decides whether that group expands or
     * collapses.
     */
    private View.OnClickListener OnIndicatorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView img = (ImageView)v;
            Integer nGID = (Integer)img.getTag();

            if( fpUpdatePlan != null)
                fpUpdatePlan.ChangeExpandableStaByGID( nGID);
        }
    };
    
    /**
     * Replaces any earlier callback; the listener reads the field at click time.
     */
    public void setCallback(UpdatePlanInterface2 callback) {
    	fpUpdatePlan = callback;
	}
}
