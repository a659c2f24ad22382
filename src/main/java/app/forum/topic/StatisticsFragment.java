/*
 * Loads one forum module's statistics on a background task and shows them as a single card of
 * label and value rows, or shows an empty view when the load fails or returns no counts. onCreate
 * stores the application context and turns on the options menu, and onActivityCreated reads the
 * module id, hides both result views and starts the first LoadStatisticsTask. The task fetches
 * through the forum service and builds one row per non-null count. It then puts the card on screen
 * or reveals the empty view. A progress bar is shown before each run and faded out after it. The
 * refresh menu item and an activity result with request code 111 each start a new load.
 */
package app.forum.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.psc.memory.codes.R;

import app.forum.data.StatisticRow;
import app.data.model.ForumModule;
import app.forum.data.model.StatisticsPayload;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService.ApiResult;
import app.core.helper.BackgroundTask;
import app.core.helper.BackgroundTask.TaskStatus;
import app.core.helper.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the forum statistics of a module in a card list.
 */

public class StatisticsFragment extends Fragment {
	/**
	 * Looked up by moduleId in onActivityCreated; the load task checks its statisticsData to
	 * decide whether the service must load statistics before fetching them.
	 */
	public ForumModule module;
	/**
	 * Latest load task. The refresh item starts a new one only once this is null or FINISHED,
	 * while onActivityCreated and onActivityResult replace it without checking.
	 */
	public LoadStatisticsTask loadTask;
	/**
	 * Found through the activity rather than this fragment's view, so the layout must already be
	 * in the activity's hierarchy by onActivityCreated; it stays hidden until a load yields at
	 * least one row.
	 */
	public CardViewNative statisticsCard;
	public TextView emptyView;
	public long moduleId;

	/**
	 * Assigned in onCreate and read by onCreateView, the menu code and every inner class for theme
	 * settings and the forum service.
	 */
	public ApplicationContext appContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout follows the theme, and it is inflated without a parent so the fragment
		// framework attaches it.
		View view;
		if (appContext.themeSettings.isDarkTheme()) {
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getLong returns 0 when the key is absent, so a missing argument asks the service for
		// module 0.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		this.module = appContext.forumService.getForumModule(moduleId);

		statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload; the result code is not checked, so a cancelled
		// result reloads too.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is needed to make this fragment's onCreateOptionsMenu be called
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			// A white contrast colour is taken to mean the action bar background is dark; both
			// branches set the same icon and differ only in tint.
			int iconColor = ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor);
			if (iconColor == Color.WHITE) {
				// background is dark
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
			} else {
				// background is light
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			// A failure while styling the icon is logged, and the inflated menu item stays in
			// place.
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// Stops the refresh item from starting a second load while one is still running.
			if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
		}
		// Returns the superclass result rather than true, so the click is not reported as handled
		// here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	/**
	 * This creates a card for show list of statistics with headers.
	 */
	public class StatisticsListCard extends CardWithList {
		/**
		 * Rows set through setItems; initChildren iterates them, so they must be assigned before
		 * init runs.
		 */
		public List<StatisticRow> items;
		/**
		 * Rebuilt from scratch on each initChildren call.
		 */
		public List<ListObject> mObjects;

		public StatisticsListCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeSettings.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			}
			return R.layout.forum_statistics_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader() {
			// Create a CardHeader
			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			// Set the header title
			header.setTitle(StatisticsFragment.this.getString(R.string.statistics));

			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			// Makes one row per StatisticRow in the same order, each with the same icon.
			mObjects = new ArrayList<ListObject>();
			for (StatisticRow item : items) {
				StatisticsRowItem listObject = new StatisticsRowItem(this);
				listObject.label = item.label;
				listObject.value = item.value;
				listObject.iconRes = R.drawable.label_variant_outline;
				mObjects.add(listObject);
			}
			return mObjects;
		}

