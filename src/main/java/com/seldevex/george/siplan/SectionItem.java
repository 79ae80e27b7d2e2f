/*
 * A list entry that only carries a section title. It reports the SECTION type, and its parameter
 * is always "0".
 */
package com.seldevex.george.siplan;

class SectionItem implements OtherItem {
    public final String mTitle;

    public SectionItem(String title) {
        mTitle = title;
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.SECTION;
    }

    @Override
    public String GetParam() {
        return "0";
    }
}
