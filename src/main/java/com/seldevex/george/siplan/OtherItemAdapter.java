/*
 * Binds a mixed list of OtherItem rows to views, choosing a layout and a cast from each item's
 * GetItemType. Section rows show a title, checkable section rows also bind a check box, and every
 * entity kind fills a title and a value text from the item. FanOn and FanOff rows read
 * m_strTempUnit and the SEQ row reads m_TYPE, so callers set those fields and refresh the list to
 * change what is shown. Ticking a section check box writes the new state back into the item and
 * then calls the callback given to setCallback.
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

class OtherItemAdapter extends ArrayAdapter<OtherItem> {
	
	/**
	 * Kept so that getView and the check listener can index rows by position.
	 */
	private ArrayList<OtherItem> m_Objects;
	private LayoutInflater inflater;
	/**
	 * Temperature unit for the fan rows: 1 gives Fahrenheit labels, while 0 (the default) or any
	 * other value gives Celsius.
	 */
	public Integer m_strTempUnit=0; 
	/**
	 * Passed to SEQ.GetString for the sequence row.
	 */
	public Integer m_TYPE=0;   
	private UpdateInterface fpUpdate;

    
	public OtherItemAdapter(Context context, ArrayList<OtherItem> objects) {
		super(context, 0, objects);
		m_Objects = objects;
		inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );		

	}
	 

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused: every handled kind inflates a fresh view below, and a null
		// item returns convertView unchanged.
		View v = convertView;
		 
		
		OtherItem item = m_Objects.get(position);

		
		if (item != null) {			
			  
			// The cast in each case relies on the item's class matching the kind it reports; a
			// mismatch throws ClassCastException.
			switch(item.GetItemType())
			{
			  case SECTION:
				  {	
				    	SectionItem si=(SectionItem)item;    
					    v = inflater.inflate(R.layout.section_item, null);					    
					    v.setOnClickListener(null);
					    v.setOnLongClickListener(null);
					    v.setLongClickable(false);
					    
					    final TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(si.mTitle);
					    
				  } 
				  break;
			  case SECTION_WITH_CHECK:
				  {				    	
					    SectionWCheckItem sci =(SectionWCheckItem)item;						    
					    v = inflater.inflate(R.layout.section_check_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(sci.mTitle);
					    
					    CheckBox chkSta=(CheckBox)v.findViewById(R.id.sw);					 
					    
					    chkSta.setOnClickListener(chkStaListener);
					    // The position tag is the listener's only link back to the row, so it is
					    // set on every bind.
					    chkSta.setTag(Integer.valueOf(position));
					    // setChecked only syncs the box to the model. It does not fire the click
					    // listener, so binding never calls the callback.
					    chkSta.setChecked(sci.mEnable); 					    
				  } 
				  break;
			  case ENTITY:
				  {
					    EntityItem ei =(EntityItem)item;						    
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(ei.GetLabel());
					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(ei.GetString());
				  } 
				  break;
			  case ENTITY_FANON:
				  {
					    FanOn fa =(FanOn)item;						    
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(fa.GetLabel());
					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    // The label depends on the adapter's unit; with the default of 0, a value
					    // of 15 shows "25 ℃".
					    ValueView.setText(fa.GetString(m_strTempUnit));
					    
				  } 
				  break;
			  case ENTITY_FANOFF:
				  {
					    FanOff fo =(FanOff)item;						    
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(fo.GetLabel());
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(fo.GetString(m_strTempUnit));
						    
				  } 
				  break; 
			  case ENTITY_DELAY:
				  {					
					    Delay d =(Delay)item;						    
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(d.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(d.GetString());  				    
				  } 
				  break; 
			  case ENTITY_SEQ:
				  {					
					    SEQ seq =(SEQ)item;						    
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(seq.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    // The SEQ row takes m_TYPE rather than the temperature unit.
					    ValueView.setText(seq.GetString(m_TYPE));  				    
				  } 
				  break; 
			  case ENTITY_SET:
				  {					
					    SET set=(SET)item;
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(set.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(set.GetString());  				    
				  } 
				  break;
			  case  ENTITY_TEMP:
				  {					
					    TEMP temp=(TEMP)item;
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(temp.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(temp.GetString());  				    
				  } 
				  break;
			  case  ENTITY_MAC:
				  {					
					    MAC mac=(MAC)item;
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(mac.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    // This text may be null if m_strMacUnit was never set on this item.
					    ValueView.setText(mac.GetString());  				    
				  } 
				  break;

			  case  ENTITY_TYPE:
				  {					
					    TYPE type=(TYPE)item;
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(type.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(type.GetString());  				    
				  } 
				  break;
				  
				  
			  case  ENTITY_VER:
				  {					
					    VER ver=(VER)item;
					    v = inflater.inflate(R.layout.entity_item, null);
					    TextView TitleView=(TextView)v.findViewById(R.id.title);
					    TitleView.setText(ver.GetLabel());					    
					    TextView ValueView=(TextView)v.findViewById(R.id.val);
					    ValueView.setText(ver.GetString());  				    
				  } 
				  break;
				  
				  
				 
			}
		}

		return v;
	}
     
	
	// Only the section rows at positions 0 and 3 carry a check box
	private View.OnClickListener chkStaListener =new View.OnClickListener()		
	{
		@Override
		public void onClick(View v) {
			
		  final CheckBox chk=(CheckBox)v;
		  Integer nPos=(Integer)chk.getTag();
		  
		  if(nPos == 0 || nPos == 3)
		  {
		  	// The item at these positions must be a SectionWCheckItem, or the cast fails.
		  	SectionWCheckItem item =(SectionWCheckItem)m_Objects.get(nPos);
			  
		  	// The model is updated before the callback runs, so the callback sees the new state.
		  	item.mEnable = chk.isChecked();
						            	
            if(fpUpdate != null)
            {
              fpUpdate.UpdateOtherFromCloud();
            }  
		  } 
		}
		
	};

	 
   /**
    * Without a callback, ticks still change the items, but nothing else is notified.
    */
   public void setCallback(UpdateInterface otherCallback) {
	  fpUpdate = otherCallback;
     }
			
}
