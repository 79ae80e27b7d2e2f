/*
 * Entity item with one option whose text is always m_strVerUnit, whatever its value.
 */
package com.seldevex.george.siplan;

class VER extends EntityItem {
    public VER(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return 1;
    }
    @Override
    public String GetString() { return m_strVerUnit; }

    @Override
    public ListItemType GetItemType() { return ListItemType.ENTITY_VER; }
}
