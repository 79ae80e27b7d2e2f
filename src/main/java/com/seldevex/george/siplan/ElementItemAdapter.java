/*
 * Binds ElementItem rows to one of two row layouts, chosen by m_TYPE, and reuses row views through
 * a ViewHolder kept in each view's tag. Each bind sets the switch icon, device image, schedule and
 * APR markers and the name, and tags the clickable images with the row position. Clicks on the
 * device image or the switch icon pass that position to the callbacks set through setCallback and
 * setCallback2.
 */
package com.seldevex.george.siplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ElementItemAdapter extends ArrayAdapter<ElementItem> {
	private ArrayList<ElementItem> m_Objects;
	public Integer m_TYPE = 0; //1: element_list_item2 layout, 0: element_list_item layout
	private LayoutInflater inflater;
	/**
	 * Image URLs indexed by row position; there must be an entry for every position in m_Objects.
	 */
	private String[] ImageUrls;
	public ImageLoader imageLoader;
	private ChangeDevImageInterface fpChangeDevImage;
	private ChangePlugStaInterface  fpChangePlugSta;

	public ElementItemAdapter(Context context, int textViewResourceId, ArrayList<ElementItem> objects, String[] ImageUrls) {
		super(context, textViewResourceId, objects);
		this.m_Objects = objects;
		this.ImageUrls = ImageUrls;
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Image Loader intialize;
		imageLoader = new ImageLoader(getContext().getApplicationContext());

	}
	
	public void ClearLoadedImage()
	{
		imageLoader.clearCache(); 
	}

	/**
	 * Caches a row's child views so that a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		ImageView imgDev;
        TextView txtName;
        ImageView imgSta;
        ImageView imgSch;
        ImageView imgAPR;
        Integer nPos;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View v = convertView;
		// A null convertView means there is no row to reuse, so a layout is inflated and its click
		// listeners attached once here.
		if (v == null) {
			if (m_TYPE==1) {
				v = inflater.inflate(R.layout.element_list_item2, null);
			} else {
				v = inflater.inflate(R.layout.element_list_item, null);
			}
            viewHolder = new ViewHolder();
            viewHolder.imgDev = (ImageView) v.findViewById(R.id.imgDev);
            viewHolder.txtName = (TextView) v.findViewById(R.id.txtName);
            viewHolder.imgSta = (ImageView) v.findViewById(R.id.imgSta);
            viewHolder.imgSch = (ImageView) v.findViewById(R.id.imgPlan);
            if (m_TYPE==1) {
	            viewHolder.imgSch = (ImageView) v.findViewById(R.id.imgPlan);
	        }
            viewHolder.imgAPR = (ImageView) v.findViewById(R.id.imgAPR);
            viewHolder.nPos = position;
            viewHolder.imgDev.setOnClickListener(imgDevListener);
            viewHolder.imgSta.setOnClickListener(SwPlugStaListener);
            v.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) v.getTag();
        }
		
		ElementItem i = m_Objects.get(position);
		if (i != null) {
			// A SwitchSta of 0 picks an off icon and any other value an on icon; IsFanConnected
			// chooses between the switch and fan images.
			if (i.SwitchSta==0) {
				if (!i.IsFanConnected)
					viewHolder.imgSta.setImageResource(R.drawable.sw_off);
				else
					viewHolder.imgSta.setImageResource(R.drawable.fan_off);
			} else {
				if (!i.IsFanConnected)
					viewHolder.imgSta.setImageResource(R.drawable.sw_on);
				else
					viewHolder.imgSta.setImageResource(R.drawable.fan_on);
			}
            // ImageLoader loads the device image for this position into imgDev.
            imageLoader.DisplayImage(ImageUrls[position], viewHolder.imgDev);
            
			viewHolder.imgSch.setVisibility(i.SchSta==0 ? View.INVISIBLE : View.VISIBLE);
			viewHolder.imgAPR.setVisibility(i.APRSta==0 ? View.INVISIBLE : View.VISIBLE);
			viewHolder.txtName.setText(i.Name);
			// Positions are re-tagged on every bind because recycled views move between rows; the
			// click listeners read these tags.
			viewHolder.txtName.setTag(Integer.valueOf(position));
			viewHolder.imgDev.setTag(Integer.valueOf(position));
			viewHolder.imgSta.setTag(Integer.valueOf(position));
		}
		return v;
	}
	
	private View.OnClickListener imgDevListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			ImageView ImgBtn = (ImageView) v;
			Integer nPos = (Integer) ImgBtn.getTag();
			// With no callback set, the click is ignored.
			if (fpChangeDevImage != null)	fpChangeDevImage.ChangeDevImage(nPos);
		}
	};
	
	private View.OnClickListener SwPlugStaListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			ImageView ImgBtn = (ImageView) v;
			Integer nPos = (Integer) ImgBtn.getTag();
			if (fpChangePlugSta != null)	fpChangePlugSta.ChangePlugSta(nPos);
		}
	};
	
	/**
	 * setCallback stores the device image handler and setCallback2 the switch handler; each call
	 * replaces the previous one.
	 */
	public void setCallback(ChangeDevImageInterface fpObj) {
        fpChangeDevImage = fpObj;
    }
	
	public void setCallback2(ChangePlugStaInterface fpObj) {
		fpChangePlugSta = fpObj;
    }

}
