package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A screen that hosts other screens and keeps the toolbar to itself: a child leaves the
 * toolbar as it is when this is its parent.
 */
public class ForumParentFragment extends Fragment {
}
