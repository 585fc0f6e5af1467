/*
 * Builds the app's main screen. buildNavigation reads the active modules from the database and
 * uses addScreen to fill the screens list and the navigation bar's tabs together, one Runnable per
 * tab at the same index. Selecting a tab runs its Runnable, which replaces the content frame
 * through showContent. Fragments in the frame report back through setCurrentFragment and
 * setFragmentBinding, and the tab-reselect and Back handlers use what they set. VIEW and SEARCH
 * intents open an article list on top of the current screen. Topic, conversation and article picks
 * open their links through the application context.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.ads.AdProvider;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.sport.sport24.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.binding.FragmentBinding;
import app.core.data.forum.TopicListItem;
import app.core.model.forum.DisplayMode;
import app.core.service.forum.ForumService;
import app.feed.core.types.ListType;
import app.feed.ui.FeedArticleListFragment;
import app.feed.widget.ContentListener;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumRootFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;

/**
 * The launcher: a toolbar, the content frame the screens are shown in, and a navigation bar at
 * the bottom with one entry per screen (each active module; for a forum its inbox and topic lists;
 * for feeds also All and Downloads).
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumBrowseListener,
        ForumTopicFragment.TopicSelectionListener, ConversationBoxFragment.ConversationSelectionListener,
        FeedArticleListFragment.ArticleListListener {

    /**
     * Every content fragment goes into the frame under this tag, so each replace swaps out the
     * fragment shown before.
     */
    private static final String CONTENT_TAG = "ContentFrameFragment";
    /**
     * Bundle key for the selected tab position. onSaveInstanceState writes it and onCreate reads
     * it back.
     */
    private static final String SELECTED_ENTRY = "SelectedEntry";

    private ApplicationContext appContext;
    private AppBarLayout appBarLayout;
    private TabLayout navigation;
    private FrameLayout bannerFrame;
    /**
     * One ad provider for the activity's lifetime. Fragments get it through getAdProvider, and
     * refreshBanner uses it.
     */
    private final AdProvider adProvider = new AdProvider();
    /**
     * Set by the content fragment. onBackPressed lets it pop its child back stack before the
     * activity handles Back.
     */
    private FragmentBinding fragmentBinding;
    /**
     * Set by the content fragment. A reselected tab sends it onContentAction when it implements
     * ContentListener.
     */
    private Fragment currentFragment;
    /** Opens the screen of the navigation entry with the same index. */
    private final List<Runnable> screens = new ArrayList<>();
    /** The navigation entry of each feed module, by module id. */
    private final Map<Long, TabLayout.Tab> moduleTabs = new HashMap<>();
    /** Set while an entry is selected again over the screen already shown (see selectKeepingScreen). */
    private boolean keepScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the ApplicationContext subclass, which holds the database,
        // metadata, settings and forum state used below.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        bannerFrame = findViewById(R.id.banner_frame);
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);

        navigation = findViewById(R.id.main_navigation);
        // The tabs are built before the listener is attached, and addScreen adds them unselected,
        // so building the bar opens no screen.
        buildNavigation();
        navigation.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each entry's screen starts with the entry's title; module screens title themselves.
                setToolbarTitle(String.valueOf(tab.getText()));
                // keepScreen is true only inside selectKeepingScreen, where the fragment already
                // in the frame must stay. Otherwise the Runnable at the tab's own index opens its
                // screen.
                if (!keepScreen)
                    screens.get(tab.getPosition()).run();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again passes an action to the fragment shown, if that
                // fragment listens for one.
                if (currentFragment instanceof ContentListener)
                    ((ContentListener) currentFragment).onContentAction();
            }
        });
        // After a restart the entry of the screen shown is selected again, over that screen.
        int entry = savedInstanceState == null ? -1 : savedInstanceState.getInt(SELECTED_ENTRY, -1);
        // The saved position is checked against the freshly built tab count, because the active
        // modules may have changed since it was saved. A value of -1, meaning no saved state or no
        // selection, skips the restore.
        if (entry >= 0 && entry < navigation.getTabCount())
            selectKeepingScreen(entry);
        // On a fresh start, an intent that opens content wins over the first tab. With no active
        // modules there are no tabs, so nothing is selected. After a restart the fragment manager
        // restores the frame, so no screen is opened here.
        if (savedInstanceState == null && !handleIntent(getIntent()) && !screens.isEmpty())
            navigation.getTabAt(0).select();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getSelectedTabPosition gives -1 when no tab is selected, and onCreate treats -1 as
        // nothing to restore.
        outState.putInt(SELECTED_ENTRY, navigation.getSelectedTabPosition());
    }

    /**
     * Rebuilds the entries (a module was unsubscribed). The entry selected stays selected while it is there, over the
     * screen popped back to; else the first screen opens.
     */
    public void refreshNavigation() {
        // The selection is remembered by title, not by index, because rebuilding can shift
        // positions. For example, if module A's tab was at 0 and B's at 1 with B selected,
        // deactivating A moves B to 0, and its title still finds it. When several tabs share a
        // title, as the topic list tabs of two forum modules do, the first one matches.
        int selected = navigation.getSelectedTabPosition();
        CharSequence title = selected < 0 ? null : navigation.getTabAt(selected).getText();
        buildNavigation();
        for (int i = 0; i < navigation.getTabCount(); i++) {
            if (TextUtils.equals(title, navigation.getTabAt(i).getText())) {
                selectKeepingScreen(i);
                return;
            }
        }
        // With no match, the first tab is selected, which opens its screen. If no tabs are left,
        // the frame keeps what it showed.
        if (!screens.isEmpty())
            navigation.getTabAt(0).select();
    }

    /** Selects an entry (its title shown) without reopening its screen, which is shown already. */
    private void selectKeepingScreen(int entry) {
        // The flag is set only around select, which calls onTabSelected before returning, so the
        // listener updates the title and leaves the frame alone.
        keepScreen = true;
        navigation.getTabAt(entry).select();
        keepScreen = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // Other actions return false and leave the current screen as it is.
        handleIntent(intent);
    }

    /** A VIEW intent on a feed link opens its preview; a SEARCH intent searches the articles. */
    private boolean handleIntent(Intent intent) {
        // Preview and search lists go on the back stack with the open transition, so Back returns
        // to the tab's screen. The link also serves as the preview title. The method returns true
        // only when it opened something.
        Bundle args = new Bundle();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String link = intent.getData().toString();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", link);
            args.putString("PreviewTitle", link);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            args.putString("DisplayType", "Search");
            args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
        } else {
            return false;
        }
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        showContent(fragment, true, true);
        return true;
    }

    private void buildNavigation() {
        // Tabs, their Runnables and the feed-tab map are cleared together. screens is indexed by
        // tab position, so it must stay the same length and order as the tabs.
        navigation.removeAllTabs();
        screens.clear();
        moduleTabs.clear();
        boolean hasFeeds = false;
        // Modules arrive ordered by SortOrder, then ModuleId, and that order fixes the tab order.
        for (final Module module : appContext.database.getModules()) {
            if (!module.getIsActive())
                continue;
            // Every active module gets a tab titled with its name. The tab opens the module as a
            // root screen, with no back-stack entry and no animation.
            addScreen(module.getName(), () -> openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false));
            // A forum module adds seven more tabs after its own, all bound to this module's id:
            // its inbox and six topic lists.
            if ("Forum".equals(module.getType())) {
                final long moduleId = module.getModuleId();
                addScreen(getString(R.string.inbox), () -> {
                    ConversationBoxFragment fragment = new ConversationBoxFragment();
                    Bundle args = new Bundle();
                    args.putLong("ARG_MODULE_ID", moduleId);
                    fragment.setArguments(args);
                    showContent(fragment, false, false);
                });
                for (final DisplayMode mode : new DisplayMode[]{DisplayMode.Subscribed, DisplayMode.Participated,
                        DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy}) {
                    // These tab titles are the enum constant names, for example Subscribed or
                    // StartedBy.
                    addScreen(mode.name(), () -> showContent(ForumTopicRootFragment.newInstance(moduleId, mode), false, false));
                }
            } else {
                // Any module that is not a forum counts as a feed module. Its own tab, the last
                // one added, is kept so refreshCounts can badge it.
                hasFeeds = true;
                moduleTabs.put(module.getModuleId(), navigation.getTabAt(navigation.getTabCount() - 1));
            }
        }
        // The All and Downloads tabs come last, and only when at least one feed module is active.
        if (hasFeeds) {
            addScreen(getString(R.string.all), () -> showContent(new FeedArticleListFragment(), false, false));
            addScreen(getString(R.string.downloads), () -> {
                FeedArticleListFragment fragment = new FeedArticleListFragment();
                Bundle args = new Bundle();
                args.putString("DisplayType", "Download");
                fragment.setArguments(args);
                showContent(fragment, false, false);
            });
        }
    }

    private void addScreen(String title, Runnable open) {
        screens.add(open);
        // Passing false adds the tab unselected, so adding a tab never runs its screen.
        navigation.addTab(navigation.newTab().setText(title), false);
    }

    /**
     * Navigation screens pass addToBackStack false: the whole back stack is popped first, so the
     * new screen becomes the root and Back leaves the activity. Intent screens pass true and stack
     * on top of the current one.
     */
    private void showContent(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentManager manager = getSupportFragmentManager();
        if (!addToBackStack)
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        if (animate)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, CONTENT_TAG);
        if (addToBackStack)
            transaction.addToBackStack(null);
        // commitAllowingStateLoss lets a tab or intent change the content even after state was
        // saved. The change is lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    /** Opens a module's screen: the forum tree for a forum, else the module's article list. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // The module is recorded as the current one before its fragment is built.
        appContext.moduleManager.setCurrentModule(moduleId);
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if ("Forum".equals(type)) {
            fragment = new ForumRootFragment();
        } else {
            fragment = new FeedArticleListFragment();
            // For a feed module, the module type itself becomes the list's DisplayType.
            args.putString("DisplayType", type);
        }
        fragment.setArguments(args);
        showContent(fragment, addToBackStack, animate);
    }

    @Override
    public void onBackPressed() {
        // The content fragment gets the first chance at Back through its binding. Only when it
        // pops nothing does the activity handle Back.
        if (fragmentBinding != null && fragmentBinding.popChildBackStack())
            return;
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back.
        onBackPressed();
        return true;
    }

    public void setFragmentBinding(FragmentBinding binding) {
        fragmentBinding = binding;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public AdProvider getAdProvider() {
        return adProvider;
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from forumState.selectedItem, which is read without
        // a null check. It must therefore hold the picked topic before this runs.
        TopicListItem item = appContext.forumState.selectedItem;
        appContext.openUrl(ForumService.getTopicUrl(appContext.forumManager.getForumData(moduleId), topicId,
                item.title, forumId, item.isAnnouncement));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        appContext.openUrl(ForumService.getConversationUrl(appContext.forumManager.getForumData(moduleId), conversationId));
    }

    @Override
    public void openArticle(List<FeedItem> items, Module module, ListType type, String searchTerm, int page,
                            boolean endReached, int position, Long moduleId) {
        // Header and ad rows come as null, and an item without a link has nothing to open.
        FeedItem item = items.get(position);
        if (item != null && !TextUtils.isEmpty(item.getLink()))
            appContext.openUrl(item.getLink());
    }

    public boolean isToolbarVisible() {
        return appBarLayout.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        fadeBar(appBarLayout, false, true, listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        // Animated by default.
        showToolbar(listener, true);
    }

    public void showToolbar(Animator.AnimatorListener listener, boolean animate) {
        fadeBar(appBarLayout, true, animate, listener);
    }

    public boolean isNavigationVisible() {
        return navigation.getVisibility() == View.VISIBLE;
    }

    public void hideNavigation(Animator.AnimatorListener listener) {
        fadeBar(navigation, false, true, listener);
    }

    public void showNavigation(Animator.AnimatorListener listener) {
        fadeBar(navigation, true, true, listener);
    }

    /** Shows or hides a bar, fading it when animated; the listener hears when it is done. */
    private void fadeBar(final View bar, final boolean show, boolean animate, final Animator.AnimatorListener listener) {
        // Without animation, the bar jumps to full alpha, so a later animated show fades from 1
        // even after a fade-out left it at 0. The listener is not called on this path.
        bar.animate().cancel();
        if (!animate) {
            bar.setAlpha(1f);
            bar.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        // Showing sets VISIBLE before fading in from the current alpha. Hiding keeps the bar
        // visible during the fade and sets GONE only at the end.
        if (show)
            bar.setVisibility(View.VISIBLE);
        // The fade lasts 200 ms. The end callback sets the final visibility, then passes the end
        // on to the caller's listener, if one was given.
        bar.animate().alpha(show ? 1f : 0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bar.setVisibility(show ? View.VISIBLE : View.GONE);
                if (listener != null)
                    listener.onAnimationEnd(animation);
            }
        });
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** The content asked for the full screen chrome back: app bar and navigation shown. */
    public void handleContentAction() {
        // Expands a collapsed app bar, shows the toolbar at once, and fades the navigation bar in.
        appBarLayout.setExpanded(true);
        showToolbar(null, false);
        showNavigation(null);
    }

    /** Shows a banner ad under the content unless ads are off. */
    public void refreshBanner() {
        // Old banner views are removed on each call, so repeated calls do not stack banners.
        bannerFrame.removeAllViews();
        if (appContext.adsDisabled) {
            bannerFrame.setVisibility(View.GONE);
            return;
        }
        bannerFrame.addView(adProvider.getAdView(this, bannerFrame));
        bannerFrame.setVisibility(View.VISIBLE);
    }

    /** Shows each feed module's unread count as a badge on its navigation entry. */
    public void refreshCounts() {
        // Only feed-module tabs are in moduleTabs, so forum tabs never get badges. A count of zero
        // removes any earlier badge.
        for (Map.Entry<Long, TabLayout.Tab> entry : moduleTabs.entrySet()) {
            int unread = appContext.database.getUnreadCount(entry.getKey());
            if (unread > 0)
                entry.getValue().getOrCreateBadge().setNumber(unread);
            else
                entry.getValue().removeBadge();
        }
    }
}
