/*
 * Hosts a forum topic list as a child fragment. onCreateView inflates the root layout and reads
 * the module id from the arguments. onActivityCreated then posts a task that adds a
 * ForumTopicListFragment under the tag "ForumBrowseFragment", passing that id along, unless a
 * child with that tag already exists. On every resume the fragment hands the host MainActivity a
 * new ForumFragmentCallback that wraps this instance.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import app.core.callback.ForumFragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A zero-delay post runs the child transaction on a later pass of the current thread's
            // looper, after this lifecycle callback returns. The isAdded check drops the work if
            // the fragment was detached in between.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded())
                        return;

                    // The tag lookup keeps a child that is already present instead of stacking a
                    // second list on top of it.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumTopicListFragment();
                        Bundle bundle = new Bundle();
                        // moduleId was set in onCreateView, which runs before onActivityCreated,
                        // so it is filled in by the time this task runs.
                        bundle.putLong("ModuleId", moduleId);
                        fragment.setArguments(bundle);
                        fragment.setRetainInstance(true);
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be non-null. getLong returns 0 when "ModuleId" is absent.
        moduleId = getArguments().getLong("ModuleId");
        View root = inflater.inflate(R.layout.forum_browse_root, container, false);
        return root;
    }

    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // Each resume replaces the activity's callback with one bound to this instance.
            activity.setForumFragmentCallback(new ForumFragmentCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
