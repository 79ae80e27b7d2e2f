/*
 * Builds the key=value command strings sent to a device, covering plug switching, alarm
 * thresholds, names, display unit, relay behaviour, fan and read requests. Every method is static
 * and only formats text; none of them sends anything. Booleans become 1/0, except for
 * SwitchAllPlug, which uses ON/OFF.
 */
package com.seldevex.hobo.sipcore;

public class DevCommander {

	public static String SwitchPlug(int nID, boolean bOn){
		//sw1=
		int nOn = (bOn?1:0);
		// Example: SwitchPlug(2, true) gives "sw2=1", and SwitchPlug(2, false) gives "sw2=0".
		return String.format("sw%d=%d", nID, nOn);
	}
	
	public static String SwitchAllPlug(boolean bOn){
		//sw=
		return "sw="+(bOn?"ON":"OFF");
	}
	
	public static String SetTempAlarmOnThreshold(int nTth){
        // %02d pads to two digits, so 5 gives "tempT=05", while 123 stays "tempT=123". Negative
        // values are not padded to width.
        return String.format("tempT=%02d", nTth);
	}
	
	public static String SetHumiAlarmOnThreshold(int nHth){
        return String.format("humiT=%02d", nHth);
	}
	
	public static String SetCurrentAlarmOnThreshold(int nCth){
        return String.format("currT=%02d",nCth);
	}
	
	public static String SetOutletName(String strName){
        // Same NAMEn=(…) form as SetPlugName with index 0; the name is inserted as is, with no
        // escaping of parentheses.
        return "NAME0=("+strName+")";
	}
	
	public static String SetPlugName(int nID, String strName){
	        // Example: SetPlugName(3, "Lamp") gives "NAME3=(Lamp)".
	        return String.format("NAME%d=(", nID)+strName+")";
	}
	
	public static String SetDisplayTempUnit(String strUnit){
	        return "tUnit="+strUnit;
	}
	
	public static String SwitchPowerOnDelay(boolean bOn){
	        int nOn = (bOn?1:0);
	        return String.format("POD=%d", nOn);
	}
	
	public static String SetRelaySequence(boolean bForward){
	        int nForward = (bForward?1:0);
	        return String.format("seq=%d", nForward);
	}
	
	public static String SetRelayDelay(int nDelay){
	        // Example: 7 gives "delay=07".
	        return String.format("delay=%02d", nDelay);
	}
	
	public static String SetFanOn(boolean bOn){
	        int nOn = (bOn?1:0);
	        return String.format("FAN=%d", nOn);
	}
	
	public static String TempAlarmTurnOnThreshold(int nTth){
	        return String.format("Tmax=%02d", nTth);
	}
	
	public static String TempAlarmTurnOffThreshold(int nTth){
	        return String.format("Tmin=%02d", nTth);
	}
	
	public static String ReadSetting(){
	        return "Setting";
	}
	
	public static String ReadStatus(){
	        return "Status";
	}
	
}
