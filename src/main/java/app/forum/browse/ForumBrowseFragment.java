/*
 * Shows one level of a forum tree as a list and navigates deeper from it. onActivityCreated reads
 * the module and forum id from the arguments, adds a spacer header and starts LoadTopicsTask,
 * which fills the shared forumData.items through the forum manager in the background, then keeps
 * the items whose parentId equals forumId in topics for TopicAdapter. A tapped row opens its URL
 * or pushes a deeper instance of this fragment or a topic fragment into the parent fragment's
 * child container. Menu and swipe refresh clear the caches and null forumData.items so the task
 * reloads; scroll gestures hide or show the toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.sport.sport24.R;

import app.core.data.forum.ForumData;
import app.core.data.forum.TopicItem;
import app.core.helper.AsyncLoadTask;
import app.core.helper.IconTinter;
import app.core.helper.TitleFormatter;
import app.core.model.forum.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onCreate; every later lifecycle method and the inner classes read it, so nothing may
     * use it before onCreate has run.
     */
    public ApplicationContext appContext;
    public MainActivity mainActivity;

    public MultiSwipeRefreshLayout refreshLayout;
    public TextView emptyView;
    public View headerView;
    public final Handler handler = new Handler();
    /**
     * Adapter index of the last tapped row, already shifted past the spacer header.
     */
    public int selectedPosition;

    public Module module;
    public long moduleId;
    public ForumData forumData;
    /**
     * Rows of the current level, built in onPostExecute and handed to the adapter; a later load
     * clears and refills the same list instead of allocating a new one.
     */
    public List<TopicItem> topics;
    /**
     * Cached item for forumId when the fragment was opened with a ForumId argument; null at the
     * root, where the module name is used as the title.
     */
    public TopicItem selectedTopic = null;
    /**
     * "-1" marks the root level; onPostExecute may overwrite it with a discovered root parent id,
     * and that value stays for later refreshes.
     */
    public String forumId = "-1";
    public TopicAdapter adapter;
    public SearchView searchView;
    public ObservableListView listView;

    /**
     * Kept across view recreation so a finished load is reattached without reloading; refresh
     * handlers also check its status before starting another.
     */
    public LoadTopicsTask loadTask;

    /**
     * Stays null until the options menu is built; the search bar click handler set in onResume
     * expands it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Resolves the theme's actionBarSize attribute as a pixel size and returns -1 when it cannot
     * be resolved; the TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int result = ta.getDimensionPixelSize(0, -1);
        ta.recycle();

        return result;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            // Arguments must exist; a missing bundle throws here, and the catch below only logs
            // it, leaving the list unset.
            moduleId = args.getLong("ModuleId");
            module = appContext.database.getModule(moduleId);
            forumData = appContext.forumManager.getForumData(moduleId);
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                // Looked up from the manager's cache so the title can show this forum's name and,
                // for a non-category, onPostExecute can list it as the first row.
                selectedTopic = appContext.forumManager.getForumItem(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedTopic = null;
            }

            // ListView
            View view = getView();
            listView = view.findViewById(R.id.list);

            // header
            headerView = new View(getActivity());
            // The blank header is action bar height plus 54 dp tall, so the first real row starts
            // below the toolbar area; as a header it also shifts every list position by one.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);

            listView.addHeaderView(headerView);

            // The list stays hidden until a load reports items; the empty view likewise stays
            // hidden until a load reports none.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    // Subtracting one removes the header row: tapping the first topic gives
                    // position 1, which becomes adapter index 0.
                    selectedPosition = position - 1;
                    openItem(position - 1);
                }
            });

            // Load Topics
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                    // A non-empty adapter shows the list; a null or empty one shows the empty view
                    // instead.
                    if (!(adapter == null || adapter.getCount() <= 0)) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast only checks that the host implements ForumBrowseListener; a host without it
            // fails at attach time with a message naming the activity.
            ForumBrowseListener listener = (ForumBrowseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumBrowseListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a MainActivity; the toolbar handling in onUpOrCancelMotionEvent depends
        // on it.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Mode 1 shows the search item, but the check below overrides it when search is
            // neither allowed for guests nor the user signed in.
            if (appContext.settings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumData.isSearchAllowedForGuests() || forumData.isSignedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Icon tint follows the action bar background: white icons when the background calls
            // for white, grey600 otherwise, applied to both the refresh and search items.
            if (ColorUtils.getIconColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the last one has finished, so two loads
            // never write to topics at once. The caches are cleared only then, as a running load
            // still reads them.
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearTopics(moduleId);
                // Nulling the items makes the empty check in doInBackground pass, so the task asks
                // the manager again instead of reusing the cached list.
                forumData.items = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // The title is reset on every resume so that returning from a deeper level through the
            // back stack shows this level's name again.
            updateTitle();

            // Search Bar
            TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.settings.getSearchBarMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Both the list and the empty view accept the swipe, so a refresh is still possible when
        // the level has no rows.
        refreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is pushed down by action bar height plus 50 dp; with a 168 px action bar and
        // 50 dp equal to 150 px, both offsets grow by 318 px.
        int progressTop = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        refreshLayout.setProgressViewOffset(false, swipeStart + progressTop, progressTop + swipeEnd);

        if (appContext.themeManager.isDarkTheme()) {
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            refreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the SearchView's default handling of typed text in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search results open in a separate activity that receives the module id and the raw
        // query.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing returns the menu item to its icon once a query has been submitted.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // True marks the query as handled, so the SearchView does not run its own search action.
        return true;
    }

    @Override
    public boolean onClose() {
        // False keeps the SearchView's default close behaviour of clearing and iconifying itself.
        return false;
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {

        // The swipe spinner is hidden after a fixed second whatever the load takes; load progress
        // is shown by the separate progress bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }

        }, 1000);
        try {
            // Unlike the menu refresh, a swipe starts a load only when a finished task already
            // exists, so a swipe before the first load has finished does nothing. The caches are
            // cleared only when the new load starts, as a running load still reads them.
            if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearTopics(moduleId);
                forumData.items = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the toolbar and mini player, DOWN shows them again, and other states change
        // nothing; the visibility checks stop repeated calls for the same direction.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaController.showMiniPlayer();
            }
        }
    }

    /**
     * A category, or a forum that has child items, opens as a new browse level; anything else
     * opens its topics. An id equal to the current forum always opens topics: a non-category forum
     * listed as the first row of its own level opens its topic list instead of pushing the same
     * level again. Unknown ids do nothing.
     */
    public void openForumOrTopics(Long moduleId, String itemId, String currentForumId) {
        ForumData forumData = appContext.forumManager.getForumData(moduleId);
        TopicItem topicItem = appContext.forumManager.getForumItem(moduleId, itemId);
        if (topicItem == null) {
            return;
        }

        boolean isFound = false;
        // Only non-categories are scanned for children; categories always count as containers.
        if (!topicItem.isCategory) {
            for (TopicItem item : forumData.items) {
                if (item.parentId.equals(itemId)) {
                    isFound = true;
                    break;
                }
            }
        }

        if ((topicItem.isCategory || isFound) && !TextUtils.equals(currentForumId, itemId)) {
            Fragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", itemId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            // The transaction goes through the parent fragment's child manager, so this fragment
            // must be hosted there; allowing state loss lets it commit even after the host has
            // saved its state.
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            ft.addToBackStack("ForumBrowseFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        } else {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", itemId);
            args.putLong("ARG_MODULE_ID", moduleId);
            // The topic fragment gets the same module and forum id plus Browse as its display
            // mode.
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            ft.addToBackStack("ForumTopicFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Expects an adapter index with the header already subtracted; rows with a URL open as links,
     * all others navigate through openForumOrTopics.
     */
    public final void openItem(int position) {
        TopicItem item = adapter.getItem(position);
        try {
            // A URL counts only when it is non-null, non-empty and accepted by URLUtil.isValidUrl.
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                appContext.openUrl(item.url);
            } else {
                openForumOrTopics(moduleId, item.id, forumId);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showProgress() {
        try {
            // Assumes the view exists; a failure here is only logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void hideProgress() {
        try {
            // The view can be gone when a load ends after the view was destroyed, so nothing is
            // animated then.
            if (getView() == null) return;

            ProgressBar progressBar = getView().findViewById(R.id.progress);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // The bar fades out first and is set GONE only when the animation ends, through
            // HideProgressListener.
            Animation.AnimationListener listener = new HideProgressListener(progressBar);
            animation.setAnimationListener(listener);
            progressBar.startAnimation(animation);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Configures the menu's SearchView: locale direction, collapsed by default, a hint, the host
     * activity's searchable info when the search service exists, and this fragment as listener for
     * submit and close.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager manager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (manager != null) {
                SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void updateTitle() {
        try {
            SpannableString title;
            if (selectedTopic == null) {
                title = new SpannableString(TitleFormatter.format(appContext, module.getName()));
            } else {
                title = new SpannableString(TitleFormatter.format(appContext, selectedTopic.name));
            }
            // The title colour is derived from the theme's action bar background and spans the
            // whole title.
            title.setSpan(new ForegroundColorSpan(ColorUtils.getTitleColor(Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            // Exceptions without a message are dropped without logging.
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * onPreExecute hides the empty view and shows progress on the UI thread, doInBackground fills
     * forumData.items through the forum manager, and onPostExecute turns them into this level's
     * rows.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The manager is asked only when no items are cached; a refresh nulls the list to
                // force this path.
                if (forumData.items == null || forumData.items.size() == 0) {
                    // Local forums come first; the server is asked only when forumData has no
                    // config. The forum list and user action bits are fetched and saved only while
                    // no config is loaded, then server forums are loaded. loadForums runs on both
                    // paths.
                    appContext.forumManager.loadLocalForums(moduleId);

                    if (forumData.config == null) {
                        if (!appContext.forumManager.isConfigLoaded()) {
                            String forumListJson = appContext.forumManager.getForumList(forumData);
                            String userActionBits = appContext.forumManager.getUserActionBits(forumData);
                            appContext.forumManager.saveConfig(forumListJson, userActionBits);
                        }
                        appContext.forumManager.loadServerForums(moduleId);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                // False sends onPostExecute to its error branch, which shows the empty view and a
                // toast.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the request ran. In that case there is no
            // view to update and no context for the message.
            if (!ForumBrowseFragment.this.isAdded())
                return;
            if (result != null && result) {
                try {
                    // The config and session have arrived: the menu is rebuilt, so search shows as they allow.
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                    if (topics == null) {
                        topics = new ArrayList<TopicItem>();
                    } else {
                        topics.clear();
                    }
                    // A non-category forum is shown as the first row of its own level so its
                    // topics stay reachable through openForumOrTopics.
                    if (selectedTopic != null && !selectedTopic.isCategory) {
                        topics.add(selectedTopic);
                    }
                    // Rows of this level are the items whose parentId equals forumId, in the order
                    // of forumData.items.
                    for (TopicItem item : forumData.items) {
                        if (item.parentId.equals(forumId)) {
                            topics.add(item);
                        }
                    }
                    // No forum matched: fall back to the first forum whose parent is not in the list
                    if (forumId.equals("-1") && forumData.items.size() > 0 && topics.size() == 0) {
                        // Example: items A with parent "0" and B with parent "A", forumId "-1": no
                        // item has parent "-1", and A's parent "0" is no item's id, so forumId
                        // becomes "0" and A is listed. The first such item in list order decides.
                        for (TopicItem item : forumData.items) {
                            boolean isFound = false;
                            for (TopicItem topic : forumData.items) {
                                if (item.parentId.equals(topic.id)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                forumId = item.parentId;
                                for (TopicItem topic : forumData.items) {
                                    if (topic.parentId.equals(forumId)) {
                                        topics.add(topic);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A new adapter is made on each load; rows are inflated from the item layout
                    // passed last, not from the layout passed as the ArrayAdapter resource.
                    adapter = new TopicAdapter(appContext, R.layout.forum_browse, topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // A failure while building rows is handled like a failed load: empty view,
                    // hidden list and a generic error toast.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Reached on every branch after the isAdded check, so the progress bar fades out after
            // success and failure alike.
            hideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds one row with an icon and a title per item; as an inner class it reads the fragment's
     * forumData to decide how each row is coloured.
     */
    public class TopicAdapter extends ArrayAdapter<TopicItem> {
        public ApplicationContext appContext;
        public List<TopicItem> topics;
        public int layoutResId;

        public LayoutInflater inflater;

        public TopicAdapter(Context context, int resource,
                     List<TopicItem> topics, int layoutResId) {
            super(context, resource, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.layoutResId = layoutResId;

            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                TopicViewHolder holder;

                // A new row is inflated only when none is recycled; its views are cached in a
                // TopicViewHolder stored as the row's tag, and recycled rows reuse that holder.
                if (convertView == null) {
                    convertView = inflater.inflate(this.layoutResId, null, false);
                    holder = new TopicViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (TopicViewHolder) convertView.getTag();
                }

                TopicItem item = topics.get(position);
                holder.titleView.setText(item.name);

                if (appContext.themeManager.isDarkTheme()) {
                    // A row is dimmed to the footer colour only when the forum has restricted
                    // forums, the user is signed in and the item cannot be accessed; otherwise the
                    // title colour is used. Text and icon are tinted alike.
                    if (forumData.hasRestrictedForums() && forumData.isSignedIn() && !item.canAccess) {
                        holder.titleView.setTextColor(appContext
                                .getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext
                                .getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext
                                .getResources()
                                .getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext
                                .getResources()
                                .getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.hasRestrictedForums() && forumData.isSignedIn() && !item.canAccess) {
                        holder.titleView.setTextColor(appContext
                                .getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext
                                .getResources()
                                .getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext
                                .getResources()
                                .getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext
                                .getResources()
                                .getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception e) {
                // An exception is logged and whatever convertView holds at that point is returned.
                ErrorLogger.log(e);
            }

            return convertView;
        }
    }

    /**
     * Holds the looked-up row views so recycled rows skip findViewById.
     */
    public class TopicViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Hides the progress bar when its fade-out animation ends; start and repeat events are
     * ignored.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Empty interface that onAttach requires the host activity to implement.
     */
    public interface ForumBrowseListener {
    }
}
