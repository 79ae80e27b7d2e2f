/*
 * Turns an XML status document into a flat list of text values, read item by item, one value for
 * each configured tag.
 */
package com.seldevex.hobo.sipcore;

import android.util.Log;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class StatusParser {
	
	private static final String TAG = "StaParser";
	private String[] mTags;
	private int mTagCnt;
	public ArrayList<String> mValues;

	public StatusParser(String[] tags) {
		mValues = new ArrayList<String>();
		mTags = tags;
		mTagCnt = mTags.length;
	}
	
	public int GetTagCnt(){
		return mTagCnt;
	}

	/**
	 * Example: tags {"id","temp"} and a document with two id and two temp elements give mValues
	 * [id0, temp0, id1, temp1] and return 2. Values are added to mValues, which is never cleared.
	 */
	public int Parser(Document xmlDoc){
		int nTotalItemCnt = 0;
		int i, j;

		Elements[] tagKeyValues = new Elements[mTags.length];
		for (i = 0; i < mTags.length; ++i) {
			tagKeyValues[i] = xmlDoc.select(mTags[i]);
		}

		// The first tag sets the item count. If it matches nothing, nothing is added and 0 is
		// returned, whatever the other tags match.
		if (!tagKeyValues[0].isEmpty()) {
			nTotalItemCnt = tagKeyValues[0].size();
			for (i = 0; i < nTotalItemCnt; ++i) {
				for (j = 0; j < mTags.length; ++j) {
					// a tag with fewer elements than the first gives "" for the items it lacks
					mValues.add(i < tagKeyValues[j].size() ? tagKeyValues[j].get(i).text() : "");
					Log.d(TAG,mValues.get(mValues.size() - 1));					
				}
			}
		}
	
		return nTotalItemCnt;
		
	}
	
}
