/*
 * A settings entry whose integer value picks a label from DMLabel. GetOptCount reports the table
 * size, and GetString indexes the table directly, so mValue must stay within 0..length-1.
 */
package com.seldevex.george.siplan;

class SET extends EntityItem {

    public SET(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return DMLabel.length;
    }

    @Override
    public String GetString() {
        return DMLabel[mValue];
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.ENTITY_SET;
    }
}
