package app.core.binding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Binds a root fragment that keeps its own levels on its child back stack to the activity,
 * so that Back first returns a level inside it.
 */
public class FragmentBinding {
    private final MainActivity activity;
    private final Fragment fragment;

    public FragmentBinding(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Pops one child level of the bound fragment; false when there is none to pop. */
    public boolean popChildBackStack() {
        if (!fragment.isAdded() || fragment.getActivity() != activity)
            return false;
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0)
            return false;
        children.popBackStack();
        return true;
    }
}
