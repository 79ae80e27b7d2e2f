/*
 * A list row that pairs a fixed title with an Integer value and shows that value as decimal text,
 * tagged ENTITY for OtherItemAdapter. The static label tables give the text for each option index,
 * so a subclass can turn a stored index into a label; FanOn and FanOff pick from the two
 * temperature tables. The three string fields hold text that subclasses such as MAC show in place
 * of the number.
 */
package com.seldevex.george.siplan;

class EntityItem implements OtherItem {
	
	/**
	 * 109 labels from 50 to 158 in steps of one, so index n reads as 50 + n; index 20 gives "70
	 * ℉".
	 */
	public static final String[] FOnOffLabel_F  = { "50 ℉"  , "51 ℉" , "52 ℉" , "53 ℉" , "54 ℉" , "55 ℉" , "56 ℉" , "57 ℉" , "58 ℉" , "59 ℉" , "60 ℉" ,
		"61 ℉" , "62 ℉" , "63 ℉" , "64 ℉" , "65 ℉" , "66 ℉" , "67 ℉" , "68 ℉" , "69 ℉" , "70 ℉" , "71 ℉" ,
		"72 ℉" , "73 ℉" , "74 ℉" , "75 ℉" , "76 ℉" , "77 ℉" , "78 ℉" , "79 ℉" , "80 ℉" , "81 ℉" , "82 ℉" ,
		"83 ℉" , "84 ℉" , "85 ℉" , "86 ℉" , "87 ℉" , "88 ℉" , "89 ℉" , "90 ℉" , "91 ℉" , "92 ℉" , "93 ℉" ,
		"94 ℉" , "95 ℉" , "96 ℉" , "97 ℉" , "98 ℉" , "99 ℉" , "100 ℉" , "101 ℉" , "102 ℉" , "103 ℉" , "104 ℉" ,
		"105 ℉" , "106 ℉" , "107 ℉" , "108 ℉" , "109 ℉" , "110 ℉" , "111 ℉" , "112 ℉" , "113 ℉" , "114 ℉" , "115 ℉" ,
		"116 ℉" , "117 ℉" , "118 ℉" , "119 ℉" , "120 ℉" , "121 ℉" , "122 ℉" , "123 ℉" , "124 ℉" , "125 ℉" , "126 ℉" ,
		"127 ℉" , "128 ℉" , "129 ℉" , "130 ℉" , "131 ℉" , "132 ℉" , "133 ℉" , "134 ℉" , "135 ℉" , "136 ℉" , "137 ℉" ,
		"138 ℉" , "139 ℉" , "140 ℉" , "141 ℉" , "142 ℉" , "143 ℉" , "144 ℉" , "145 ℉" , "146 ℉" , "147 ℉" , "148 ℉" ,
		"149 ℉" , "150 ℉" , "151 ℉" , "152 ℉" , "153 ℉" , "154 ℉" , "155 ℉" , "156 ℉" , "157 ℉" , "158 ℉" };

	/**
	 * 61 labels from 10 to 70, so index n reads as 10 + n; index 20 gives "30 ℃".
	 */
	public static final String[] FOnOffLabel_C = { "10 ℃" , "11 ℃" , "12 ℃" , "13 ℃" , "14 ℃" , "15 ℃" , "16 ℃" , "17 ℃" , "18 ℃" , "19 ℃" , "20 ℃" ,  
		"21 ℃" , "22 ℃" , "23 ℃" , "24 ℃" , "25 ℃" , "26 ℃" , "27 ℃" , "28 ℃" , "29 ℃" , "30 ℃" , "31 ℃" ,  
		"32 ℃" , "33 ℃" , "34 ℃" , "35 ℃" , "36 ℃" , "37 ℃" , "38 ℃" , "39 ℃" , "40 ℃" , "41 ℃" , "42 ℃" ,     
		"43 ℃" , "44 ℃" , "45 ℃" , "46 ℃" , "47 ℃" , "48 ℃" , "49 ℃" , "50 ℃" , "51 ℃" , "52 ℃" , "53 ℃" ,     
		"54 ℃" , "55 ℃" , "56 ℃" , "57 ℃" , "58 ℃" , "59 ℃" , "60 ℃" , "61 ℃" , "62 ℃" , "63 ℃" , "64 ℃" ,     
		"65 ℃" , "66 ℃" , "67 ℃" , "68 ℃" , "69 ℃" , "70 ℃" };	     

	
	protected static final String[] PDfLabel =   {"0 sec", "1 sec", "2 sec", "3 sec", "4 sec", "5 sec"};
	protected static final String[] DSeqLabel =  {"1->8", "8->1"};	
	protected static final String[] DSeqLabel2 = {"1->2", "2->1"};	
	protected static final String[] DMLabel =   {"Voltage", "Current", "Power", "Temperature", "Humidity" };
	protected static final String[] DTempLabel = {"℉", "℃"};
	public String m_strMacUnit = null;
	public String m_strTypeUnit = null;
	public String m_strVerUnit = null;	
	public final String mTitle;
	public Integer mValue;
	public EntityItem (String strTitle, Integer IntVal)
	{
		mTitle = strTitle;
		mValue = IntVal;
	}
	
	public String GetLabel()
	{
		return(mTitle);
	}
	
	/**
	 * Unboxes mValue, so a null value throws NullPointerException here and in GetParam.
	 */
	public String GetString() {		
		return (Integer.toString(mValue.intValue()));		
	}
	
	public void SetValue (Integer nVal)
	{
		mValue = nVal; 
	}
	
	public Integer GetValue()
	{
		return(mValue);
	}
	
	/**
	 * Zero options by default; MAC overrides this with 1, while FanOn and FanOff add an overload
	 * that takes the temperature unit instead.
	 */
	public int GetOptCount()
	{		
		
		return 0;

	}
	
	@Override
	public String GetParam() {
		return(Integer.toString(mValue.intValue()));
	}

	@Override
	public ListItemType GetItemType() {
		return(ListItemType.ENTITY);
	}
}
