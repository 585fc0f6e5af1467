/*
 * Creates, once, the ForumTopicFragment for its module and display mode, passing the module id,
 * the mode and, when a session exists, the signed-in user's name and id as arguments. For modes
 * that need a user and have no session, it first signs in on an AsyncLoadTask and adds the list
 * only if the fragment is still attached. A failed sign-in is logged, and the list is still added,
 * without user arguments if no session resulted.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import app.core.binding.FragmentBinding;
import app.core.data.forum.ForumData;
import app.core.helper.AsyncLoadTask;
import app.core.model.forum.DisplayMode;
import app.core.util.ErrorLogger;

/**
 * Parent of a topic list by mode (Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy):
 * its layout holds forum_topic_root_frame (the list, and topic lists opened from it) and
 * forum_browse_root_frame (forum levels opened from it). Modes about the user get the signed-in
 * user's name and id (signing in first with the kept credentials).
 */
public class ForumTopicRootFragment extends Fragment {
    /**
     * Both fields are read again from the arguments each time the view is created, so they are
     * valid from onCreateView onward.
     */
    public long moduleId;
    public DisplayMode mode;

    public static ForumTopicRootFragment newInstance(long moduleId, DisplayMode mode) {
        ForumTopicRootFragment fragment = new ForumTopicRootFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        // DisplayMode is stored as a Serializable and read back with a cast in onCreateView.
        args.putSerializable("DisplayMode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        mode = (DisplayMode) getArguments().getSerializable("DisplayMode");
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager has already restored the list under this
        // tag, so adding it again would stack a second copy.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") != null) return;
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        final ForumData forumData = appContext.forumManager.getForumData(moduleId);
        // Subscribed, Unread and Timeline skip sign-in even without a session.
        boolean needsUser = mode == DisplayMode.Participated || mode == DisplayMode.StartedBy || mode == DisplayMode.RepliedBy;
        if (!needsUser || forumData.isSignedIn()) {
            addList(forumData);
            return;
        }
        new AsyncLoadTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    appContext.forumManager.signIn(moduleId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // The sign-in may finish after the user has left, and a detached fragment has no
                // child fragment manager to add the list to.
                if (isAdded()) addList(forumData);
            }
        }.execute();
    }

    private void addList(ForumData forumData) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        // Without a session the list gets only the module and mode, and no user name or id.
        if (forumData.session != null) {
            args.putString("ARG_USER_NAME", forumData.session.userName);
            args.putString("ARG_USER_ID", forumData.session.userId);
        }
        ForumTopicFragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume gives the main activity a new binding for this fragment, so whichever root
        // fragment resumed last holds the binding.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setFragmentBinding(new FragmentBinding(activity, this));
        }
    }
}
