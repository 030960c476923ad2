/*
 * Gives fragments typed access to the hosting activity's App instance.
 */
package net.drarito.android.songlyrics;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public App getApp() {
        return (App) getActivity().getApplication();
    }
}
