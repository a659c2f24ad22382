/*
 * Lets a forum screen's fragment take Back before the activity does: onBackPressed pops the
 * fragment's child back stack and returns true, or returns false so the activity handles Back
 * itself.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets MainActivity's Back go back within a forum screen first: the screen's fragment keeps the
 * forums and topics it opened on its own child back stack.
 */
public class ForumFragmentCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public ForumFragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Pops the fragment's child back stack while the fragment is the screen shown; false when
     * there is nothing to pop.
     */
    public boolean onBackPressed() {
        // The tag check means only the fragment now in the content frame consumes Back; a detached
        // or replaced one passes it on.
        if (!fragment.isAdded() || activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != fragment)
            return false;
        FragmentManager childManager = fragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0)
            return false;
        childManager.popBackStack();
        return true;
    }
}
