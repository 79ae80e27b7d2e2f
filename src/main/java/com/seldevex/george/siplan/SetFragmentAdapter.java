/*
 * Supplies the settings pages to a pager and picks one of two page sets by TYPE. TYPE 1 gives
 * three pages: schedule, PIN and other. Any other value gives four: alarm, PIN, group and other.
 * getCount and getItem must agree on the page count, since the pager only asks for positions below
 * getCount.
 */
package com.seldevex.george.siplan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class SetFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Read on every getCount and getItem call. A value of 1 selects the three-page set.
     */
    public Integer TYPE = 0;

    public SetFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        if(TYPE == 1)
            return 3;
        else
            return 4;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if(TYPE == 1){
            switch (position) {
                case 0: // Schedule
                    fragment = new SetScheduleFragment();
                    break;
                case 1: // P.I.N. Code
                    fragment = new SetPinFragment();
                    break;
                case 2: // Other
                    fragment = new SetOtherFragment();
                    break;
            }
        }else{
            switch(position) {
                case 0: // Alarm
                    fragment = new SetAlarmFragment();
                    break;
                case 1: // P.I.N. Code
                    fragment = new SetPinFragment();
                    break;
                case 2: // Group Setting
                    fragment = new SetGroupFragment();
                    break;
                case 3: // Other
                    fragment = new SetOtherFragment();
                    break;
            }
        }

        // A position outside the chosen set leaves the fragment null.
        return fragment;
    }
}
