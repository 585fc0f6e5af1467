/*
 * Shows a paged list of forum topics for one forum module. The fragment arguments choose the mode:
 * one forum's topics, subscriptions, participated, unread, latest, topics started or replied to by
 * a user, or a search. LoadTopicsTask fetches one page in the background through
 * appContext.forumManager, turns each Topic into a TopicListItem and appends it to
 * ForumItemAdapter. Scrolling to the bottom starts the next page, while pull-to-refresh, the
 * refresh menu item or a new topic reset page to -1 and reload from page 0. The page, canLoadMore,
 * loading and loadTask fields are shared by the scroll listener, the menu handlers and the task,
 * and the scroll and refresh paths start a load only when the last one has finished. Taps open
 * topics through the host activity's TopicSelectionListener or open sub-forums through the parent
 * fragment's child manager, and a long press offers subscribe and share.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.sport.sport24.R;

import app.core.model.forum.DisplayMode;
import app.core.model.ScreenName;
import app.core.helper.AsyncLoadTask;
import app.core.helper.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.data.forum.ForumData;
import app.core.data.forum.Topic;
import app.core.data.forum.TopicItem;
import app.core.data.forum.TopicListItem;
import app.core.service.forum.ForumService;
import app.core.service.forum.ServiceResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own search query listener, search close listener, swipe refresh listener and
 * observable scroll callback. The host activity must implement TopicSelectionListener, which
 * onAttach checks. openForum needs a parent fragment whose child manager holds the
 * forum_topic_root_frame and forum_browse_root_frame containers.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onCreate from the activity's application context. Every other lifecycle method, the
     * adapter and both tasks read it, so none of them may run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Non-null only when the host is MainActivity. onUpOrCancelMotionEvent uses it to hide and
     * show the toolbar.
     */
    public MainActivity mainActivity;

    /**
     * The host activity, cast in onAttach. openTopicAt reports the chosen topic through it.
     */
    public TopicSelectionListener callback;
    /**
     * Used by onRefresh to stop the pull-to-refresh spinner after a fixed delay.
     */
    public final Handler handler = new Handler();

    public MultiSwipeRefreshLayout swipeRefresh;
    public View headerView;
    public ObservableListView listView;
    /**
     * Loading row at the end of the list. It is added while more pages may come and removed by
     * LoadTopicsTask once canLoadMore turns false.
     */
    public View footerView;
    public TextView emptyView;
    public FloatingActionButton floatingButton;
    /**
     * Created by the first successful load and kept on the fragment, so a recreated view
     * re-attaches it instead of loading again.
     */
    public ForumItemAdapter adapter;

    /**
     * Search action item from the options menu. It is null until onCreateOptionsMenu runs, and the
     * search bar click handler in onResume expands it.
     */
    public MenuItem menuSearch = null;
    public SearchView searchView;

    public long moduleId;
    public String forumId;
    /**
     * Selects which forumManager query LoadTopicsTask runs. Only Browse mode shows the new-thread
     * item and the floating button.
     */
    public DisplayMode displayMode;
    /**
     * Together with userId, this is passed to the Participated, StartedBy and RepliedBy queries.
     */
    public String userName;
    public String userId;
    /**
     * Query text used only in Search mode.
     */
    public String searchQuery;
    /**
     * Cached state of the module's forum. Its config, session and sign-in flag drive loading, menu
     * visibility and row colors.
     */
    public ForumData forum;

    /**
     * Either 0, or 1 when a spacer header row is added. A list position minus headerCount gives
     * the adapter position.
     */
    public int headerCount;

    /**
     * Turns false once a page comes back shorter than pageSize or a single-call mode has loaded.
     * From then on the scroll listener stops asking for pages until a reload resets it.
     */
    public boolean canLoadMore = true;
    /**
     * True from a task's onPreExecute until its onPostExecute, so the scroll listener does not
     * start a second page meanwhile.
     */
    public boolean loading = false;
    /**
     * Index of the last page appended. A value of -1 means nothing is loaded, so the next load
     * asks for page 0.
     */
    public int page = -1;
    public int pageSize = 20;
    /**
     * Set from displayMode in onCreateOptionsMenu. Scroll gestures hide and show the floating
     * button only while it is true.
     */
    public boolean showFab = false;

    /**
     * The most recent load task, or null before the first load. Refresh paths and the scroll
     * listener check that it is FINISHED before they replace it.
     */
    public LoadTopicsTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent the layout root's own layout params are not applied against the
        // container; the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // The spinner's start and end offsets are pushed down by the action bar height plus 50dp,
        // so the spinner appears below the toolbar. For example, a 56px bar and 50dp converting to
        // 50px add 106px to both margins.
        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int spinnerOffset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50);

        swipeRefresh.setProgressViewOffset(false, swipeStart + spinnerOffset, swipeEnd + spinnerOffset);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to whole pixels, or returns -1 when the
     * attribute has no value. The TypedArray is recycled before returning, as the platform
     * requires.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        int actionBarHeight;
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, attrs);
        actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarHeight;
    }

    /**
     * Runs after onCreate, so appContext is set. Reads the arguments and builds the header,
     * button, listeners and footer. It then either re-attaches the kept adapter or starts the
     * first load. Any exception, such as absent arguments, is logged and leaves the screen partly
     * built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle args = getArguments();

            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            // Marks this module as current and fetches its ForumData. forum must be set before the
            // button handler, the menu or the task reads it.
            appContext.moduleManager.setCurrentModule(moduleId);
            forum = appContext.forumManager.getForumData(moduleId);

            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // forumId stays null without this argument. Only Browse mode's getTopics and the
            // new-topic screen pass it on.
            if (args.containsKey("ARG_FORUM_ID"))
                forumId = args.getString("ARG_FORUM_ID");

            View v = getView();
            emptyView = v.findViewById(R.id.empty);
            listView = v.findViewById(R.id.list);

            headerCount = 0;

            // Inside ForumSearchActivity or MainActivity a blank spacer row is added, so the first
            // topic starts below the toolbar. Its height is the action bar height plus 54dp in
            // MainActivity, or plus 4dp in ForumSearchActivity. With a 56px bar at one pixel per
            // dp, that gives 110px or 60px.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int heightDp = 0;
                if (getActivity() instanceof MainActivity)
                    heightDp += 50;
                headerView = new View(getActivity());
                heightDp += 4;
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, heightDp)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll gestures are reported to onUpOrCancelMotionEvent below.
            listView.setScrollViewCallbacks(this);

            floatingButton = v.findViewById(R.id.float_action_button);
            // A theme color string that fails to parse is logged, and the button keeps the colors
            // from its layout.
            try {
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorUtils.shadeColor(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // showFab is only set in onCreateOptionsMenu. A view built before the menu therefore
            // starts with the button hidden, and a recreated view uses the value from the last
            // menu build.
            if (showFab) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            // Guests are sent to the sign-in screen. Signed-in users open the new-topic screen
            // with request code 4, which onActivityResult checks.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!forum.isSignedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(signInIntent);
                    } else {
                        Intent newIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newIntent.putExtra("ARG_MODULE_ID", moduleId);
                        newIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newIntent, 4);
                    }
                }
            });

            // Both views stay hidden until a load decides which one to show. Meanwhile the
            // progress bar, shown by the task, fills the screen.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows build their menu in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions from the ListView count the header row. With headerCount 1,
                    // tapping list position 3 opens adapter item 2. The loading footer has no item.
                    if (parent.getItemAtPosition(position) == null) return;
                    if (((TopicListItem) parent.getItemAtPosition(position)).type == TopicListItem.ItemType.Forum)
                        openForumAt(position - headerCount);
                    else
                        openTopicAt(position - headerCount);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (ForumTopicFragment.this.canLoadMore) {
                        // A new page starts only when the last row, footer included, is on screen,
                        // no load is running and the previous task has finished. With one header,
                        // 20 topics and the footer, totalItemCount is 22, so firstVisibleItem 15
                        // with 7 visible rows starts page 1. loadTask must be non-null here, so
                        // scrolling never starts the first load.
                        if (visibleItemCount > 0
                                && totalItemCount > 0
                                && (firstVisibleItem + visibleItemCount) == totalItemCount
                                && !loading
                                && loadTask != null
                                && loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                            ForumTopicFragment.this.loadTask = new LoadTopicsTask();
                            ForumTopicFragment.this.loadTask.execute();
                        }
                    }
                }
            });

            if (canLoadMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A finished task means the fragment is returning with its data, so the kept adapter
            // is re-attached and its count decides between the list and the empty text. A task
            // still running attaches the adapter in its own onPostExecute. With no task yet, the
            // first load starts here.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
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
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is the new-topic screen. Result code 1 clears the list, resets page and
        // loads page 0 again, so the list is rebuilt from the first page.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity when the activity does not
     * implement TopicSelectionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (TopicSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TopicSelectionListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment. A fragment whose page is not
        // visible returns false, so the event passes on to the others.
        if (!getUserVisibleHint()) {
            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            // toggleSubscribe gets the raw list position, because it also needs the row view,
            // while shareTopic gets the adapter index. With headerCount 1 and info.position 4,
            // toggleSubscribe reads row view 4 and adapter item 3, and shareTopic uses adapter
            // item 3.
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else
                return super.onContextItemSelected(item);
        } catch (Exception ex) {
            // An exception is logged, and the selection then falls through to the superclass.
            ErrorLogger.log(ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This makes onCreateOptionsMenu run for this fragment. appContext is assigned below,
        // before onActivityCreated and the menu callbacks use it.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position counts the header, hence the subtraction. A long press on the spacer
            // header gives index -1, so the lookup throws, the exception is logged and no menu
            // items are inflated.
            TopicListItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null)
                menu.setHeaderTitle(item.title);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the toggle is hidden for guests.
            if (!forum.isSignedIn()) {
                subscribeMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Builds the search, refresh and new-thread items. Search appears only for signed-in users or
     * forums that allow guest search, and only inside MainActivity, where setupSearchView wires
     * its SearchView. The new-thread item and the floating button follow Browse mode. Icons are
     * tinted white or grey600, following the icon color ColorUtils picks for the action bar
     * background. The menu's subscribe toggle is always hidden here. Errors, such as an absent
     * menu item, are logged and leave the menu as far as it was built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            menuSearch = menu.findItem(R.id.menu_search);

            if (appContext.settings.getSearchBarMode() == 1) {
                menuSearch.setVisible(true);
            }
            if (!forum.isSignedIn() && !forum.isSearchAllowedForGuests()) {
                menuSearch.setVisible(false);
            } else {
                menuSearch.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) menuSearch.getActionView();
                    setupSearchView();
                    menuSearch.setVisible(true);
                } else {
                    menuSearch.setVisible(false);
                }
            }

            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newMenu = menu.findItem(R.id.menu_new_thread);
            newMenu.setVisible(displayMode == DisplayMode.Browse);
            this.showFab = (displayMode == DisplayMode.Browse);
            if (showFab) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            if (ColorUtils.getIconColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenu, R.color.white);

                newMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newMenu, R.color.white);

                menuSearch.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, menuSearch, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenu, R.color.grey600);

                newMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newMenu, R.color.grey600);

                menuSearch.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, menuSearch, R.color.grey600);
            }

            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The new-thread item follows the same rule as the floating button. Refresh runs only when no
     * load is in flight: it clears the list, resets page to -1 and loads page 0, and in Subscribed
     * mode it first clears the module's cached subscriptions. The superclass result is returned
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                if (!forum.isSignedIn()) {
                    Intent startNew = new Intent(appContext, ForumSignInActivity.class);
                    startNew.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(startNew);
                } else {
                    Intent startNew = new Intent(appContext, ForumNewTopicActivity.class);
                    startNew.putExtra("ARG_MODULE_ID", moduleId);
                    startNew.putExtra("ARG_FORUM_ID", forumId);

                    startActivityForResult(startNew, 4);
                }
                break;
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                    if (displayMode == DisplayMode.Subscribed)
                        appContext.forumManager.clearSubscriptions(moduleId);
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled again each time the menu is prepared.
        menuRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);
        // An optional search bar view in the activity expands the search action view when tapped,
        // so menuSearch must exist by then. The bar is shown only when the search bar mode setting
        // is 2.
        TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menuSearch.expandActionView();
                }
            });

            if (appContext.settings.getSearchBarMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        }
        // Lets this fragment's options menu items show.
        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implemented by the host activity to open a topic. forumId and topicId come from the tapped
     * TopicListItem.
     */
    public interface TopicSelectionListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Opens a forum from a tapped forum row. A forum with no sub-forums, or one equal to
     * currentForumId, gets a new ForumTopicFragment in Browse mode; any other forum opens a
     * ForumBrowseFragment. Both are committed on the parent fragment's child manager with a back
     * stack entry, so Back returns to this list. Without a parent fragment the call throws, and
     * the exception is logged.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumData forum = appContext.forumManager.getForumData(moduleId);

            boolean hasSubForums = false;
            TopicItem forumItem = appContext.forumManager.getForumItem(moduleId, forumId);

            // A forum id unknown to forumManager does nothing.
            if (forumItem == null)
                return;

            // A category always counts as having sub-forums. Any other forum has them when some
            // forum in forum.items names it as parentId.
            if (forumItem.isCategory == true)
                hasSubForums = true;
            else {
                for (TopicItem child : forum.items) {
                    if (child.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // Forums without sub-forums list their topics, the others are browsed
            if (hasSubForums == false || forumId.equals(currentForumId)) {
                ForumTopicFragment mForumTopicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                mForumTopicFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, mForumTopicFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the commit go through even after the activity saved
                // its state, and such a transaction can be lost if the activity is later restored.
                transaction.commitAllowingStateLoss();
            } else {
                ForumBrowseFragment mForumBrowseFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse screen reads its arguments under ForumId and ModuleId, not the ARG_
                // keys this fragment uses.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                mForumBrowseFragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, mForumBrowseFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * searchView must be set before this runs. It binds the activity's searchable configuration
     * when the search service is available, and routes submit and close back to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module and the query, then collapses the search action
     * view. Returning true tells the SearchView the submit was handled, so it does not fire a
     * search intent of its own.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);

        if (menuSearch != null) {
            if (menuSearch.isActionViewExpanded()) {
                menuSearch.collapseActionView();
            }
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse itself as usual.
        return false;
    }

    /**
     * Maps a list position, header included, to the child view on screen, since children are
     * indexed from the first visible position. With first visible position 10, position 12 returns
     * child 2. Positions off screen give null.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }

            final int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return null;
    }

    /**
     * Loads the page after page on a background thread and merges it into the adapter on
     * completion. Each instance serves one load, because the fragment creates a new task every
     * time. Its results sit in its fields between doInBackground and onPostExecute.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {

        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        /**
         * Subscribed forums, fetched only with page 0 in Subscribed mode. They are shown as Forum
         * rows above the topics.
         */
        public List<TopicItem> forumList;
        public String errorMessage;
        /**
         * Stays true unless a StartedBy or RepliedBy ServiceResult reports failure.
         */
        public boolean success = true;

        public LoadTopicsTask() {

        }

        @Override
        public void onPreExecute() {
            // Setting loading makes the scroll listener wait. The full-screen progress bar is
            // shown only when the list is empty; later pages rely on the footer row.
            ForumTopicFragment.this.loading = true;
            // A reload (page back at -1) pages again from the first page, with the loading footer back.
            if (ForumTopicFragment.this.page == -1 && !ForumTopicFragment.this.canLoadMore) {
                ForumTopicFragment.this.canLoadMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            if (adapter == null || adapter.getCount() == 0) {
                ForumTopicFragment.this.showProgressBar();
            }
        }

        /**
         * Asks for page newPage = page + 1, so page -1 gives page 0. A missing config is loaded
         * first. Without a session, the manager's keys are initialised if needed and the user is
         * signed in before the mode's query runs. Any exception is logged and returns false, which
         * onPostExecute reports as a generic error.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                final int newPage = ForumTopicFragment.this.page + 1;

                if (forum.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forum.session == null) {
                    if (!appContext.forumManager.isInitialized()) {
                        String privKey = appContext.forumManager.getPrivateKey(forum);
                        String pubKey = appContext.forumManager.getPublicKey(forum);
                        appContext.forumManager.initialize(privKey, pubKey);
                    }
                    appContext.forumManager.signIn(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    if (newPage == 0) {
                        // The TOP and ANN lists are fetched only with page 0 and merged above that
                        // page's topics in onPostExecute.
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // Subscribed mode also refreshes and reads the subscribed forums with page 0.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, newPage, pageSize);
                    if (newPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forumList = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, newPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, newPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These two modes get a ServiceResult. Its data, success flag and message are
                    // copied, so onPostExecute can report a refusal by the service.
                    ServiceResult<List<Topic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    // All results arrive in one call, so no further page is requested and
                    // onPostExecute removes the footer.
                    canLoadMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ServiceResult<List<Topic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    canLoadMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, newPage, pageSize, searchQuery);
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

        /**
         * Drops the result when the fragment is no longer added. There are three outcomes. A
         * refusal by the service (success false) shows its message and keeps any existing rows. A
         * thrown exception (result false) shows a generic error and the empty text. Otherwise page
         * advances and the rows are appended.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                if (!ForumTopicFragment.this.isAdded()) {
                    return;
                }
                // The load is over whatever its outcome, so a later scroll may ask for the page
                // again.
                ForumTopicFragment.this.loading = false;

                if (success) {
                    if (result != null && result) {
                        // Nothing came back at all, so the empty text shows. page is not advanced,
                        // so the next load asks for the same page.
                        if (topics == null && forumList == null) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);

                            ForumTopicFragment.this.hideProgressAnimated();
                            return;
                        }

                        // page advances before the merge, so page == 0 below means the first page
                        // of this load cycle.
                        ForumTopicFragment.this.page++;

                        if (ForumTopicFragment.this.page == 0) {
                            // Each pinned topic is inserted at index 0 one at a time, so a group
                            // ends up in reverse order. Announcements are inserted after the
                            // stickies, so they sit above them. Stickies A and B with announcement
                            // C give C, B, A, then the regular topics. Deleted pinned topics are
                            // left out.
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (Topic stickyTopic : stickyTopics) {
                                    if (stickyTopic.isDeleted == true)
                                        continue;
                                    stickyTopic.isSticky = true;
                                    topics.add(0, stickyTopic);
                                }
                            }
                            if (announcementTopics != null && announcementTopics.size() > 0) {
                                for (Topic annTopic : announcementTopics) {
                                    if (annTopic.isDeleted == true)
                                        continue;
                                    annTopic.isAnnouncement = true;
                                    topics.add(0, annTopic);
                                }
                            }
                        }

                        final List<TopicListItem> items = new ArrayList<>();

                        // Subscribed forums come first as Forum rows. Then every topic becomes a
                        // Topic row with the fields the adapter and the context menu read.
                        if (forumList != null && forumList.size() > 0) {
                            for (TopicItem subscribedForum : forumList) {
                                TopicListItem item = new TopicListItem();
                                item.type = TopicListItem.ItemType.Forum;
                                item.forumId = subscribedForum.id;
                                item.forumName = subscribedForum.name;
                                item.hasNewPost = subscribedForum.hasNewPost;

                                items.add(item);
                            }
                        }

                        for (Topic topic : topics) {
                            TopicListItem item = new TopicListItem();
                            item.type = TopicListItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.hasNewPost = topic.hasNewPost;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorUserName = topic.authorUserName;
                            item.likeCount = topic.likeCount;
                            item.lastReplyTime = topic.lastReplyTime;
                            item.postTime = topic.postTime;
                            item.shortContent = topic.shortContent;
                            item.iconUrl = topic.iconUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.canClose = topic.canClose;
                            item.canDelete = topic.canDelete;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canRename = topic.canRename;
                            item.canReply = topic.canReply;
                            item.canSubscribe = topic.canSubscribe;
                            items.add(item);
                        }
                        // The first successful load creates the adapter with the dark or light
                        // card layout for topic rows, and later pages append to it. A kept adapter
                        // is re-attached if the list has none.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(items);

                            if (listView.getAdapter() == null)
                                listView.setAdapter(adapter);
                        }

                        // A short page ends paging. With pageSize 20 and 13 topics returned,
                        // canLoadMore turns false and the loading footer is removed until a reload.
                        if (topics.size() < pageSize)
                            ForumTopicFragment.this.canLoadMore = false;
                        if (!ForumTopicFragment.this.canLoadMore) {
                            listView.removeFooterView(footerView);
                        }
                        if (adapter != null && adapter.getCount() != 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // After the first page, the list scrolls to the first row below the spacer
                        // header, and the menu is rebuilt now that the config and session are known.
                        if (ForumTopicFragment.this.page == 0) {
                            listView.setSelectionAfterHeaderView();
                            getActivity().invalidateOptionsMenu();
                        }

                        ForumTopicFragment.this.hideProgressAnimated();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.hideProgressAnimated();
                    }
                } else {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    ForumTopicFragment.this.hideProgressAnimated();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Shows the full-screen progress bar. Any failure, such as the fragment having no view, is
     * logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressbar = getView().findViewById(R.id.progress);
            progressbar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the progress bar GONE when its fade-out ends. A view animation only changes how the bar
     * is drawn, so without this the bar would stay in place.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Fades the progress bar out and hides it at the end. Nothing happens when the fragment has no
     * view.
     */
    public final void hideProgressAnimated() {
        try {
            if (getView() != null) {
                ProgressBar progressbar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressbar));
                progressbar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Subscribes or unsubscribes one topic in the background and flips the item's flag before the
     * server answers. position is an adapter index, already without the header. On failure
     * onPostExecute flips the flag back and calls notifyDataSetChanged, which redraws the row and
     * so also restores the subscribe icon that toggleSubscribe changed by hand.
     */
    public class ToggleSubscribeTask extends AsyncLoadTask<Void, Void, ServiceResult<Void>> {

        public TopicListItem item;
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            ForumTopicFragment.this.showProgressBar();

            try {
                item = adapter.getItem(position);

                // Forum rows and missing items ask the task to cancel.
                if (item == null || item.type != TopicListItem.ItemType.Topic)
                    cancel(false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ServiceResult<Void> doInBackground(Void... params) {
            try {
                // The local flag is flipped first, then the matching unsubscribe or subscribe call
                // is made. A failed call flips it back and shows an error toast.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }

        }

        @Override
        public void onPostExecute(ServiceResult<Void> result) {
            // A null result, from a thrown exception, is treated like a refusal: the flag is
            // reverted and a generic error is shown.
            ForumTopicFragment.this.hideProgressAnimated();
            if (result == null || !result.success) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes a list position, header included. The row's subscribe icon is switched right away to
     * the state the toggle will produce, read from the item's current flag, and the task then
     * makes the server call with the adapter index. With headerCount 1 and position 4, row view 4
     * and adapter item 3 are used. Both exceptions and errors are logged.
     */
    public final void toggleSubscribe(int position) {
        try {
            TopicListItem item = adapter.getItem(position - headerCount);

            if (item.isSubscribed) {
                ImageView subscribeImageView = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeImageView.setVisibility(View.GONE);
            } else {
                ImageView subscribeImageView = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeImageView.setVisibility(View.VISIBLE);
            }

            ToggleSubscribeTask task = new ToggleSubscribeTask(position - headerCount);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index and ignores forum rows and missing items. Builds the topic link with
     * ForumService.getTopicUrl, then sends a plain-text share through a chooser titled with the
     * share string. The title is the subject, and the body is the title, a blank line and the
     * link.
     */
    public final void shareTopic(int position) {
        try {
            TopicListItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != TopicListItem.ItemType.Topic)
                return;

            String url = ForumService.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);

            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index. It passes -1 as the current forum id, so the sub-forum check in
     * openForum decides which screen opens.
     */
    public final void openForumAt(int pos) {
        try {
            TopicListItem item = adapter.getItem(pos);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter index and ignores forum rows and missing items. The row is stored in
     * appContext.forumState.selectedItem before the host callback runs.
     */
    public final void openTopicAt(int pos) {
        try {
            TopicListItem item = adapter.getItem(pos);

            if (item == null)
                return;
            if (item.type != TopicListItem.ItemType.Topic)
                return;

            appContext.forumState.selectedItem = item;

            callback.onTopicSelected(moduleId, item.forumId, item.topicId);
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
        // Nothing happens to the floating button unless showFab is set. The toolbar is hidden on
        // UP and shown on DOWN only inside MainActivity, and the media mini player is hidden and
        // shown with it.
        if (scrollState == ScrollState.UP) {
            if (showFab) {
                if (!floatingButton.isHidden()) {
                    floatingButton.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab) {
                if (floatingButton.isHidden()) {
                    floatingButton.show(true);
                }
            }
        }

        if (mainActivity != null) {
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
    }

    /**
     * The pull spinner is stopped after one second whatever the load does; the progress bar or the
     * footer shows the load itself. A new load starts only when none is running, with the same
     * reset as the refresh menu item, including clearing subscriptions in Subscribed mode.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed)
                appContext.forumManager.clearSubscriptions(moduleId);
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }


    /**
     * An ArrayAdapter over TopicListItem with two row kinds: Forum rows use the browse card
     * layout, and Topic rows use layoutResId, the dark or light topic card chosen by
     * LoadTopicsTask. Rows reuse convertView through a ViewHolder tag. Every visibility, color and
     * flag is therefore set on each bind, which clears whatever a recycled row showed before.
     */
    public class ForumItemAdapter extends ArrayAdapter<TopicListItem> {

        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumItemAdapter(Context context, int resource, List<TopicListItem> list, int resId) {
            super(context, resource, list);
            appContext = (ApplicationContext) context.getApplicationContext();
            layoutResId = resId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs getItemViewType to stay between 0 and this count minus 1, so the
            // ordinals of the item types in use must stay below 2. A third row kind would need a
            // higher count here.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type ordinal makes ListView hand back a Forum row's view only for another Forum
            // row, and the same for Topic rows.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder; //help us avoid the repetitive calls to findViewById()

            if (getItemViewType(position) == TopicListItem.ItemType.Forum.ordinal()) {
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        viewHolder = new ViewHolder();
                        viewHolder.browseIcon = convertView.findViewById(R.id.icon);
                        viewHolder.browseTitle = convertView.findViewById(R.id.title);

                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    TopicListItem item = adapter.getItem(position);

                    viewHolder.browseTitle.setText(item.forumName);

                    // A row is dimmed to the footer color only when the forum tracks unread posts,
                    // the user is signed in and the item has no new post. Otherwise the title
                    // color is used.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.hasUnreadSupport() && forum.isSignedIn() && item.hasNewPost == false) {
                            viewHolder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            viewHolder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            viewHolder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.hasUnreadSupport() && forum.isSignedIn() && item.hasNewPost == false) {
                            viewHolder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            viewHolder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            viewHolder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);

                        viewHolder = new ViewHolder();
                        viewHolder.topicTitle = convertView.findViewById(R.id.topictitle);
                        viewHolder.replyCount = convertView.findViewById(R.id.reply_num);
                        viewHolder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        viewHolder.breaker = convertView.findViewById(R.id.breaker);
                        viewHolder.likeCount = convertView.findViewById(R.id.like_num);
                        viewHolder.likeIcon = convertView.findViewById(R.id.like_icon);
                        viewHolder.breaker3 = convertView.findViewById(R.id.breaker3);
                        viewHolder.viewCount = convertView.findViewById(R.id.view_num);
                        viewHolder.viewIcon = convertView.findViewById(R.id.view_icon);
                        viewHolder.breaker2 = convertView.findViewById(R.id.breaker2);
                        viewHolder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        viewHolder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        viewHolder.shortContent = convertView.findViewById(R.id.shortcontent);
                        viewHolder.topicTime = convertView.findViewById(R.id.topictime);
                        viewHolder.userIcon = convertView.findViewById(R.id.usericon);
                        viewHolder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        viewHolder.announcementIcon = convertView.findViewById(R.id.topic_ann);
                        viewHolder.closeIcon = convertView.findViewById(R.id.close);
                        viewHolder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        viewHolder.topicForumTitle = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    TopicListItem item = adapter.getItem(position);

                    // Topic titles follow the same dimming rule as forum rows.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.hasUnreadSupport() && forum.isSignedIn() && item.hasNewPost == false) {
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.hasUnreadSupport() && forum.isSignedIn() && item.hasNewPost == false) {
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                    // The strike-through flag is cleared as well as set, because a recycled view
                    // keeps the paint flags of the row it showed before.
                    if (item.isDeleted)
                        viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to authorDisplayName to
                    // authorUserName. It is blank when all three are null.
                    String topicAuthor = item.authorName;
                    if (topicAuthor == null)
                        topicAuthor = item.authorDisplayName;
                    if (topicAuthor == null)
                        topicAuthor = item.authorUserName;
                    if (topicAuthor == null)
                        viewHolder.topicAuthor.setText("");
                    else
                        viewHolder.topicAuthor.setText(topicAuthor);

                    // A count of zero or below hides the number and its icon. A hidden like count
                    // also hides breaker3.
                    if (item.viewCount > 0) {
                        viewHolder.viewCount.setText(String.valueOf(item.viewCount));
                        viewHolder.viewCount.setVisibility(View.VISIBLE);
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewCount.setVisibility(View.GONE);
                        viewHolder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.replyCount > 0) {
                        viewHolder.replyCount.setText(String.valueOf(item.replyCount));
                        viewHolder.replyCount.setVisibility(View.VISIBLE);
                        viewHolder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyCount.setVisibility(View.GONE);
                        viewHolder.replyIcon.setVisibility(View.GONE);
                    }
                    if (item.likeCount > 0) {
                        viewHolder.likeCount.setText(String.valueOf(item.likeCount));
                        viewHolder.likeCount.setVisibility(View.VISIBLE);
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeCount.setVisibility(View.GONE);
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.breaker3.setVisibility(View.GONE);
                    }
                    // lastReplyTime is used before postTime. A time from today shows as a clock
                    // time and an older one as a date, both in the device time zone. With neither
                    // time set, the text is blank but stays visible.
                    Date topicTimeReal = item.lastReplyTime;
                    if (item.lastReplyTime == null)
                        topicTimeReal = item.postTime;
                    if (topicTimeReal != null) {
                        viewHolder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(topicTimeReal, new Date()))
                            viewHolder.topicTime.setText(DateUtils.formatTime(appContext, topicTimeReal, TimeZone.getDefault()));
                        else
                            viewHolder.topicTime.setText(DateUtils.formatDate(appContext, topicTimeReal, TimeZone.getDefault()));

                    } else {
                        viewHolder.topicTime.setVisibility(View.VISIBLE);
                        viewHolder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        viewHolder.shortContent.setText(item.shortContent);
                        viewHolder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty icon URL is loaded by the SimpleDraweeView from its URI.
                    // Otherwise the theme's default avatar is set.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        viewHolder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            viewHolder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            viewHolder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        viewHolder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.closeIcon.setVisibility(View.GONE);
                    }
                    if (item.isSticky) {
                        viewHolder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.isAnnouncement) {
                        viewHolder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.announcementIcon.setVisibility(View.GONE);
                    }

                    // The separators are reset, then shown by how many of reply count, view count
                    // and time are visible. All three show both separators. Replies 3, views 0 and
                    // a time give a count of 2, which shows only breaker2. With just one visible,
                    // both stay hidden.
                    viewHolder.breaker.setVisibility(View.GONE);
                    viewHolder.breaker2.setVisibility(View.GONE);
                    int count = 0;
                    if (viewHolder.replyCount.getVisibility() == View.VISIBLE)
                        count++;
                    if (viewHolder.viewCount.getVisibility() == View.VISIBLE)
                        count++;
                    if (viewHolder.topicTime.getVisibility() == View.VISIBLE)
                        count++;
                    if (count == 3) {
                        viewHolder.breaker.setVisibility(View.VISIBLE);
                        viewHolder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (viewHolder.replyCount.getVisibility() == View.VISIBLE && viewHolder.viewCount.getVisibility() == View.VISIBLE && viewHolder.topicTime.getVisibility() == View.GONE) {
                            viewHolder.breaker.setVisibility(View.VISIBLE);
                            viewHolder.breaker2.setVisibility(View.GONE);
                        } else {
                            viewHolder.breaker.setVisibility(View.GONE);
                            viewHolder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }
                    // This bind is what restores the icon after ToggleSubscribeTask reverts a
                    // failed change.
                    if (item.isSubscribed) {
                        viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Stored as each row view's tag. Forum rows fill only browseIcon and browseTitle, and topic
     * rows fill the other fields.
     */
    public class ViewHolder {
        public ImageView browseIcon;
        public TextView browseTitle;
        public TextView topicTitle;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView topicForumTitle;
    }
}
