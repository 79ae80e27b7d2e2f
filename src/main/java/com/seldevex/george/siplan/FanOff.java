/*
 * A fan-off threshold row that stores an index into a temperature label table. Unit 1 picks
 * Fahrenheit and any other unit picks Celsius, and the index must fit the chosen table.
 */
package com.seldevex.george.siplan;

class FanOff extends EntityItem {

	public OtherItemAdapter OtherItemAdpt;
	
	public FanOff(String strTitle, Integer IntVal) {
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
 		return(ListItemType.ENTITY_FANOFF);
 }
  
}
