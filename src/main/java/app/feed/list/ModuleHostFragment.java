package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A screen that hosts a module's list as its child; the app bar's search field is hidden there.
 */
public class ModuleHostFragment extends Fragment {
}
