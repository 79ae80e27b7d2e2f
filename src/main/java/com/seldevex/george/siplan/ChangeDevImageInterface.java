/*
 * Callback that passes a device image as an int value.
 */
package com.seldevex.george.siplan;

interface ChangeDevImageInterface {
    void ChangeDevImage(int devImage);
}
