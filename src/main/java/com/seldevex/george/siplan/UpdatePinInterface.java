/*
 * Declares one callback, UpdatePinFromCloud, that takes a channel index.
 */
package com.seldevex.george.siplan;

interface UpdatePinInterface {
    void UpdatePinFromCloud(Integer nChIdx);
}
