/*
 * A process-wide string store kept on the Application object, so any component holding the context
 * can share key/value pairs.
 */
package com.seldevex.george.siplan;

import android.app.Application;

import java.util.concurrent.ConcurrentHashMap;

public class GlobalConfig extends Application {

	private ConcurrentHashMap<String, String> mGlobalVariables;
	@Override
	public void onCreate() {		
		super.onCreate();
		// The map is created in onCreate, so access before then fails; ConcurrentHashMap also
		// rejects null keys and null values.
		mGlobalVariables = new ConcurrentHashMap<String, String>();		 
	}
	
	public String GetGlobalVariable(String key) {
		return mGlobalVariables.get(key);		 
	}
	
	public String RemoveGlobalVariable(String key) {
		return mGlobalVariables.remove(key);		 
	}
	
	public void PutGlobalVariable(String key, String value) {
		mGlobalVariables.put(key, value);		 
	}

}
