/*
 * A settings entry whose integer value indexes a label table inherited from EntityItem. GetString
 * reads DSeqLabel2 for type 1 and DSeqLabel for any other type.
 */
package com.seldevex.george.siplan;

class SEQ extends EntityItem {

    public SEQ(String title, Integer val) {
        super(title, val);
    }

    @Override
    public int GetOptCount() {
        return DSeqLabel.length;
    }

    /**
     * mValue must be a valid index into the chosen table, or an ArrayIndexOutOfBoundsException
     * follows.
     */
    public String GetString(int m_TYPE) {
        if(m_TYPE == 1){
            return DSeqLabel2[mValue];
        }else
            return DSeqLabel[mValue];
    }

    @Override
    public ListItemType GetItemType() {
        return ListItemType.ENTITY_SEQ;
    }
}
