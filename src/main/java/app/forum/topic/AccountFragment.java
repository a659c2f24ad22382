/*
 * Shows a forum module's account screen as two cards: an account card whose rows depend on sign-in
 * state, and a forum card with people and statistics rows. Once the host activity exists, the
 * fragment fetches the module's session object and starts LoadAccountTask. That task loads the
 * config and the user in the background, signing in with stored credentials if needed, and then
 * builds both cards from the shared session state. First creation, the refresh menu item and an
 * activity result with request code 111 each start a new load. Row taps open forum activities for
 * the module id. Sign-out clears the user and stored credentials, then signs out and resets the
 * forum service in the background.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.psc.memory.codes.R;

import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.data.model.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener  {
	/**
	 * Application object cast in onCreate; it supplies forumService, preferences and themeSettings
	 * to the fragment and to all of its inner classes.
	 */
	public ApplicationContext context;
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	public LoadAccountTask loadTask;
	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and passed as ARG_MODULE_ID to
	 * every activity this fragment starts.
	 */
	public long moduleId;
	/**
	 * Module state shared by the load task, the card builders and the click handlers; they read
	 * config, user and feature flags from it, and sign-out sets its user to null.
	 */
	public ForumModule session;
	public SearchView searchView;
	/**
	 * Kept so a submitted query can collapse the expanded search action view; it stays null until
	 * the options menu is created.
	 */
	public MenuItem searchMenuItem = null;
	
	@Override
	public boolean onClose() {
		// Returning false keeps SearchView's default close behaviour of clearing and iconifying
		// the field.
		return false;
	}

	/**
	 * Hands the query to ForumSearchActivity for this module instead of searching in place.
	 * Returning true marks the submit as handled, so SearchView does not fire its own searchable
	 * intent.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent myIntent = new Intent(this.context, ForumSearchActivity.class);
		myIntent.putExtra("ARG_MODULE_ID", this.moduleId);
		myIntent.putExtra("ARG_SEARCH_QUERY", query);
		this.context.startActivity(myIntent);
		
		// The action view is collapsed so the search field is closed when the user comes back from
		// the results screen.
		if (searchMenuItem != null) {
			if (searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
			}
		}
		
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves typing to SearchView's default handling; nothing is searched
		// until submit.
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong gives 0 when the argument is absent, so the module lookup below depends
		// on the caller supplying ARG_MODULE_ID.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		
		session = this.context.forumService.getForumModule(this.moduleId);
		
		// Both cards are found in the activity's view hierarchy and hidden until the first load
		// finishes, so no empty card frames show while loading.
		this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		this.accountCard.setVisibility(View.GONE);
		this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		this.forumCard.setVisibility(View.GONE);
		
		this.loadTask = new LoadAccountTask();
		this.loadTask.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload; every other result goes to the superclass
		// alone.
		switch (requestCode) {
			case 111:
				this.loadTask = new LoadAccountTask();
				this.loadTask.execute();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Assigned here because onCreateView and onActivityCreated, which run after onCreate, read
		// themeSettings and forumService from it.
		this.context = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inside the try, a failure such as a missing menu item or an unset session is logged
		// rather than propagated, so the menu still shows what was inflated.
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			
			searchMenuItem = menu.findItem(R.id.menu_search);
			
			 // Search is shown only when guest search is allowed or the user is signed in, and
			 // only when the host is MainActivity; in every other case the item is hidden.
			 if (session.isGuestSearchEnabled() || session.isSignedIn()) {
				 if (getActivity() instanceof MainActivity) {
					 searchMenuItem.setVisible(true);
					 searchView = (SearchView) searchMenuItem.getActionView();
					 setupSearchView();

					 // Icon tint follows the contrast color of the action bar
					 if (ColorUtils.getContrastColor(this.context.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
						 refreshMenuItem.setIcon(R.drawable.refresh);
						 MenuIconTinter.tint(this.context, refreshMenuItem, R.color.white);
						 searchMenuItem.setIcon(R.drawable.magnify);
						 MenuIconTinter.tint(this.context, searchMenuItem, R.color.white);
					 }
					 else {
						 refreshMenuItem.setIcon(R.drawable.refresh);
						 MenuIconTinter.tint(this.context, refreshMenuItem, R.color.grey600);
						 searchMenuItem.setIcon(R.drawable.magnify);
						 MenuIconTinter.tint(this.context, searchMenuItem, R.color.grey600);
					 }
				 }
				 else {
					 searchMenuItem.setVisible(false);
				 }
			 }
			 else {
				 searchMenuItem.setVisible(false);
			 }
			
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	/**
	 * Configures the action-bar SearchView, which must already be assigned from the menu item's
	 * action view. Text direction follows the locale, and the field starts collapsed to an icon.
	 * It attaches the host activity's searchable config when the SearchManager is available and
	 * registers this fragment for submit and close. Any failure is logged.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) 
			{
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// The layout is picked from the theme, and both variants must contain R.id.progress for
		// displayProgress and fadeOutProgress. Inflating with a null root means the container's
		// layout params are not applied to the root view.
		if (this.context.themeSettings.isDarkTheme()) {
			view = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_account_light, null);
		}

		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new load starts only when none exists or the previous one has finished, so
			// repeated refresh taps never run two loads at once.
			if ((loadTask == null) || ((loadTask != null) && (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED))) {
				this.loadTask = new LoadAccountTask();
				this.loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes this fragment's options menu items visible again whenever it resumes.
		setMenuVisibility(true);
	}

	/**
	 * If the view is already gone, getView() returns null; the resulting exception is caught and
	 * logged instead of crashing.
	 */
	public final void displayProgress() {
		try {
			((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				// The fade animation only changes how the bar is drawn, so FadeOutListener sets it
				// to GONE at the end; without that, the bar would reappear once the animation
				// ends.
				Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				a.setAnimationListener(new FadeOutListener(progress));
	            progress.startAnimation(a);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Holds the progress bar whose fade-out it watches and hides that bar when the animation ends;
	 * the other callbacks do nothing.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progress;

		public FadeOutListener(ProgressBar progress) {
			this.progress = progress;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progress.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
	// Loads the forum config and the signed-in user, signing in with the stored credentials when needed
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			displayProgress();
		}

		/**
		 * Each step runs only when its data is absent, so a reload with config and user already
		 * set does no network work. With no user and no live session, it signs in first with the
		 * stored user name and password, then loads the user. Any exception is logged and gives
		 * false.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				if (session.config == null) {
					context.forumService.loadConfig(moduleId);
				}
				
				if (session.user == null) {
					if(!context.forumService.hasSession()){
						String userName = context.preferences.getUserName(session);
						String password = context.preferences.getPassword(session);
						context.forumService.signIn(userName, password);
					}
					context.forumService.loadUser(moduleId);
				}
				
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
			return true;
		}
		
		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			
			// The task can finish after the fragment is detached; getString and the card views
			// would fail then, so the method returns early.
			if (!isAdded()) return;
			
			// Cards are rebuilt from the session's current state whatever the background result
			// was. A failed load shows signed-out rows because session.user stays unset.
			AccountCard card = new AccountCard(context);
			card.init();
			// The first load attaches a card to the empty view, and later loads replace the card
			// already attached to it.
			if (accountCard.getCard() == null) {
				accountCard.setCard(card);
			}
			else {
				accountCard.replaceCard(card);
			}
			accountCard.setVisibility(View.VISIBLE);
			
			ForumCard fcard = new ForumCard(context);
			fcard.init();
			if (forumCard.getCard() == null) {
				forumCard.setCard(fcard);
			}
			else {
				forumCard.replaceCard(fcard);
			}
			forumCard.setVisibility(View.VISIBLE);

			fadeOutProgress();
		}
	}
	
	/**
	 * Lists account actions that depend on sign-in state and the module's feature flags. Its
	 * header shows the user's name and avatar when one is available.
	 */
	public class AccountCard extends CardWithList {

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (context.themeSettings.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader() {
			AccountHeader header = new AccountHeader(getContext());
			// The user's name and avatar are used only when signed in with a non-empty name;
			// otherwise the header shows the generic account title, and the empty avatarUrl leads
			// to the theme's default avatar.
			if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
				header.setTitle(session.user.userName);
				header.avatarUrl = session.user.avatarUrl;
			}
			else {
				header.setTitle(getString(R.string.account));
			}
			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			// Rows are added in a fixed order. For example, a signed-out user on a module with
			// sign-up enabled gets SIGNIN then SIGNUP. A signed-in user with messages enabled and
			// conversations disabled gets MESSAGE, PROFILE, SIGNOUT.
			items = new ArrayList<ListObject>();

			if (!session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_in);
				item.key = "SIGNIN";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}
			
			if (!session.isSignedIn() && session.isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_up);
				item.key = "SIGNUP";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (session.isSignedIn() && session.isMessageEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.messages);
				item.key = "MESSAGE";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			if (session.isSignedIn() && session.isConversationEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.conversations);
				item.key = "CONVERSATION";
				item.iconRes = R.drawable.message_text_outline;
				items.add(item);
			}

			if (session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.profile);
				item.key = "PROFILE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}

			if (session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_out);
				item.key = "SIGNOUT";
				item.iconRes = R.drawable.logout_variant;
				items.add(item);
			}

			return items;
		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
			
			// The item layout chosen by getChildLayoutId must provide row_label, row_value and
			// icon views.
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

			AccountItem objItem = (AccountItem) object;
			labelView.setText(objItem.title);
			valueView.setText(objItem.value);
			iconView.setImageResource(objItem.iconRes);
			// The icon takes the value text's colour, so it matches the theme without separate
			// dark and light icon drawables.
			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}
		
		@Override
		public void initCard() {
		}

		/**
		 * Rebuilt on each initChildren call; it holds AccountItem rows only.
		 */
		public List<ListObject> items;

		public class AccountHeader extends CardHeader {
			public String avatarUrl;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					DraweeView headerIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerIco != null) {
						try {
							// Without an avatar URL, a bundled default avatar is shown, picked by
							// theme. Passing the old controller lets Fresco reuse it rather than
							// building a new one each time.
							if (TextUtils.isEmpty(avatarUrl)) {
								
								if (context.themeSettings.isDarkTheme()) {
									headerIco.setController(
											Fresco.newDraweeControllerBuilder()
													.setImageRequest(ImageRequestBuilder
															.newBuilderWithResourceId(R.drawable.default_avatar_dark)
															.build())
													.setAutoPlayAnimations(false)
													.setOldController(headerIco.getController())
													.build());
								}
								else {
									headerIco.setController(
											Fresco.newDraweeControllerBuilder()
													.setImageRequest(ImageRequestBuilder
															.newBuilderWithResourceId(R.drawable.default_avatar_light)
															.build())
													.setAutoPlayAnimations(false)
													.setOldController(headerIco.getController())
													.build());
								}
							} else {

								// Parse or load setup errors are caught below and logged, leaving
								// the header icon as it was.
								Uri uri = Uri.parse(avatarUrl);

								headerIco.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build()).setAutoPlayAnimations(false)
										.setOldController(headerIco.getController()).build());
							}
						}
						catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					TextView headerText = (TextView) view.findViewById(R.id.card_header_title);
					if (headerText != null) {
						// mTitle comes from setTitle in initCardHeader.
						headerText.setText(mTitle);
						
						if (context.themeSettings.isDarkTheme()) {
							headerText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
						}
						else {
							headerText.setTextColor(context.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class AccountItem extends DefaultListObject {
			public String title;
			public String key;
			public String value;
			public int iconRes;

			/**
			 * Each item registers its own click listener when it is built, so rows added in
			 * initChildren need no further wiring.
			 */
			public AccountItem(Card parentCard) {
				super(parentCard);
				bindClickListener();
			}

			/**
			 * Dispatches on the row's key string, so the keys set in initChildren must match these
			 * literals exactly. Most keys open an activity that receives the module id. PROFILE
			 * also passes the user's name and id, and SIGNOUT asks for confirmation first.
			 */
			public final void bindClickListener() {
				setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
						AccountItem item = (AccountItem) object;

						if (item.key.equals("MESSAGE")) {
							Intent myIntent = new Intent(context, ForumMessageActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
						else if (item.key.equals("CONVERSATION")) {
							Intent myIntent = new Intent(context, ForumConversationActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
						else if (item.key.equals("SETTINGS")) {
							Intent myIntent = new Intent(context, ForumSettingsActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
						else if (item.key.equals("PEOPLE")) {
							Intent myIntent = new Intent(context, ForumPeopleActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
						else if (item.key.equals("PROFILE")) {
							// Checked again at tap time because the intent reads session.user,
							// which sign-out sets to null.
							if (session.isSignedIn()) {
								Intent myIntent = new Intent(context, ForumProfileActivity.class);
								myIntent.putExtra("ARG_MODULE_ID", moduleId);
								myIntent.putExtra("ARG_USER_NAME", session.user.userName);
								myIntent.putExtra("ARG_USER_ID", session.user.userId);
								context.startActivity(myIntent);
							}
						}
						else if (item.key.equals("SIGNIN")) {
							Intent myIntent = new Intent(context, ForumSignInActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity with request codes 3 and 7, so
							// their results are delivered to the activity's onActivityResult, not
							// this fragment's.
							getActivity().startActivityForResult(myIntent, 3);
							
						}
						else if (item.key.equals("SIGNUP")) {
							Intent myIntent = new Intent(context, ForumSignUpActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(myIntent, 7);
						}
						else if (item.key.equals("SIGNOUT")) {
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
					                .setMessage(getString(R.string.sign_out_prompt))
					                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					                    @Override
					                    public void onClick(DialogInterface dialog, int which) {
											
											// The user and stored credentials are cleared before
											// anything else, so a later LoadAccountTask finds no
											// credentials to sign in with.
											session.user = null;
											context.preferences.setUserName(session, null);
											context.preferences.setPassword(session, null);
											
					                		// The server sign-out and reset run in the background,
					                		// while the module refresh below is requested without
					                		// waiting for them. Only MainActivity, as host,
					                		// refreshes the module.
					                		new ClearSessionTask().execute();
					            	        
					            	        if (getActivity() instanceof MainActivity)
					            	        	((MainActivity) getActivity()).refreshModule(true, false, moduleId);
					                    }
					                })
					                .setNegativeButton(getString(R.string.no), null)
					                .show();
					                
						} 
						
					}
				});
			}
		}
	}

	/**
	 * Signs out of the module's forum and resets the forum service off the UI thread, recording in
	 * sessionFound what signOut returned.
	 */
	public class ClearSessionTask extends BackgroundTask<Void, Void, Void> {
		
		public boolean sessionFound;
		
		public ClearSessionTask() {
		}
	
		@Override
		public void onPreExecute() {
		}
	
		@Override
		public Void doInBackground(Void... params) {
			sessionFound = context.forumService.signOut(moduleId);
	
			// reset runs after signOut whatever signOut returned.
			context.forumService.reset();
			return null;
		}
	
		@Override
		public void onPostExecute(Void result) {
			try {
				// Only checks that the fragment is still attached; the exception handler logs
				// anything thrown by that check.
				if (!isAdded()) return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	
		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * Lists forum-wide pages enabled for this module; when both flags are off, the card has a
	 * header and no rows.
	 */
	public class ForumCard extends CardWithList {

		public ForumCard(Context context) {
			super(context);
		}

		@Override
		public int getChildLayoutId() {
			if (context.themeSettings.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public CardHeader initCardHeader() {
			ForumHeader header = new ForumHeader(getContext());
			// The title is fixed, and iconUrl is left empty, so the header icon is hidden in
			// setupInnerViewElements.
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			// Rows are PEOPLE then STATISTICS, each added only when its session flag is on.
			items = new ArrayList<ListObject>();

			if (session.isPeopleEnabled()) {
				ForumItem item = new ForumItem(this);
				item.title = getString(R.string.people) ;
				item.key = "PEOPLE";
				item.iconRes = R.drawable.account_outline;
				items.add(item);
			}
			
			if (session.isStatisticsEnabled()) {
				ForumItem item = new ForumItem(this);
				item.title = getString(R.string.statistics) ;
				item.key = "STATISTICS";
				item.iconRes = R.drawable.label_variant_outline;
				items.add(item);
			}

			return items;
		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
			
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

			ForumItem objItem = (ForumItem) object;
			labelView.setText(objItem.title);
			valueView.setText(objItem.value);
			iconView.setImageResource(objItem.iconRes);
			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}
		
		@Override
		public void initCard() {
		}

		public List<ListObject> items;

		public class ForumHeader extends CardHeader {
			public String iconUrl;

			public ForumHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					SimpleDraweeView headerIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerIco != null) {
						// An empty icon URL hides the icon view entirely rather than showing a
						// placeholder.
						if (TextUtils.isEmpty(iconUrl)) {
							headerIco.setVisibility(View.GONE);
						} else {
							try {
								Uri uri = Uri.parse(iconUrl);
	
								headerIco.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build()).setAutoPlayAnimations(false)
										.setOldController(headerIco.getController()).build());
							}
							catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
					TextView headerText = (TextView) view.findViewById(R.id.card_header_title);
					if (headerText != null) {
						headerText.setText(mTitle);
						
						if (context.themeSettings.isDarkTheme()) {
							headerText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
						}
						else {
							headerText.setTextColor(context.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class ForumItem extends DefaultListObject {
			public String title;
			public String value;
			public int iconRes;
			public String key;

			public ForumItem(Card parentCard) {
				super(parentCard);
				bindClickListener();
			}

			/**
			 * Dispatches on the key: STATISTICS and PEOPLE each open their activity with the
			 * module id; other keys do nothing.
			 */
			public final void bindClickListener() {
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
						ForumItem item = (ForumItem) object;

						if (item.key.equals("STATISTICS")) {
							Intent myIntent = new Intent(context, ForumStatisticsActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
						else if (item.key.equals("PEOPLE")) {
							Intent myIntent = new Intent(context, ForumPeopleActivity.class);
							myIntent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(myIntent);
						} 
					}
				});
			}
		}

	}

}
