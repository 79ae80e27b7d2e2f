/*
 * Declares the same two method signatures as UpdatePlanInterface, under a separate type.
 */
package com.seldevex.george.siplan;

interface UpdatePlanInterface2 {
    void UpdatePlanFromCloud(Integer nChIdx);
    void ChangeExpandableStaByGID(Integer GID);
}
