/*
 * Builds a ListView in code, loads the forums named by its arguments on a BackgroundTask, and
 * fills the list with one themed card per forum when the task returns. onCreateView starts the
 * load each time the view is created, so returning with Back reloads the list. A tap calls
 * openForum, which picks the next screen from the forum's hasChildren. openForum passes the module
 * and forum ids under the key names each screen reads. A failed load shows a toast and leaves the
 * list empty.
 */
package app.forum.topic;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import java.util.List;

import app.core.common.AppTypes.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.helper.BackgroundTask;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

/**
 * Lists the child forums of forum "ForumId" of module "ModuleId", or the module's root forums
 * without it. A tapped forum with children opens its own list, one without opens its topics (a
 * ForumTopicFragment in Browse mode); either replaces this list in its frame, and Back returns.
 */
public class ForumTopicListFragment extends Fragment {
    /**
     * Set in onCreateView and read by the load task, which also uses its forumService.
     */
    private ApplicationContext appContext;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the application object to be an ApplicationContext; any other class fails this
        // cast.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        boolean dark = appContext.themeSettings.isDarkTheme();
        listView = new ListView(getActivity());
        listView.setBackgroundResource(dark ? R.color.main_background_dark : R.color.main_background_light);
        if (getActivity() instanceof MainActivity) {
            // The toolbar and the tab strip lie over the top of the list, as over the topic lists.
            TypedValue actionBarSize = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
            // The action bar height resolved from the theme; with a 112 px bar, a further 54 dp
            // (108 px at density 2) gives 220 px of top padding.
            int top = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
            listView.setPadding(0, top + DensityUtils.dpToPx(appContext, 54), 0, 0);
            // Rows can scroll up under the toolbar instead of being cut off at the padding edge.
            listView.setClipToPadding(false);
        }
        // The item at a position is the ForumItem that the adapter built in onPostExecute.
        listView.setOnItemClickListener((parent, view, position, id) -> openForum((ForumItem) parent.getItemAtPosition(position)));
        new ForumLoadTask().execute();
        return listView;
    }

    private void openForum(ForumItem forum) {
        // The fragment must be created with arguments; a missing ModuleId reads as 0.
        long moduleId = getArguments().getLong("ModuleId");
        Fragment fragment;
        Bundle args = new Bundle();
        // The two screens read different keys: a child list reads ModuleId and ForumId, while
        // ForumTopicFragment reads the ARG_ names, so the keys must not be swapped.
        if (forum.hasChildren) {
            fragment = new ForumTopicListFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.forumId);
        } else {
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // Replaces this fragment in the container it occupies, and the back stack entry makes Back
        // show this list again.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment, forum.hasChildren ? "ForumBrowseFragment" : "ForumTopicFragment")
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private class ForumLoadTask extends BackgroundTask<Void, Void, List<ForumItem>> {
        /**
         * Read when the task is created on the main thread, so doInBackground never touches the
         * fragment's arguments; a missing ForumId is null and asks for the root forums.
         */
        private final long moduleId = getArguments().getLong("ModuleId");
        private final String forumId = getArguments().getString("ForumId");

        @Override
        protected List<ForumItem> doInBackground(Void... params) {
            try {
                // Any exception is logged and becomes null, which onPostExecute reports with a
                // toast.
                return appContext.forumService.getChildForums(moduleId, forumId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForumItem> forums) {
            // The fragment may have left its activity while the task ran, and then getActivity and
            // getResources could not be used.
            if (!isAdded())
                return;
            if (forums == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            boolean dark = appContext.themeSettings.isDarkTheme();
            // The resource id 0 is never used, because getView inflates its own rows.
            listView.setAdapter(new ArrayAdapter<ForumItem>(getActivity(), 0, forums) {
                @Override
                public View getView(int position, View row, ViewGroup parent) {
                    // A recycled row is reused as it is; only a new one is inflated, with the card
                    // for the current theme.
                    if (row == null)
                        row = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
                    TextView title = row.findViewById(R.id.title);
                    title.setText(getItem(position).name);
                    // The title color is set on every bind so it follows the theme chosen when the
                    // list was filled.
                    title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                    return row;
                }
            });
        }
    }
}
