/*
 * Adapts a list of PlanItem objects to an expandable list. Each group row shows an item's name,
 * its time text and an enabled checkbox, and its single child row shows the item's plugs and weeks
 * rendered from HTML. Child data comes from a map keyed by group position, so the map and the list
 * must use the same indexes. Taps never expand rows or save anything by themselves: they update
 * the PlanItem and pass the group position to the UpdatePlanInterface given through setCallback.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

class EPlanItemAdapter extends BaseExpandableListAdapter {

    private Context _context;
	private List<PlanItem> _listDataHeader; // header titles
	private HashMap<Integer, PlanItem> _listDataChild; // child data keyed by group position
    /**
     * Optional: it stays null until setCallback is called, and while it is null both click
     * listeners skip the notification.
     */
    private UpdatePlanInterface fpUpdatePlan;
	
	public EPlanItemAdapter(Context context, List<PlanItem> listDataHeader, HashMap<Integer, PlanItem> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
	}
 
	
	@Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The child position is ignored: each group has one child, the map entry under the same
        // group position, or null if that key is absent.
        return this._listDataChild.get(groupPosition);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
 
        final PlanItem i = (PlanItem) getChild(groupPosition, childPosition);
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.plan_detail, null);
        }
        
        // With no map entry for this group, the text views are not touched and keep whatever they
        // showed before.
        if(i != null){
        	TextView tvPlugs = (TextView)convertView.findViewById(R.id.plan_plugs);
        	TextView tvWeeks = (TextView)convertView.findViewById(R.id.plan_weeks);
        	
        	if(tvPlugs != null)
        		tvPlugs.setText(Html.fromHtml(i.DisplayPlugs()));
        	if(tvWeeks != null)
        		tvWeeks.setText(Html.fromHtml(i.DisplayWeeks()));
        }
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	// Returns 1 whenever both collections exist, even when the map has no entry for this
    	// group; getChildView handles that case.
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
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final PlanItem item = (PlanItem) getGroup(groupPosition);
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.plan_main, null);
        }
        
        ImageView imgIndicator = (ImageView)convertView.findViewById(R.id.imgIndicator);
        TextView txtDesc = (TextView)convertView.findViewById(R.id.plan_desc);
        TextView txtDuration = (TextView)convertView.findViewById(R.id.plan_duration);
        CheckBox chkState = (CheckBox)convertView.findViewById(R.id.plan_state);
        
        // Listeners and tags are set again on every bind because convertView may have been
        // recycled from another position; the tag gives the click handlers the current group
        // position.
        imgIndicator.setOnClickListener(OnIndicatorClicked);
        imgIndicator.setTag(groupPosition);
        
        chkState.setOnClickListener(chkStaListener);
        chkState.setTag(groupPosition);
        
        txtDesc.setText(item.m_PlanName);
        txtDuration.setText(item.DisplayTime());
        chkState.setChecked(item.m_bEnable);
        
        // The icon follows the expanded state passed in by the list; the adapter keeps no
        // expansion state of its own.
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
    
    private View.OnClickListener chkStaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	CheckBox chk = (CheckBox)v;
        	
            Integer nPos = (Integer)chk.getTag();
            PlanItem item = (PlanItem)getGroup(nPos);
            // The checkbox has already toggled when onClick runs, so its new state is copied into
            // the item at the tagged position before the callback is told which position changed.
            item.m_bEnable = chk.isChecked();
            
            if(fpUpdatePlan != null)
	    		fpUpdatePlan.UpdatePlanFromCloud(nPos);
        }
    };
    
    private View.OnClickListener OnIndicatorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	ImageView img = (ImageView)v;
        	Integer nGID = (Integer)img.getTag();
        	
	    	// Expanding or collapsing is left to the callback, which gets the group position from
	    	// the tag; with no callback the tap does nothing.
	    	if( fpUpdatePlan != null)
	    		fpUpdatePlan.ChangeExpandableStaByGID( nGID);
        }
    };
    
    /**
     * Replaces any earlier callback; both listeners read the field on each click, so a new
     * callback applies from the next tap.
     */
    public void setCallback(UpdatePlanInterface callback) {
    	fpUpdatePlan = callback;
	}
}
