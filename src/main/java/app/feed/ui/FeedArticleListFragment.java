/*
 * Shows one scrolling list of feed articles for a module, feed group, feed query, search, preview
 * link, download list or all articles, as chosen by the fragment arguments. RefreshTask rebuilds
 * the module and feed lookup tables and loads the first page, LoadMoreTask appends pages of 50
 * from the scroll listener, and UpdateItemsTask reloads item states after a pause. Lists from
 * RefreshTask begin with a null header row and carry null ad slots, and applyLayout maps the
 * module's layout name to an adapter and a GridLayoutManager that widens those rows. Row actions
 * run as AsyncLoadTask subclasses that show the delayed spinner, write to the database, then
 * redraw or reload.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.sport.sport24.R;

import app.core.helper.AsyncLoadTask;
import app.core.helper.IconTinter;
import app.core.helper.TitleFormatter;
import app.feed.core.types.ListType;
import app.core.model.ScreenName;
import app.feed.helper.KeyboardUtils;
import app.feed.model.FeedGroupModel;
import app.feed.parsing.feeds.AtomFeedParser;
import app.feed.parsing.feeds.FeedParseResult;
import app.feed.parsing.feeds.RdfFeedParser;
import app.feed.parsing.feeds.RssFeedParser;
import app.feed.receiver.ArticleCallbacks;
import app.feed.receiver.FeedBroadcastReceiver;
import app.feed.search.SuggestionProvider;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.feed.widget.ContentListener;
import app.feed.widget.ItemBottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedArticleListFragment extends Fragment implements ArticleCallbacks, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, ContentListener, PlaybackSpeedDialog.LayoutSelectionListener {

    public static final Uri PLACEHOLDER_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Module whose articles are listed, read from the ModuleId argument and left null for lists
     * without one, such as All. It also decides whether the layout menu entry is offered, and it
     * is passed into search fragments opened from here when set.
     */
    public Long moduleId = null;
    /**
     * Used only by onRefresh, to drop the pull-to-refresh indicator one second after a swipe
     * whether or not loading has finished by then.
     */
    public final Handler refreshHandler = new Handler();
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;

    public MultiSwipeRefreshLayout swipeRefresh;
    public com.appyet.data.Module module;
    /**
     * Selects which query RefreshTask, LoadMoreTask and DeleteItemsTask run and which menu entries
     * apply. It is set from the DisplayType argument in onActivityCreated.
     */
    public ListType listType;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Orientation the list was last laid out for. onConfigurationChanged and onResume compare the
     * current orientation against it to decide whether ad slots and the layout manager must be
     * rebuilt for a new width.
     */
    public int orientation = -1;
    /**
     * Paging state shared by RefreshTask and LoadMoreTask: page counts load-more calls since the
     * last refresh, endReached stops further loads once a page comes back short or empty, and
     * pageSize is the length of the first page, never below 50.
     */
    public int page = 0;
    public boolean endReached = true;
    public long pageSize;

    public EndlessScrollListener scrollListener;
    /**
     * Lookup tables filled by RefreshTask. feedsById is also published as
     * appContext.feedCache.feedsById and handed to each new adapter together with modulesById.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    /**
     * reloadItems, refreshItemStates and the scroll listener check these fields before starting a
     * task, so a new task of the same kind starts only when the field is empty or its task has
     * reached an allowed status.
     */
    public LoadMoreTask loadMoreTask = null;
    public RefreshTask refreshTask;
    public UpdateItemsTask updateTask;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    public TextView emptyView;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public boolean hideTabStrip = true;
    public FeedItemAdapter adapter;
    /**
     * Raised in onPause and cleared in onResume after refreshItemStates, so item states are
     * reloaded only when the fragment comes back from a pause, not on its first resume.
     */
    public boolean paused = false;
    public FeedBroadcastReceiver feedReceiver;
    /**
     * Layout manager state saved before a layout manager is discarded, or when the fragment pauses
     * or saves its state. applyLayout restores it into the next layout manager it builds and then
     * clears it, so it is applied at most once.
     */
    public Parcelable listState;

    public ArticleListListener listener;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public int columnWidthDp;
    /**
     * Number of showSpinner calls since the last stopRefresh; the delayed spinner appears only if
     * this is still above zero when its 500 ms timer fires.
     */
    public int refreshCount = 0;
    public ObservableRecyclerView recyclerView;

    /**
     * Carries the first refreshVisibleRunnable posted from onResume; onPause removes all its
     * pending callbacks.
     */
    public Handler delayHandler = new Handler();

    /**
     * The same Runnable instance is posted on delayHandler and on the fragment view, so
     * refreshVisibleItems can re-post itself without creating a new object each second.
     */
    public final Runnable refreshVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItems();
        }
    };

    /**
     * Looked up in onResume; updateTitle sets a toolbar title only once this view has been found.
     */
    public TextView appBarSearch;
    /**
     * Holds the article count after RefreshTask, taken before header and ad slots are added, and
     * the full adapter row count after LoadMoreTask.
     */
    public int itemCount;
    /**
     * Id of the first fully visible item, captured in onConfigurationChanged. scrollToPendingItem
     * looks it up in the new layout and clears it afterwards.
     */
    public Long pendingScrollItemId;


    /**
     * Implemented by the host activity, as onAttach enforces. openItem hands it the adapter's
     * rows, null header and ad rows included, with the list type, search term, module and paging
     * state.
     */
    public static interface ArticleListListener {
        void openArticle(List<FeedItem> items, com.appyet.data.Module module, ListType type, String searchTerm, int page,
                         boolean endReached, int position, Long moduleId);
    }


    /**
     * Listens to the activity's shared bottom sheet. It is added in onResume and removed in
     * onPause, so only the resumed list fragment reacts to the sheet.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // Both resting states, hidden and collapsed, reload the list; dragging, settling
                // and expanded states are ignored, and any error is only logged.
                switch (newState) {

                    case BottomSheetBehavior.STATE_HIDDEN:
                        reloadItems();

                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        reloadItems();
                    }
                    break;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Inflated with a null parent, so the root's layout params are not resolved against the
     * container; the child views are looked up later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Finds the activity and fragment views, reads the arguments into listType and its extras, and
     * adjusts the toolbar, then either starts the first load or reuses an adapter that survived
     * with a retained instance. appContext and mainActivity must already be set by onCreate. Any
     * exception is logged and leaves the fragment partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // Shares the application-wide view pool, so row views can be recycled between list
            // fragments instead of each list inflating its own.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle bundle = getArguments();

            // Without a DisplayType the fragment lists all articles. The Feed type runs through
            // the same Module queries, and an unrecognised DisplayType leaves listType as it was.
            if (bundle != null && bundle.containsKey("DisplayType")) {

                String displayType = bundle.getString("DisplayType");
                // ModuleId stays null when absent, as in a search opened without one.
                moduleId = bundle.containsKey("ModuleId") ? bundle.getLong("ModuleId") : null;

                if (displayType.equals("Module")) {
                    listType = ListType.Module;
                } else if (displayType.equals("Search")) {
                    listType = ListType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    listType = ListType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    listType = ListType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    listType = ListType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    listType = ListType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    listType = ListType.Download;
                } else if (displayType.equals("Media")) {
                    listType = ListType.Media;
                }
            } else {
                listType = ListType.All;
            }

            // Hiding the activity's tab strip is the default; only an explicit HideTabStrip of
            // false keeps it visible.
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Only fragments not hosted in HomeTabsFragment ask the activity to show its back
            // button.
            if (!(getParentFragment() instanceof HomeTabsFragment)) {
                mainActivity.showBackButton();
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.logScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance keeps its adapter across view recreation, so the list is
            // reloaded only when no adapter exists. Otherwise applyLayout builds a layout manager
            // if the new RecyclerView has none, and the adapter is reattached or the empty view is
            // shown.
            if (adapter == null) {
                reloadItems();
            } else {

                applyLayout(false, null, false, false);

                if (adapter.getItemCount() == 0) {
                    this.emptyView.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.GONE);
                } else {
                    this.emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    this.recyclerView.setVisibility(View.VISIBLE);
                }

            }

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fails fast with a ClassCastException naming the context when the host activity does not
     * implement ArticleListListener, since openItem calls the listener without checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception

        try {
            listener = (ArticleListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ArticleListListener");
        }
    }

    /**
     * Runs when the activity handles a configuration change itself, so the view survives and the
     * list must be laid out again in place. The first fully visible item is remembered first, then
     * orientation changes trigger the rebuild below, and applyLayout runs in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            KeyboardUtils.hideKeyboard(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // Every layout manager applyLayout installs is a GridLayoutManager, so this cast
                // holds for managers set by this fragment.
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int pos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = adapter.getItem(pos);
                if (feedItem != null)
                    pendingScrollItemId = feedItem.getFeedItemId();
            }

            // On a new orientation the layout manager state is saved and the manager dropped,
            // which makes applyLayout build a new one with the span count for the new width.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                recyclerView.setLayoutManager(null);

                // insertAdSlots with forceApply first strips every null, header included, and
                // re-spaces the ad slots for the new column count, so the header is put back at
                // index 0 afterwards. With ads disabled the list is left untouched and keeps its
                // header.
                if (adapter != null && adapter.getItems() != null) {
                    if (!appContext.adsDisabled) {
                        insertAdSlots(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles the classic context menu. The position comes from AdapterContextMenuInfo and goes to
     * the same star, read, played and delete helpers the bottom sheet uses; an exception is logged
     * and the item is passed to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = info.position;

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarFor(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadFor(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedFor(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets appContext and mainActivity, which later lifecycle methods use without null checks, and
     * resets paging so the first RefreshTask starts from page 0. Settings are reloaded before any
     * menu or layout code reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Set default
        page = 0;
        endReached = false;
        pendingScrollItemId = null;
        // Notifies that this fragment possesses an action bar item
        setHasOptionsMenu(true);
        appContext.settings.reload();

        // Holds the result of converting 0 dp to pixels; applyLayout and insertAdSlots add twice
        // this value to their 660 and 980 dp width thresholds.
        columnWidthDp = DimensionUtils.dpToPx(appContext, 0.0F);

    }

    /**
     * Titles the menu with the item's title and hides the delete entry when the item's feed has a
     * metadata entry that disallows deletion; items whose feed has no metadata entry stay
     * deletable. A null row, such as the header or an ad slot, gets no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;

            FeedItem feedItem = getItemAt(position);
            if (feedItem == null) return;
            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }
            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);

            if (metadataModuleFeed != null) {
                deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Search bar mode 1 shows the search action in the toolbar; in other modes it keeps its
     * inflated visibility. The icon is tinted white when ColorUtils picks white for the action bar
     * background and grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            int color = ColorUtils.getIconColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
            if (color == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Detaching the adapter lets the RecyclerView release its views and stop observing the
     * adapter, which a retained instance keeps beyond this view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();

    }

    /**
     * The hide-read choice is written to settings and followed by a full reload; the other entries
     * open dialogs or the activity search. The default handling's result is returned for every
     * item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;

            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;

            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;

            case R.id.menu_sortby:
                showSortDialog();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Undoes what onResume set up: the adapter is marked inactive, the feed receiver and the sheet
     * callback are removed and pending delayHandler work is cancelled. The list position is saved
     * into listState and paused is raised so the next onResume reloads item states.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterFeedReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        delayHandler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

        bottomSheetBehavior.removeBottomSheetCallback(sheetCallback);
    }

    /**
     * Previews hide the read, search, mark-all-read, delete, sort and unsubscribe entries. Other
     * lists show whichever of show-read and hide-read switches away from the current setting, and
     * the metadata flags can hide the read, delete and layout entries.
     */
    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);

        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);

        MenuItem searchMenuItem2 = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        if (listType == ListType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);

            searchMenuItem2.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteAllReadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenuItem.setVisible(false);
                deleteAllReadMenuItem.setVisible(false);
            }

            unsubscribeMenuItem.setVisible(false);

            // The layout entry needs a module id, because onLayoutSelected stores the choice on
            // the module.
            layoutMenuItem.setVisible(moduleId == null ? false : true);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Makes this the activity's current fragment, re-enables the adapter, restores toolbar and app
     * bar search state, re-registers the feed receiver and sheet callback, and reapplies the
     * layout when the orientation changed while the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        if (!mainActivity.isToolbarVisible()) {
            mainActivity.showToolbar(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside SearchResultsFragment and for previews.
        // Elsewhere a click on it expands the toolbar search action, and it is visible only in
        // search bar mode 2.
        if (getParentFragment() instanceof SearchResultsFragment || listType == ListType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();

                    }
                });

                if (appContext.settings.getSearchBarMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        }

        registerFeedReceiver();

        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // re-apply the layout if the orientation changed meanwhile
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // if paused, refresh
        if (paused) {
            refreshItemStates();
            paused = false;
        }

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

        bottomSheetBehavior.addBottomSheetCallback(sheetCallback);
        // The first visible-row poll starts one second after resuming; refreshVisibleItems then
        // re-posts itself on the view.
        delayHandler.postDelayed(refreshVisibleRunnable, 1000);


        int swipeStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);


        // Moves the refresh spinner below the toolbar: for a top-level fragment in portrait the 56
        // dp toolbar height in pixels is added to both the start and the end margin.
        int toolbarHeight = getToolbarHeight();
        swipeRefresh.setProgressViewOffset(false, swipeStartMargin + toolbarHeight, toolbarHeight + swipeEndMargin);

        if (!appContext.adsDisabled) {
            mainActivity.refreshBanner();
        }

    }

    /**
     * Besides the two pause flags, the layout manager state is saved under LIST_STATE_KEY, which
     * onViewStateRestored reads back into listState for applyLayout to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        state.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // hides or shows the navigation when scrolling
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Acts only on a change: UP hides the navigation and the mini player while the navigation
        // is showing, DOWN shows both while it is hidden, and other scroll states do nothing.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isNavigationVisible()) {
                mainActivity.hideNavigation(null);
                appContext.mediaController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isNavigationVisible()) {
                mainActivity.showNavigation(null);
                appContext.mediaController.showMiniPlayer();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Builds the long-press bottom sheet for one row. Nothing is shown for previews, when no
     * module is loaded, for null header or ad rows, or for enclosure items while the download
     * manager singleton is absent. The menu is inflated with a list of entry ids to disable,
     * gathered from delete permissions, module type, download state and the podcast setting.
     */
    public final void showItemMenu(final int position) {
        if (module == null)
            return;

        if (listType == ListType.Preview)
            return;

        // normalizePosition returns its argument unchanged, so pos and position name the same
        // adapter index; the menu callbacks below use position.
        final int pos = normalizePosition(position);
        final FeedItem feedItem = getItemAt(pos);

        if (feedItem == null) return;

        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
        int theme = R.style.BottomSheetDialogLight;

        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }

        final ItemBottomSheetDialog dialog = new ItemBottomSheetDialog(getActivity(), theme);

        // The dialog is dismissed first, then the chosen id is routed; download delete, resume and
        // pause act on the item captured here and redraw only its row. Each branch ends up
        // returning true.
        com.flipboard.bottomsheet.commons.MenuSheetView menuBottomSheet = new com.flipboard.bottomsheet.commons.MenuSheetView(getActivity(), com.flipboard.bottomsheet.commons.MenuSheetView.MenuType.LIST, null,
                new com.flipboard.bottomsheet.commons.MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStarFor(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleReadFor(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openChannel(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayedFor(position);
                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            downloadItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_delete) {

                            appContext.mediaController.deleteDownload(feedItem);
                            adapter.updateItem(feedItem);

                            return true;
                        } else if (item.getItemId() == R.id.menu_resume) {

                            appContext.mediaController.resumeDownload(feedItem);
                            adapter.updateItem(feedItem);

                            return true;
                        } else if (item.getItemId() == R.id.menu_pause) {

                            appContext.mediaController.pauseDownload(feedItem);
                            adapter.updateItem(feedItem);
                        }

                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        // Store our menu items to disable them
        List<Integer> disableMenuItems = new ArrayList<>();
        // Feed or app settings do not allow deleting
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting
                .IsAllowDelete)) {

            // When the feed has no metadata entry the delete entry stays enabled, whatever the
            // app-wide IsAllowDelete flag says.
            disableMenuItems.add(R.id.feeditem_context_menu_delete);
        }

        // Don't show this menu item in some circumstances
        if (!this.module.getType().equals("FeedQuery") && !this.module.getType().equals("FeedGroup")) {
            // Jumping to an item's own feed module is offered only in FeedQuery and FeedGroup
            // modules.
            disableMenuItems.add(R.id.feeditem_context_menu_goto_channel);
        }


        // For enclosure items the download entries follow the tracked download: with none, only
        // starting one is offered; an existing download hides the start entry, hides resume while
        // downloading, hides pause when failed, stopped or queued, and hides both once completed.
        // Items without an enclosure lose every download entry and the played toggle.
        if (feedItem.getEnclosureLink() != null) {

            if (ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

            if (download == null) {

                disableMenuItems.add(R.id.menu_resume);
                disableMenuItems.add(R.id.menu_pause);
                disableMenuItems.add(R.id.menu_delete);

            } else {
                disableMenuItems.add(R.id.menu_media_download);

                if (download.state == Download.STATE_DOWNLOADING) {
                    disableMenuItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED
                        || download.state == Download.STATE_QUEUED) {
                    disableMenuItems.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    disableMenuItems.add(R.id.menu_resume);
                    disableMenuItems.add(R.id.menu_pause);
                }
            }
        } else {
            disableMenuItems.add(R.id.menu_resume);
            disableMenuItems.add(R.id.menu_pause);
            disableMenuItems.add(R.id.menu_delete);
            disableMenuItems.add(R.id.menu_media_download);
            disableMenuItems.add(R.id.feeditem_context_menu_toggle_played);
        }


        // haveDownload stays true for items without an enclosure, so menu_download is disabled for
        // them as well as for items whose download already exists.
        boolean haveDownload = true;

        if (feedItem.getEnclosureLink() != null) {

            if (ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

            if (download == null) {
                haveDownload = false;
            }
        }

        if (haveDownload) {
            disableMenuItems.add(R.id.menu_download);
        }
        // When podcast downloads are not allowed, all download controls are disabled whatever the
        // download state is.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            disableMenuItems.add(R.id.menu_resume);
            disableMenuItems.add(R.id.menu_pause);
            disableMenuItems.add(R.id.menu_delete);
            disableMenuItems.add(R.id.menu_media_download);
        }

        menuBottomSheet.inflateMenu(R.menu.feeditem_context_menu, disableMenuItems);

        if (appContext.themeManager.isDarkTheme()) {
            menuBottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuBottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens the sheet fully expanded and skips the collapsed state, so dragging it down
        // dismisses it instead of stopping halfway.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuBottomSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }

    // Get an FeedItem at a position
    public final FeedItem getItemAt(int position) {
        return adapter.getItem(position);
    }

    // Normalize the position index
    public final int normalizePosition(int position) {
        return position;
    }


    /**
     * Gathers the request id of each download the tracker knows, parsed with Long.valueOf, for the
     * Download list queries; entries with no download or no request are skipped. It needs the
     * download manager singleton to exist.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        for (Map.Entry<Uri, Download> entry : exoDownloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();

            if (download != null && download.request != null) {
                downloadIds.add(Long.valueOf(download.request.id));
            }
        }

        return downloadIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority and mode must match how the suggestion provider is declared, or the
        // saved queries will not be found.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName()
                + ".suggestion.provider", SuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        // Results open as a new retained FeedArticleListFragment that replaces the main content
        // and joins the back stack, so Back returns to this list; the moduleId goes along when
        // set. commitAllowingStateLoss lets the commit proceed even after the activity state has
        // been saved.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment fragment = new FeedArticleListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (moduleId != null) {
            bundle.putLong("ModuleId", moduleId);
        }
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);

        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onContentAction() {
        mainActivity.handleContentAction();
    }

    /**
     * Returning false leaves query changes, suggestion selection and closing to SearchView's
     * default handling.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }


    public boolean k() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }


    /**
     * Puts the chosen suggestion into the SearchView with submit set, which runs
     * onQueryTextSubmit; returning true stops the default suggestion handling.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestionTerm = getSuggestionText(position);
        searchView.setQuery(suggestionTerm, true);

        return true;
    }

    /**
     * CursorAdapter.getItem moves the suggestions cursor to the row at position, so the first text
     * column read here belongs to the clicked suggestion.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String suggestionTerm = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        return suggestionTerm;
    }

    public final void openChannel(int position) {
        OpenChannelTask openChannelTask = new OpenChannelTask(position);
        openChannelTask.execute();
    }

    /**
     * Resets the pending count, so a showSpinner timer that fires later does nothing, and hides a
     * visible spinner after 500 ms. One call clears the count for all outstanding showSpinner
     * calls, not just one.
     */
    public final void stopRefresh() {
        refreshCount = 0;

        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }


    /**
     * Reloads from the database at once and also starts a network sync: a Feed module syncs only
     * itself, any other list syncs everything unless a sync is already counted as active. Previews
     * only reload, and the spinner is dropped after one second regardless.
     */
    @Override
    public void onRefresh() {

        this.refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();

        if (listType != ListType.Preview) {
            if (this.module != null && this.module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getActiveSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the layout name from the layout dialog and stores it on the in-memory module. Ad
     * slots are re-spaced for the new layout, and both adapter and layout manager are dropped so
     * applyLayout builds new ones over the same rows, after which the empty view or the list is
     * shown.
     */
    @Override
    public void onLayoutSelected(String layout) {

        module.setLayout(layout);

        List<FeedItem> feedItemList = adapter.getItems();

        if (!appContext.adsDisabled) {
            insertAdSlots(feedItemList, true, false);
            feedItemList.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        applyLayout(true, feedItemList, false, true);


        if (adapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }

            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Feed update broadcasts reload the list only while the fragment is visible; hidden fragments
     * ignore them.
     */
    @Override
    public void onFeedBroadcast(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks for confirmation only when the confirm setting is on and otherwise starts
     * MarkAllReadTask at once; the negative button does nothing.
     */
    public void confirmMarkAllRead() {
        try {

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                            markAllReadTask.execute();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), clickListener)
                        .setNegativeButton(getString(R.string.cancel), clickListener).show();
            } else {
                MarkAllReadTask markAllReadTask = new MarkAllReadTask();
                markAllReadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * isDeleteAllRead limits deletion to read items. On confirmation a DeleteItemsTask with no
     * list collects matching items for the current list type itself and offers an undo snackbar
     * afterwards.
     */
    public void confirmDeleteAll(final boolean isDeleteAllRead) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    DeleteItemsTask deleteItemsTask = new DeleteItemsTask(null, true, isDeleteAllRead);
                    deleteItemsTask.execute();

                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * The position is an adapter position, and the listener receives the full row list, header and
     * ad nulls included, so both refer to the same indexes.
     */
    public final void openItem(int position) {
        listener.openArticle(adapter.getItems(), module, listType, searchTerm, page, endReached, position, moduleId);
    }

    /**
     * Installs a fresh EndlessScrollListener bound to the current GridLayoutManager and replaces
     * every scroll listener on the RecyclerView with it. Its callback starts a LoadMoreTask only
     * when none exists or the last one is pending or finished, so a running load is not joined by
     * a second.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int loadPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncLoadTask.LoadStatus.PENDING
                                || loadMoreTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int loadPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncLoadTask.LoadStatus.PENDING
                                || loadMoreTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // When a listener is rebuilt over an existing list, pageSize becomes the number of
                // articles shown if that exceeds 50, null rows excluded; 120 articles plus header
                // and ads give a pageSize of 120.
                if (adapter != null && adapter.getItemCount() - Collections.frequency(adapter.getItems(), null) > 50L) {
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = 50L;
                }
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes from index 0 until the count reaches zero, so the new layout starts with no
     * decorations.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses background, item layouts and grid span from the module's layout name, the screen
     * width and the theme. With confChanged a new adapter is built over feedItemList; otherwise
     * the existing one is kept. A new GridLayoutManager is made only when none is set or
     * reloadItems is true, and only then are saved state, scroll and click listeners applied and
     * decorations cleared.
     */
    public final void applyLayout(boolean confChanged, List<FeedItem> feedItemList, boolean forceApply, boolean reloadItems) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // The base column count comes from the width in dp: from 2 × columnWidthDp + 660 dp
        // upwards it is 2, anything narrower gives 1, and the 980 dp test also ends at 2. With
        // columnWidthDp of 0, a 411 dp phone gets 1 column and an 800 dp tablet 2.
        int columns = 2;
        if (activity != null) {
            int wideColumns = dpWidth >= ((columnWidthDp * 2) + 640 + 20) ? 2 : 1;
            if (!(dpWidth >= ((columnWidthDp * 2) + 960 + 20))) {
                columns = wideColumns;
            }
        } else {
            columns = 1;
        }

        String defaultLayout = "LIST";
        if (module != null) {
            // An empty layout name is replaced by the default from settings and stored on the
            // module, so insertAdSlots and later calls see the same name.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // GRID and GRID_COMPACT use three cells per base column and TILE two, so a
                // one-column phone shows three grid items or two tiles per row, while full-width
                // rows span all cells.
                int gridSpan = columns * 3;
                int itemLayout;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    gridSpan = columns * 2;
                    itemLayout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple;
                }

                // With confChanged the old adapter is replaced by one over feedItemList; grid
                // layouts pass a spacing converted from 6 dp, the other layouts 4 dp.
                if (confChanged) {
                    adapter = new FeedItemAdapter(appContext, feedItemList, module, feedsById, modulesById, itemLayout, -1,
                            DimensionUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getAdProvider(),
                            gridSpan + 1);
                    adapter.setHasStableIds(false);
                }

                // An existing layout manager is reused unless reloadItems asks for a new one;
                // onConfigurationChanged and onLayoutSelected clear it first when the span must
                // change.
                if (recyclerView.getLayoutManager() == null || reloadItems) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, gridSpan);
                    final int fullSpan = gridSpan;
                    // ads and header rows take the whole width
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Header, ad and multi-thumb rows span the whole row, other rows one
                            // cell; while no adapter exists each position counts as one cell.
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType != FeedItemAdapter.TYPE_HEADER) {
                                if (itemViewType != FeedItemAdapter.TYPE_AD) {
                                    if (itemViewType != FeedItemAdapter.TYPE_MULTI_THUMB) {
                                        return 1;
                                    }
                                    return fullSpan;
                                }
                                return fullSpan;
                            }
                            return fullSpan;
                        }
                    });
                    // Saved state is restored before the manager is attached and then discarded,
                    // so a saved scroll position is applied to one layout only.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemClickListeners();
                    // With forceApply the grid scrolls to the remembered item one row early, by
                    // subtracting gridSpan from its index.
                    if (forceApply) {
                        scrollToPendingItem(gridSpan);
                    }
                }
                return;
            }

            // LIST layouts use the card background in the light theme and the base column count;
            // LIST_RICH only switches the single-item layout.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (confChanged) {
                    adapter = new FeedItemAdapter(appContext, feedItemList, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH")
                                    ? R.layout.feeditem_list_item_classic_rich_ex
                                    : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4.0F),
                            false, true, module.getLayout(), mainActivity.getAdProvider(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || reloadItems) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType != FeedItemAdapter.TYPE_HEADER) {
                                if (itemViewType != FeedItemAdapter.TYPE_AD) {
                                    if (itemViewType != FeedItemAdapter.TYPE_MULTI_THUMB) {
                                        return 1;
                                    }
                                    return fullSpan;
                                }
                                return fullSpan;
                            }
                            return fullSpan;
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemClickListeners();
                    if (forceApply) {
                        scrollToPendingItem(0);
                    }
                }
                return;
            }

            // Magazine layouts multiply the base columns by 2 for the X2 names and by 3 for the X3
            // names, and the FLAT names pick flat item layouts. Each uses the same resource for
            // single and multi-thumb rows.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int gridSpan;
                int itemLayout;
                int multiThumbLayout;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        gridSpan = columns * 2;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        gridSpan = columns * 3;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        gridSpan = columns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    gridSpan = columns * 2;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    gridSpan = columns * 3;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    gridSpan = columns;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    multiThumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                }

                if (confChanged) {
                    adapter = new FeedItemAdapter(appContext, feedItemList, module, feedsById, modulesById, itemLayout,
                            multiThumbLayout, DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(),
                            mainActivity.getAdProvider(), gridSpan + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || reloadItems) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, gridSpan);
                    final int fullSpan = gridSpan;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType != FeedItemAdapter.TYPE_HEADER) {
                                if (itemViewType != FeedItemAdapter.TYPE_AD) {
                                    if (itemViewType != FeedItemAdapter.TYPE_MULTI_THUMB) {
                                        return 1;
                                    }
                                    return fullSpan;
                                }
                                return fullSpan;
                            }
                            return fullSpan;
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemClickListeners();
                    if (forceApply) {
                        scrollToPendingItem(1);
                    }
                }
                return;
            }

            // CARD_FLAT keeps the base column count and uses the stroked flat single and
            // three-thumb layouts.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (confChanged) {
                    adapter = new FeedItemAdapter(appContext, feedItemList, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(),
                            mainActivity.getAdProvider(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || reloadItems) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType != FeedItemAdapter.TYPE_HEADER) {
                                if (itemViewType != FeedItemAdapter.TYPE_AD) {
                                    if (itemViewType != FeedItemAdapter.TYPE_MULTI_THUMB) {
                                        return 1;
                                    }
                                    return fullSpan;
                                }
                                return fullSpan;
                            }
                            return fullSpan;
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    setItemClickListeners();
                    if (forceApply) {
                        scrollToPendingItem(1);
                    }
                }
                return;
            }
        }

        // Fallback for a null module or any other layout name: the plain list layouts, with LIST
        // passed to the adapter as layout name when there is no module.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (confChanged) {
            adapter = new FeedItemAdapter(appContext, feedItemList, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(appContext, 4.0F), false, true,
                    module != null ? module.getLayout() : defaultLayout, mainActivity.getAdProvider(), columns + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || reloadItems) {
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            final int fullSpan = columns;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    int itemViewType = adapter.getItemViewType(position);
                    if (itemViewType != FeedItemAdapter.TYPE_HEADER) {
                        if (itemViewType != FeedItemAdapter.TYPE_AD) {
                            if (itemViewType != FeedItemAdapter.TYPE_MULTI_THUMB) {
                                return 1;
                            }
                            return fullSpan;
                        }
                        return fullSpan;
                    }
                    return fullSpan;
                }
            });
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            removeItemDecorations();
            setItemClickListeners();
            if (forceApply) {
                scrollToPendingItem(1);
            }
        }
    }

    /**
     * Searches all adapter rows for pendingScrollItemId and scrolls to its index minus offset, so
     * a grid caller passing its span lands one row earlier. The loop does not stop at the first
     * match, and the id is cleared in finally whether it was found, absent or an exception was
     * logged.
     */
    public final void scrollToPendingItem(int offset) {
        try {
            if (pendingScrollItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(pendingScrollItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            pendingScrollItemId = null;
        }
    }

    // Polls the visible rows and redraws those whose download or playback state changed
    public final void refreshVisibleItems() {
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // Returns without re-posting when no layout manager is set yet; otherwise only rows
            // between the first and last visible positions are checked.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int position = firstVisible; position <= lastVisible; position++) {
                FeedItem feedItem = adapter.getItem(position);
                // Null header and ad rows and items with a missing or negative id are skipped.
                if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0L) {
                    if (feedItem.getEnclosureLink() != null && exoDownloadTracker != null) {
                        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
                        if (download != null) {
                            // A tracked download whose state or percentage differs from the values
                            // cached on the item updates that cache and redraws the row, passing
                            // the item as payload.
                            if (feedItem.DownloadState != download.state
                                    || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(position, feedItem);
                                ErrorLogger.debug("mAdapter: " + position);
                            }
                        } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(position, feedItem);
                            ErrorLogger.debug("mAdapter: " + position);
                        }
                    }
                    // The row is redrawn when its isPlaying flag disagrees with whether it is the
                    // application's playing item, or when it is the playing item and its cached
                    // playState differs from the global playback state.
                    if (!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)
                            || feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        adapter.notifyItemChanged(position, feedItem);
                        ErrorLogger.debug("mAdapter: " + position);
                    }
                    if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)
                            && feedItem.playState != appContext.playbackState) {
                        adapter.notifyItemChanged(position, feedItem);
                        ErrorLogger.debug("mAdapter: " + position);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Re-posts on the view one second later, also after a logged exception; no new post is
        // made once getView returns null.
        if (getView() != null) {
            getView().postDelayed(refreshVisibleRunnable, 1000L);
        }
    }

    /**
     * Inserts null placeholders where ads go, spaced so each stretch of articles fills whole rows
     * of the current layout. forceApply first removes all nulls, header included, so slots are
     * re-spaced from scratch; reloadItems without forceApply continues the spacing of rows already
     * in the adapter for an appended page.
     */
    public final void insertAdSlots(List<FeedItem> feedItemList, boolean forceApply, boolean reloadItems) {

        if (forceApply) {
            Iterator<FeedItem> iterator = feedItemList.iterator();
            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null) {
                    iterator.remove();
                }
            }
        }

        // adsRecord is the number of articles between two ad slots and columns is the index of the
        // first slot; list layouts keep 10 articles per gap.
        int adsRecord = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        int colTot = 1;
        int columns;
        // Same width test as applyLayout: 2 base columns from 2 × columnWidthDp + 660 dp upwards,
        // otherwise 1.
        if (activity != null) {
            if (dpWidth >= ((columnWidthDp * 2) + 640 + 20)) {
                columns = 2;
                colTot = 2;
            } else {
                columns = 1;
            }

            if (dpWidth >= ((columnWidthDp * 2) + 960 + 20)) {
                columns = 2;
                colTot = 2;
            }
        } else {
            columns = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            // Grid layouts use three cells per base column and leave five rows of articles between
            // ads: one base column gives columns 3 and adsRecord 15, two give 6 and 30. TILE
            // instead gives columns 2 and adsRecord 10 on one base column.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {

                // The X2 and X3 magazine names multiply the base columns and also leave five rows
                // between ads, so X3 on one column places a slot every 15 articles; the plain
                // magazine names keep 10 and the base column count.
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                    if (module.getLayout().contains("FLAT")) {

                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            colTot = colTot * 2;
                            adsRecord = colTot * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            colTot = colTot * 3;
                            adsRecord = colTot * 5;
                        }

                    } else {

                        if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                            colTot = colTot * 2;
                            adsRecord = colTot * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            colTot = colTot * 3;
                            adsRecord = colTot * 5;
                        }
                    }

                    columns = colTot;
                }
            } else {
                columns = colTot * 3;
                adsRecord = columns * 5;

                if (module.getLayout().equals("TILE")) {
                    colTot = colTot * 2;
                    adsRecord = colTot * 5;
                    columns = colTot;
                }
            }
        }


        // For an appended page, adRecord counts the articles that follow the adapter's last ad.
        // Example for a one-column list: 56 rows (header, 50 articles, 5 ads) give (56 - 1 - 2) %
        // 11 = 9, so the first new slot goes at 10 - 9 = 1, after one new article, keeping 10
        // articles between ads.
        if (reloadItems && !forceApply) {
            int adRecord = (adapter.getItems().size() - columns - 2) % (adsRecord + 1);

            if (feedItemList != null) {
                for (int j = adsRecord - adRecord; j <= feedItemList.size(); j = j + adsRecord + 1) {
                    feedItemList.add(j, null);
                }
            }
        } else {
            // Fresh spacing places the first slot after the first row of articles and then one
            // after every adsRecord articles: a one-column list of 50 gets slots at 1, 12, 23, 34
            // and 45, later shifted by one by the header. An empty list gets no slot, since the
            // first index already exceeds its size.
            if (feedItemList != null) {
                for (int j = columns; j <= feedItemList.size(); j = j + adsRecord + 1) {
                    feedItemList.add(j, null);
                }
            }
        }
    }

    /**
     * Starts a RefreshTask unless one is still running; a request arriving meanwhile is dropped
     * rather than queued, and RefreshTask clears the field when it finishes.
     */
    public void reloadItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same guard as reloadItems: a state refresh requested while one is running is dropped.
     */
    public void refreshItemStates() {
        try {
            if (updateTask == null || updateTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the toolbar title only once the app bar search view was found, preferring the search
     * term, then the preview title, then the formatted module name; with none of these the title
     * is left unchanged. Exceptions without a message are not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TitleFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Pairs with registerFeedReceiver; onPause and onResume keep the two calls in step, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    public final void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(feedReceiver);
    }

    /**
     * Registers a new receiver on each call, filtered on appContext.feedUpdateAction and built
     * with this fragment as its callbacks, which is how onFeedBroadcast is reached.
     */
    public final void registerFeedReceiver() {
        feedReceiver = new FeedBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(feedReceiver, intentFilter);
    }

    /**
     * A click opens the article at that adapter position; a long click shows the item bottom sheet
     * and consumes the event. applyLayout calls this after each new layout manager.
     */
    public final void setItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> {
            openItem(position);
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * The module is deactivated only after the warning dialog is confirmed; the cancel button just
     * closes it.
     */
    public final void confirmUnsubscribe() {

        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    UnsubscribeTask unsubscribeTask = new UnsubscribeTask();
                    unsubscribeTask.execute();

                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Landscape uses 48 dp and portrait 56 dp; a fragment nested in a parent fragment gets 94 dp
     * or 102 dp instead. The dp value is converted to pixels for the spinner offset in onResume.
     */
    public int getToolbarHeight() {
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 94.0F);
            } else {
                return DimensionUtils.dpToPx(appContext, 48.0F);
            }
        } else if (getParentFragment() != null) {
            return DimensionUtils.dpToPx(appContext, 56 + 46);
        } else {
            return DimensionUtils.dpToPx(appContext, 56.0F);
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL; a null item, an
     * absent download manager or an existing download leaves everything as is. The request carries
     * the item id as text, title and media URL, and a six-second snackbar names the title.
     */
    public void downloadItem(int position) {

        FeedItem feedItem = getItemAt(position);

        if (feedItem == null)
            return;

        if (ExoDownLoadManger.getSingle() == null)
            return;

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

        if (download == null) {
            exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(),
                    feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " +
                    feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackBar);
            snackBar.show();
            mainActivity.refreshBanner();
        }

    }

    /**
     * The deleted flag is set on the item before the task starts, so a second delete on the same
     * row does not start another DeleteItemTask.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getItemAt(position);

        if (feedItem == null)
            return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            DeleteItemTask deleteItemTask = new DeleteItemTask(feedItem, true);
            deleteItemTask.execute();
        }
    }

    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Must run after searchView is taken from the menu item. It links the SearchView to the
     * activity's searchable configuration when the search service exists and routes query, close
     * and suggestion events to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Increments the pending count and shows the spinner 500 ms later only if the count is still
     * positive. Example: a task calling showSpinner at 0 ms and stopRefresh at 300 ms resets the
     * count to 0, so the timer at 500 ms shows nothing.
     */
    public final void showSpinner() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * The toggle helpers only create and start their task, logging a failure instead of letting it
     * reach the menu handler.
     */
    public final void toggleStarFor(int pos) {
        try {
            ToggleStarTask task = new ToggleStarTask(pos);

            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleReadFor(int pos) {
        try {
            ToggleReadTask task = new ToggleReadTask(pos);

            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void togglePlayedFor(int pos) {
        try {
            TogglePlayedTask task = new TogglePlayedTask(pos);

            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * The chosen index is stored as the sort order, then adapter and RecyclerView adapter are
     * cleared so the reload's onPostExecute takes the path that builds a fresh adapter through
     * applyLayout.
     */
    public final void showSortDialog() {

        try {
            final CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            builder.setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.settings.setSortOrder(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();

                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the layout chooser with this fragment as listener, so the choice arrives in
     * onLayoutSelected; the dismiss listener does nothing.
     */
    public final void showLayoutDialog() {

        PlaybackSpeedDialog chooseDialog = PlaybackSpeedDialog.newInstance();
        chooseDialog.moduleId = moduleId;
        chooseDialog.module = module;
        chooseDialog.listener = this;
        chooseDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        chooseDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }


    public class UnsubscribeTask extends AsyncLoadTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        /**
         * Marks the module inactive and runs the database cleanup off the main thread;
         * onPostExecute then leaves this screen if the fragment is still added.
         */
        @Override
        public Void doInBackground(Void... param) {

            appContext.database.setModuleActive(moduleId, false);
            appContext.database.cleanup();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;
            getActivity().getSupportFragmentManager().popBackStack();
            // Navigation entries open as roots, with nothing to pop: the entries are rebuilt without the module.
            if (mainActivity != null)
                mainActivity.refreshNavigation();
        }
    }

    /**
     * Deletes a batch of items and can offer an undo. Given a null list it collects candidates
     * with the current list type's query, capped at 50000 rows from offset 0; a given list is
     * passed to the database as it is.
     */
    public class DeleteItemsTask extends AsyncLoadTask<Void, Void, Void> {

        /**
         * Rows returned by the list query before filtering; filled only when no list was given.
         */
        public List<FeedItem> matchedItems;
        public int deletedCount = 0;
        public final boolean withUndo;
        public List<FeedItem> items;
        public boolean readOnly;
        public boolean usesGivenList;

        public DeleteItemsTask(List<FeedItem> items, boolean withUndo, boolean readOnly) {
            this.withUndo = withUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                this.usesGivenList = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.usesGivenList = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... param) {
            try {

                // Lists of type Preview match no case, so matchedItems stays as it was for them.
                if (!usesGivenList) {
                    switch (listType) {
                        case Module:
                        case Media: {
                            matchedItems = appContext.database.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        }
                        case FeedGroup: {
                            FeedGroupModel feedGroupModel = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupModel.class);

                            if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                                matchedItems = appContext.database.getFeedGroupItems(feedGroupModel, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            matchedItems = appContext.database.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            matchedItems = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            matchedItems = appContext.feedCache.queryModuleItems(module, 50000L, 0L);
                            break;
                        case Download:
                            matchedItems = appContext.database.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            break;
                    }

                    // readOnly keeps only read items, starred items are left out, and items whose
                    // feed metadata forbids deleting are skipped; items of feeds without a
                    // metadata entry are deleted.
                    for (FeedItem feedItem : matchedItems) {
                        // Only delete read items if this flag is set
                        if (!readOnly || feedItem.getIsRead()) {
                            // Ignore starred items
                            if (!feedItem.getIsStar()) {
                                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
                                // Skip locked items
                                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                                    items.add(feedItem);
                                }
                            }
                        }
                    }
                }

                // Mark the items as deleted
                if (items != null) {
                    // The database returns the number of rows it deleted, and that number, not the
                    // list length, is shown in the snackbar.
                    deletedCount = appContext.database.deleteFeedItems(items, withUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                // With undo the list reloads and a six-second snackbar offers an action that hands
                // the same items to a new task with withUndo false; that second task only reloads
                // when done.
                if (withUndo) {
                    reloadItems();
                    stopRefresh();
                    mainActivity.refreshCounts();
                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(R.string.undo, view -> {
                        DeleteItemsTask task = new DeleteItemsTask(items, false, readOnly);
                        task.execute();
                    });
                    snackBar.show();
                    mainActivity.refreshBanner();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Deletes a single item unless its feed's metadata forbids deleting; items of feeds without a
     * metadata entry are deleted.
     */
    public class DeleteItemTask extends AsyncLoadTask<Void, Void, Void> {

        public FeedItem feedItem;
        public final boolean withUndo;

        public DeleteItemTask(FeedItem feedItem, boolean withUndo) {
            this.feedItem = feedItem;
            this.withUndo = withUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSpinner();
        }

        @Override
        public Void doInBackground(Void... param) {

            try {

                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
                // Skip locked items
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.database.deleteFeedItem(feedItem, withUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            // With undo the row is removed from the adapter at once instead of reloading, and the
            // item is also removed from the list the adapter returns. The snackbar's undo runs a
            // new task with withUndo false for the same item, whose completion reloads after 500
            // ms.
            if (withUndo) {
                adapter.removeItem(feedItem);

                List<FeedItem> feedItems = adapter.getItems();
                // update the underlying list
                if (appContext.feedCache != null) {
                    if (feedItems != null)
                        feedItems.remove(feedItem);
                }

                Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        1 + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackBar);
                snackBar.setAction(R.string.undo, view -> {
                    DeleteItemTask task = new DeleteItemTask(feedItem, false);
                    task.execute();
                });
                snackBar.show();
                mainActivity.refreshBanner();
            } else {
                // delay 0.5 second
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            // The spinner is stopped and the activity counts refreshed on both paths.
            stopRefresh();
            mainActivity.refreshCounts();
        }
    }


    /**
     * Marks everything in the current list as read. Feed, Media and FeedGroup modules are marked
     * by module id. FeedQuery modules run the read query of the metadata entry whose module Guid
     * matches. Lists without a module (All, module-less Search) and any other type mark the
     * adapter's items.
     */
    public class MarkAllReadTask extends AsyncLoadTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSpinner();
        }

        @Override
        public Void doInBackground(Void... param) {
            try {

                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {

                    // Each SQL entry is paired with the metadata module whose Id equals its
                    // ModuleId and whose Guid equals the current module's Guid. The first pair
                    // found runs its query and ends the task, and when none matches nothing is
                    // marked.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {

                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.database.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;

                            }

                        }

                    }
                } else {
                    // Other lists mark the items currently held by the adapter, so an All or
                    // Search list marks only the pages loaded so far.
                    List<FeedItem> feedItems = adapter.getItems();

                    appContext.database.markItemsRead(feedItems);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            reloadItems();
            stopRefresh();
            mainActivity.refreshCounts();
        }
    }

    public class ToggleReadTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        /**
         * The item is looked up on the main thread before the background step flips its read flag
         * in memory and in the database; onPostExecute redraws only that row and refreshes the
         * activity counts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSpinner();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... param) {
            try {

                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.database.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            stopRefresh();
            adapter.updateItem(feedItem);
            mainActivity.refreshCounts();
        }
    }

    public class ToggleStarTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSpinner();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * A null item ends the step without changes. The star flag is stored by item id, and only
         * the row is redrawn afterwards.
         */
        @Override
        public Void doInBackground(Void... param) {
            try {
                if (feedItem == null)
                    return null;
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.database.setStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.database.setStar(feedItem.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        // starring an item marks it as unread when this setting is on
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            stopRefresh();
            adapter.updateItem(feedItem);
        }
    }

    public class TogglePlayedTask extends AsyncLoadTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSpinner();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... param) {
            try {

                // An item whose position equals its positive duration counts as played: it is
                // marked unread and rewound to 0. Otherwise a known duration is used as the new
                // position and the item marked read, so 120 of 300 becomes 300. Without a
                // duration, a positive position is reset to 0 with unread, and 0 or null becomes 1
                // with read.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null
                        && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem
                        .getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }

                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());

                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    } else {
                        if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                            feedItem.setEnclosureCurrentPosition(0);
                            if (feedItem.getIsRead()) {
                                feedItem.setIsRead(false);
                                appContext.database.setRead(feedItem, false);
                            }
                        } else {
                            feedItem.setEnclosureCurrentPosition(1);
                            if (!feedItem.getIsRead()) {
                                feedItem.setIsRead(true);
                                appContext.database.setRead(feedItem, true);
                            }
                        }
                    }

                    // Only the non-played branches persist the position here; the rewind branch
                    // stored 0 above.
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            stopRefresh();
            adapter.updateItem(feedItem);
            mainActivity.refreshCounts();
        }
    }

    public class OpenChannelTask extends AsyncLoadTask<Void, Void, Void> {

        public final int position;
        /**
         * This field shadows the fragment's module, so inside the task module means the channel's
         * module loaded in doInBackground.
         */
        public com.appyet.data.Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showSpinner();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... param) {
            try {
                // Resolves the item's feed through feedsById, which RefreshTask filled, then loads
                // that feed's module; an item without a feed, or a feed absent from the table,
                // leaves module null and nothing opens.
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem == null || feedItem.getFeed() == null)
                    return null;

                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(),
                            true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    /**
     * Loads the first page for the current list type and hands it to the adapter, building the
     * adapter through applyLayout when none is attached. doInBackground also refreshes the module,
     * feed and feed metadata tables that menus and delete rules read.
     */
    public class RefreshTask extends AsyncLoadTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);

            showSpinner();
            // A refresh restarts paging, so the next LoadMoreTask counts from page 1 again and the
            // scroll listener's own counters start over.
            page = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Keeps the visible length after a refresh. If the adapter held 130 articles, 130 are
            // fetched again instead of 50, and the next LoadMoreTask then starts at offset 130. The
            // header and ad slots (null rows) are not articles and are not counted.
            if (adapter != null && adapter.getItemCount() - Collections.frequency(adapter.getItems(), null) > 50L) {
                pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
            } else {
                pageSize = 50L;
            }

        }

        @Override
        public Void doInBackground(Void... param) {
            try {

                // modulesById is updated in place: modules are added or replaced by id, and the
                // table is emptied only when the query returns null. The current module is then
                // looked up again from it.
                List<com.appyet.data.Module> modules = appContext.database.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The feed metadata table is rebuilt on each refresh: each feed is paired with the
                // first metadata feed whose Guid matches, and feeds without one get no entry,
                // which the delete rules treat as deletable.
                if (appContext.feedCache.moduleFeedsByFeedId == null) {
                    appContext.feedCache.moduleFeedsByFeedId = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.moduleFeedsByFeedId.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.moduleFeedsByFeedId.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Publishes this fragment's feed table to the shared cache; the preview branch
                // below adds its own feed to it.
                appContext.feedCache.feedsById = feedsById;

                switch (listType) {
                    case Module:
                    case Media: {
                        // page was reset to 0 in onPreExecute, so each query asks for pageSize
                        // rows from offset 0.
                        items = appContext.database.getModuleFeedItems(moduleId, pageSize * (page + 1), 0L);
                        break;
                    }
                    case FeedGroup: {
                        // The group's feeds come from the module's JSON; a group without feeds
                        // leaves items null, which becomes an empty list below.
                        FeedGroupModel feedGroupModel = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupModel.class);

                        if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(feedGroupModel, pageSize * (page + 1), 0L);
                        }
                        break;
                    }
                    case All:
                        items = appContext.database.getAllFeedItems(pageSize * (page + 1), 0L);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (page + 1), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryModuleItems(module, pageSize * (page + 1), 0L);
                        break;
                    case Download:
                        items = appContext.database.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (page + 1), 0L);
                        break;
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {

                            // RSS is tried first, then Atom and then RDF, each only when the
                            // previous attempt returned null or Failed; the successful parser's
                            // type is recorded on the parsed feed.
                            FeedParseResult feedParseResult = (new RssFeedParser(appContext)).parse(feed);
                            if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
                                // Parse using Atom
                                feedParseResult = (new AtomFeedParser(appContext)).parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
                                // Parse using RDF
                                feedParseResult = (new RdfFeedParser(appContext)).parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.Status.Failed || feedParseResult.getFeed() == null || feedParseResult
                                    .getFeed().getFeedItems() == null) {
                                return null;
                            }

                            if (feedParseResult.getStatus() == FeedParseResult.Status.NoChange) {
                                return null;
                            }
                            items = feedParseResult.getFeed().getFeedItems();
                            // The preview builds a new Module and a Feed whose id is set to -1,
                            // registers the feed in the shared cache, and numbers the items 0, 1,
                            // 2 and so on so each has an id; prepareItem and processItems then run
                            // on them as on synced items.
                            module = new com.appyet.data.Module();
                            feed = new Feed();
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }
                            appContext.feedCache.feedsById.put(feed.getFeedId(), feed);
                            long index = 0;
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(feed);
                                feedItem.setFeedItemId(index);
                                appContext.syncManager.prepareItem(feed, feedItem);
                                index++;
                            }

                            appContext.syncManager.processItems(items, false);
                        } catch (Exception ex) {

                            ErrorLogger.log(ex);
                        }
                        break;
                    }
                }


                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                // Counted before ad slots and the header are added, so itemCount is the number of
                // articles loaded.
                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }


                // Ad slots are placed before the header goes in, so their spacing counts from the
                // first article.
                if (!appContext.adsDisabled) {
                    insertAdSlots(items, false, false);
                }

                // The header row is inserted last, at index 0, so a list with no articles has
                // length 1, which onPostExecute treats as empty.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                stopRefresh();

                if (!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }

                // A missing or detached adapter is replaced by a new one built for the current
                // layout; otherwise the items are swapped into the existing adapter.
                // showSortDialog relies on the first path by clearing both.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    applyLayout(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }


                // A count of 1 means only the header row is present, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Cleared even after an error or when the fragment was no longer added, so the next
            // reloadItems can start a task.
            refreshTask = null;
        }
    }

    /**
     * Appends the next page of 50 after the first page. The offset is pageSize plus 50 for each
     * earlier load, so with pageSize 130 the second load reads from offset 180.
     */
    public class LoadMoreTask extends AsyncLoadTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... param) {

            try {
                // page advances even when nothing is loaded because endReached is set or no
                // adapter exists; items then stays null and onPostExecute marks the end.
                page++;

                if (adapter != null && !endReached) {
                    switch (listType) {
                        case Module:
                        case Media: {
                            items = appContext.database.getModuleFeedItems(moduleId, 50L, pageSize + (page - 1) * 50L);
                            break;
                        }
                        case FeedGroup: {
                            FeedGroupModel feedGroupModel = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupModel.class);

                            if (feedGroupModel != null && feedGroupModel.feeds != null && feedGroupModel.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(feedGroupModel, 50L, pageSize + (page - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.database.getAllFeedItems(50L, pageSize + (page - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50L,
                                    pageSize + (page - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryModuleItems(module, 50L,
                                    pageSize + (page - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L,
                                    pageSize + (page - 1) * 50L);
                            break;
                    }
                }

                // Ad slots use the load-more spacing so the gap continues from the rows already
                // shown; a null page is left alone.
                if (!appContext.adsDisabled) {
                    insertAdSlots(items, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded())
                    return;

                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // The size tested includes the ad slots inserted in doInBackground. A page
                    // shorter than 50 ends paging until the next refresh resets endReached.
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    /**
     * Reloads the adapter's items from the database and copies changed fields into the existing
     * objects, so rows keep their positions and no paging is redone. One full redraw follows if
     * any item changed.
     */
    public class UpdateItemsTask extends AsyncLoadTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showSpinner();
        }

        @Override
        public Void doInBackground(Void... param) {

            try {
                items = appContext.database.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : items) {
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {

                    FeedItem feedItem = adapter.getItem(i);

                    // Header and ad rows and items with a missing or negative id are not compared.
                    if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem newFeedItem = itemsById.get(feedItem.getFeedItemId());
                    // Items absent from the reload, or equal according to compare, are left
                    // untouched; the others take the new values through applyChange.
                    if (newFeedItem == null || newFeedItem.compare(feedItem, appContext)) {
                        continue;
                    }

                    // this means that the feeditem is updated
                    feedItem.applyChange(newFeedItem);
                    changed = true;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                stopRefresh();

                if (!(getParentFragment() instanceof HomeTabsFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // As after a refresh, a count of 1 means only the header row is left.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With all flags false applyLayout keeps the adapter and only builds a layout
                // manager if the RecyclerView has none.
                applyLayout(false, null, false, false);


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            updateTask = null;
        }
    }


}
