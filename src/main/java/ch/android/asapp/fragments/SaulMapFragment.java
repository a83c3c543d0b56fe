/*
 * Declares a platform fragment that adds nothing to what it inherits.
 */
package ch.android.asapp.fragments;

import android.app.Fragment;

public class SaulMapFragment extends Fragment {
}