		@Override
		public View setupChildView(int index, ListObject object, View convertView, ViewGroup parent) {
			TextView label = (TextView) convertView.findViewById(R.id.row_label);
			TextView value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			StatisticsRowItem listObject = (StatisticsRowItem) object;
			label.setText(listObject.label);
			// Values longer than 20 characters keep their first 19 plus an ellipsis. For example,
			// a 25-character value shows as 22 characters, while a 20-character value is shown
			// whole. Clicking the row shows the full value.
			if (listObject.value.length() > 20) {
				value.setText(listObject.value.substring(0, 19) + "...");
			} else {
				value.setText(listObject.value);
			}
			icon.setImageResource(listObject.iconRes);
			// Tints the icon with the value's text colour so it matches the theme's row style.
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		public void setItems(List<StatisticRow> items) {
			this.items = items;
			// init is called after items is stored because the child rows are built from it.
			init();
		}

		@Override
		public void initCard() {
		}

		public class StatisticsHeaderCard extends CardHeader {
			public String iconUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {

					SimpleDraweeView imgIconTitle = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imgIconTitle != null) {
						// iconUrl is parsed as an image URI; when empty, the icon is hidden.
						if (TextUtils.isEmpty(iconUrl)) {
							imgIconTitle.setVisibility(View.GONE);
						} else {
							try {
								// A parse or controller error is only logged, so the header still
								// gets its title.
								Uri uri = Uri.parse(iconUrl);
								imgIconTitle.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
										.setAutoPlayAnimations(false)
										.setOldController(imgIconTitle.getController())
										.build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView txtHeaderTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (txtHeaderTitle != null) {
						txtHeaderTitle.setText(mTitle);

						// The title colour follows the same dark or light choice as the layouts.
						if (appContext.themeSettings.isDarkTheme()) {
							txtHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							txtHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				}
			}
		}

		public class StatisticsRowItem extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRowItem(Card card) {
				super(card);
				// Every row gets its click handler as soon as it is built in initChildren().
				setupClickAction();
			}

			/**
			 * Final because the constructor calls it, so a subclass cannot override a method that
			 * runs before its own fields are set.
			 */
			public final void setupClickAction() {
				// Show the full value in a toast when the row is clicked
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
						StatisticsRowItem thisRowItem = (StatisticsRowItem) object;
						// The toast shows the untruncated value that setupChildView may have
						// shortened.
						Toast.makeText(appContext, thisRowItem.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Produces an ApiResult with the statistics payload, or null when the service call throws.
	 */
	public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiResult<StatisticsPayload>> {
		@Override
		public void onPreExecute() {
			StatisticsFragment.this.onLoadStart();
		}

		@Override
		public ApiResult<StatisticsPayload> doInBackground(Void... arg0) {
			try {
				// Statistics are loaded into the module first only when it has none yet;
				// fetchStatistics supplies the result either way.
				if (StatisticsFragment.this.getModule().statisticsData == null) {
					appContext.forumService.loadStatistics(moduleId);
				}
				return appContext.forumService.fetchStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A null result sends onPostExecute to the error branch without a toast.
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ApiResult<StatisticsPayload> result) {
			// Once the fragment is detached, no views are touched, and onLoadEnd is skipped as
			// well.
			if (!StatisticsFragment.this.isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null) {
				// show stats
				DecimalFormat fmt = new DecimalFormat();
				List<StatisticRow> items = new ArrayList<StatisticRow>();
				// Each count becomes a row only when present, in the fixed order threads, posts,
				// members, active members, total online, guests online.
				if (result.data.totalThreads != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.total_threads);
					item.value = fmt.format(result.data.totalThreads);
					items.add(item);
				}
				if (result.data.totalPosts != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.total_posts);
					item.value = fmt.format(result.data.totalPosts);
					items.add(item);
				}
				if (result.data.totalMembers != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.total_members);
					item.value = fmt.format(result.data.totalMembers);
					items.add(item);
				}
				if (result.data.activeMembers != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.active_members);
					item.value = fmt.format(result.data.activeMembers);
					items.add(item);
				}
				if (result.data.totalOnline != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.total_online);
					item.value = fmt.format(result.data.totalOnline);
					items.add(item);
				}
				if (result.data.guestOnline != null) {
					StatisticRow item = new StatisticRow();
					item.label = StatisticsFragment.this.getString(R.string.guest_online);
					item.value = fmt.format(result.data.guestOnline);
					items.add(item);
				}

				// A successful reply with no counts looks like a failure on screen but shows no
				// toast.
				if (items.size() > 0) {
					StatisticsListCard cardWithList = new StatisticsListCard(appContext);
					cardWithList.setItems(items);
					// The first load sets the card on the view, and later loads replace it in
					// place.
					if (StatisticsFragment.this.getStatisticsCard().getCard() == null)
						StatisticsFragment.this.getStatisticsCard().setCard(cardWithList);
					else StatisticsFragment.this.getStatisticsCard().replaceCard(cardWithList);
					StatisticsFragment.this.getStatisticsCard().setVisibility(View.VISIBLE);
					StatisticsFragment.this.getEmptyView().setVisibility(View.GONE);
				} else {
					StatisticsFragment.this.getStatisticsCard().setVisibility(View.GONE);
					StatisticsFragment.this.getEmptyView().setVisibility(View.VISIBLE);
				}

			} else {
				// show error
				StatisticsFragment.this.getStatisticsCard().setVisibility(View.GONE);
				StatisticsFragment.this.getEmptyView().setVisibility(View.VISIBLE);
				// The server message is shown only when it is present and non-empty.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}
			// The progress bar fades out after both success and error.
			StatisticsFragment.this.onLoadEnd();
		}


	}

	private void onLoadStart() {
		StatisticsFragment.this.showProgress();
	}

	private void onLoadEnd() {
		StatisticsFragment.this.fadeOutProgress();
	}

	/**
	 * Show the progress bar
	 */
	public final void showProgress() {
		try {
			// Before the view exists getView is null; the resulting exception is caught and
			// logged.
			ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Fade out the progress bar
	 */
	public final void fadeOutProgress() {
		try {
			// Returns quietly when the view is gone, since the progress bar can no longer be
			// found.
			if (this.getView() == null) return;
			ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
			Animation animFadeOut = AnimationUtils.loadAnimation(
					this.getActivity(), R.anim.fade_out_fast);
			// The fade animation alone leaves the bar's visibility unchanged, so the listener
			// hides it when the animation ends.
			animFadeOut.setAnimationListener(new ProgressFadeListener(
					progress));
			progress.startAnimation(animFadeOut);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Hides the given progress bar once its fade-out animation finishes; the start and repeat
	 * callbacks do nothing.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private ForumModule getModule() {
		return module;
	}

	private CardViewNative getStatisticsCard() {
		return statisticsCard;
	}

	private TextView getEmptyView() {
		return emptyView;
	}
}
