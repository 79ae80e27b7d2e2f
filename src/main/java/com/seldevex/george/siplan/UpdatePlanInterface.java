/*
 * Implemented by SetScheduleFragment to send the plan at an index and toggle a group's expansion.
 */
package com.seldevex.george.siplan;

interface UpdatePlanInterface {
    void UpdatePlanFromCloud(Integer nChIdx);
    void ChangeExpandableStaByGID(Integer GID);
}
