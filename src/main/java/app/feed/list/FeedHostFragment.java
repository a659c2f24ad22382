package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A screen that hosts a feed list as its child and owns the toolbar.
 */
public class FeedHostFragment extends Fragment {
}
