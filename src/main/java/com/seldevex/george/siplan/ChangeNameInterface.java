/*
 * Callback taking a device id and the new name for it.
 */
package com.seldevex.george.siplan;

interface ChangeNameInterface {
    void ChangeRackName(String DeviceID, String NewDeviceName);
}
