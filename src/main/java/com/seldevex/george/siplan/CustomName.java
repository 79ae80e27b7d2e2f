/*
 * Text helpers for list rows: one cuts text longer than the limit and adds "...", the other pads
 * values below 10 with a leading zero, so 7 gives "07".
 */
package com.seldevex.george.siplan;

public class CustomName {
    public static String GetConstrainLengthText(String strOrigText, int nMaxLength){
        String strRtn = strOrigText;

        if(strOrigText.length() > nMaxLength){
            strRtn = strOrigText.substring(0, nMaxLength);
            strRtn += "...";
        }

        return strRtn;
    }

    public static String PadingHeadZero(int nValue){
        return (nValue >= 10) ? String.valueOf(nValue) : "0" + String.valueOf(nValue);
    }
}
