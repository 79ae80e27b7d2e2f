/*
 * Declares a class with no members; it holds no state and does nothing.
 */
package com.seldevex.hobo.sipcore;

public class SettingsParser {
	
}
