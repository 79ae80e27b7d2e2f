/*
 * Entity item with one option whose text is always m_strTypeUnit, whatever its value.
 */
package com.seldevex.george.siplan;

class TYPE extends EntityItem {
    public TYPE(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return 1;
    }

    @Override
    public String GetString() {
        return m_strTypeUnit;
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.ENTITY_TYPE;
    }
}
