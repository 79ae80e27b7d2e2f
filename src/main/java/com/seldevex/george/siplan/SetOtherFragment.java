package com.seldevex.george.siplan;

import android.support.v4.app.Fragment;

public class SetOtherFragment extends Fragment {
}
