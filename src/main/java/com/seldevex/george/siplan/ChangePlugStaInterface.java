package com.seldevex.george.siplan;

/**
 * Our definition of our callback mechanism
 */
interface ChangePlugStaInterface {
    /**
     * Both methods identify the outlet by its numeric ID.
     */
    void ChangePlugSta(int nOutletID);
    void SetOutletNameToCloud(int nOutletID, String inputOutletName);
}
