/*
 * A fan-on threshold row tagged ENTITY_FANON. mValue indexes the Fahrenheit labels when the unit
 * is 1 and the Celsius ones otherwise, so index 5 shows "55 ℉" or "15 ℃".
 */
package com.seldevex.george.siplan;

class FanOn extends EntityItem {

	public FanOn(String strTitle, Integer IntVal) {
		super(strTitle, IntVal);
	}

	public int GetOptCount(int tempUnit)
	{
		
		if(tempUnit == 1)
		  return(FOnOffLabel_F.length);
		else
		  return(FOnOffLabel_C.length);
				
	}

	public String GetString(int tempUnit) {
		if(tempUnit == 1)
 		 return FOnOffLabel_F[mValue];
 	    else
 	      return FOnOffLabel_C[mValue];
		
	}
	
  @Override
 	public ListItemType GetItemType() {
 		return(ListItemType.ENTITY_FANON);
 }
  
}
