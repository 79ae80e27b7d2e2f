/*
 * Entity item whose options are the DTempLabel entries; mValue must be a valid index into
 * DTempLabel for GetString.
 */
package com.seldevex.george.siplan;

class TEMP extends EntityItem {
    public TEMP(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return DTempLabel.length;
    }

    @Override
    public String GetString() {
        return DTempLabel[mValue];
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.ENTITY_TEMP;
    }
}
