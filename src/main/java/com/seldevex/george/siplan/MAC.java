/*
 * A read-only row that shows the m_strMacUnit text instead of its number and has a single option;
 * that text is null until the field is set.
 */
package com.seldevex.george.siplan;

class MAC extends EntityItem {

	public MAC(String strTitle, Integer IntVal) {
		super(strTitle, IntVal);
	}

	@Override
	public int GetOptCount()
	{
	  return(1);		
	}
	
	@Override
	public String GetString() {	 
			return m_strMacUnit;
	}
	
	@Override
 	public ListItemType GetItemType() {
 		return(ListItemType.ENTITY_MAC);
	}
}
