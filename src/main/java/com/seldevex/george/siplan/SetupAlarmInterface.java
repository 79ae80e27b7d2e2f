/*
 * Declares one no-argument callback, SetupAlarm, for implementers to provide.
 */
package com.seldevex.george.siplan;

interface SetupAlarmInterface {
    void SetupAlarm();
}
