/*
 * Hosts a forum topic screen by putting a single child topic fragment into its own root frame.
 * onCreate caches the application context, and onCreateView reads the module id and display mode
 * from the arguments. onActivityCreated then posts a runnable that builds the child with those
 * same two values and adds it under a fixed tag. Whenever the menu becomes visible, which onResume
 * forces, the host gives the main activity a forum callback built around itself.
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
import app.core.common.AppTypes.DisplayMode;

public class ForumTopicHostFragment extends Fragment {
    public long moduleId;
    public DisplayMode displayMode;
    public ApplicationContext applicationContext;

    public ForumTopicHostFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adds the topic fragment on the next pass of the message loop, once, while still attached
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable runs only after onActivityCreated has returned, so the fragment may
                // have been detached in between; touching the child manager then would fail.
                if (!isAdded()) {
                    return;
                }

                // If the child manager already holds a fragment under this tag, for example one
                // restored after recreation, no second copy is stacked on top.
                if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                    Fragment fragment = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    // Both values were read in onCreateView, which runs before onActivityCreated,
                    // so the child gets exactly the arguments this host was given.
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    fragment.setArguments(args);
                    fragment.setRetainInstance(true);

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments bundle must be present; a missing module id reads as 0 and a missing
        // display mode as null.
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

        View view = inflater.inflate(R.layout.forum_topic_root, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forcing visibility on every resume makes setMenuVisibility register the callback again
        // even if the menu was already marked visible.
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Only a visible menu inside a MainActivity leads to registration; hiding the menu leaves
        // whatever callback the activity already holds.
        if (menuVisible && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.setForumFragmentCallback(new ForumFragmentCallback(mainActivity, this));
            }
        }
    }
}
