/*
 * Declares one no-argument callback, UpdateOtherFromCloud, for implementers.
 */
package com.seldevex.george.siplan;

interface UpdateInterface {
    void UpdateOtherFromCloud();
}
