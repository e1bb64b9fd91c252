package androidx.e.a;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the support Fragment under its generated name; the work is in
 * androidx.fragment.app.Fragment.
 */
public class d_2 extends Fragment {
}
