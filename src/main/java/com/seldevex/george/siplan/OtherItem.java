/*
 * Common row contract: a parameter string, plus the kind that selects the row's layout.
 */
package com.seldevex.george.siplan;

interface OtherItem
{
	public String GetParam();
	public ListItemType GetItemType();
}
