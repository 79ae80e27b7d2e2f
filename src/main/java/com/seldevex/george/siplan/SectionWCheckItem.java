/*
 * A section title paired with a checkbox state. GetParam encodes that state inverted: "0" when
 * mEnable is true and "1" when it is false. mEnable stays mutable so the state can change.
 */
package com.seldevex.george.siplan;

class SectionWCheckItem implements OtherItem {
    public final String mTitle;
    public boolean mEnable;

    public SectionWCheckItem(String title, boolean bVal) {
        mTitle = title;
        mEnable = bVal;
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.SECTION_WITH_CHECK;
    }

    @Override
    public String GetParam() {
        return (mEnable)? "0" : "1";
    }
}
