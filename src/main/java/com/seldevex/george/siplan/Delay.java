/*
 * An EntityItem whose options are the PDfLabel entries; GetString returns the label at index
 * mValue, which must be from 0 to GetOptCount() minus one.
 */
package com.seldevex.george.siplan;

class Delay extends EntityItem {
    public Delay(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return PDfLabel.length;
    }

    @Override
    public String GetString() {
        return PDfLabel[mValue];
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.ENTITY_DELAY;
    }
}
