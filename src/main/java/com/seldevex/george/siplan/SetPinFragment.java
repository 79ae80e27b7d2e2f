package com.seldevex.george.siplan;

import android.support.v4.app.Fragment;

public class SetPinFragment extends Fragment {
}
