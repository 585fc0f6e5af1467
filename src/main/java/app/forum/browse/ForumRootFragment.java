/*
 * Hosts the forum browser: it inflates a container and, one message after onActivityCreated,
 * places the first ForumBrowseFragment in it through the child fragment manager, unless one with
 * that tag already exists. Deeper levels pushed by ForumBrowseFragment use the same container.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.sport.sport24.R;

import app.core.binding.FragmentBinding;
import app.core.util.ErrorLogger;

public class ForumRootFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView and passed to the first browse level.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final Handler handler = new Handler();

            // A zero delay still defers the transaction to a later message; isAdded guards against
            // detachment in between.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    // The tag lookup avoids adding a second first level when the child manager
                    // already holds one.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (fragment == null) {
                        fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // The retained first level keeps its finished load and adapter across
                        // recreation.
                        fragment.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            // Requires a MainActivity host; a new binding is registered on every resume.
            MainActivity activity = (MainActivity) getActivity();
            FragmentBinding binding = new FragmentBinding(activity, this);
            activity.setFragmentBinding(binding);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
