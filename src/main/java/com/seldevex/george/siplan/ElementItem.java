/*
 * Holds one list row's state: its name, image path and the status numbers that the adapter turns
 * into icons and marker visibility.
 */
package com.seldevex.george.siplan;

class ElementItem {
	public Integer SchSta=0, APRSta=0;
	public String Name = "";
	public Integer SwitchSta=0, SwitchStaNow=2;
	private String strPicPath = "";	
	public boolean IsFanConnected = false;
	public ElementItem() {
		SchSta=0;
		APRSta=0;
	}

	public void SetPicPath(String strPath) {
		this.strPicPath = strPath;
	}
	
	public String GetPicPath() {
		return strPicPath;
	}

	public String GetElemName() {
		return Name;
	}

	public void SetElemName(String strName) {
		this.Name = strName;
	}
}
