/*
 * Shows a forum module's conversations as a paged list of cards, fetching pages from the forum
 * manager in a background task and appending them as the user scrolls to the end.
 * onActivityCreated reads the module id from the arguments and builds the list with a spacer
 * header the height of the action bar and a loading footer. It then starts the first
 * ConversationLoadTask, or, if a finished task is already held, rebinds its adapter. Each task
 * asks for page + 1; on success it advances page, grows the shared adapter and drops the footer
 * once a short page shows nothing is left. The refresh item and a successful new-conversation
 * result both reset page to -1 and reload, and tapping a row stores that conversation in the
 * shared forum state before passing its id to the host activity's listener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sport.sport24.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.helper.AsyncLoadTask;
import app.core.helper.IconTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumData;
import app.core.service.forum.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

/**
 * Its fields are public and shared by the fragment, its list listeners and the inner load task;
 * page, hasMore, loading and footerView together hold the paging state.
 */
public class ConversationBoxFragment extends Fragment {
    /**
     * The host activity must implement this: onAttach casts the activity to it, so a host without
     * it fails at attach time with a ClassCastException.
     */
    public interface ConversationSelectionListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Set in onCreate from the activity's application context; onActivityCreated, every load and
     * every theme check read it, so it must be set first.
     */
    public ApplicationContext appContext;
    public ConversationSelectionListener listener;
    /**
     * The most recent load. While it is null nothing has been requested yet, and the scroll
     * listener only replaces it once it has FINISHED.
     */
    public ConversationLoadTask loadTask;
    public TextView emptyView;

    public ListView listView;
    /**
     * Read from the ARG_MODULE_ID argument and passed to every forum manager call and to the
     * activities started from the menu.
     */
    public long moduleId;
    /**
     * Loading row at the end of the list while hasMore is true; it is removed once a page comes
     * back short and inflated again by a reload.
     */
    public View footerView;
    public ForumData forumData;
    /**
     * Index of the last page loaded; -1 means none, and each task asks for page + 1, so the first
     * request is for page 0.
     */
    public int page = -1;
    /**
     * A page with fewer rows than this is taken as the last one: 20 rows keeps hasMore set, 13
     * rows clears it.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    /**
     * The scroll listener starts no load while this is true; a successful page clears it.
     */
    public boolean loading = false;

    /**
     * Created by the first successful load and reused after that; later pages are appended to it,
     * and a refresh clears it rather than replacing it.
     */
    public ConversationAdapter adapter;

    /**
     * Resolves the theme's actionBarSize attribute to pixels through the activity's styled
     * attributes, giving -1 if the theme does not define it; onActivityCreated uses it to size the
     * spacer header.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSize = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(
                tv.data, actionBarSize);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled once it has been read; the pixel size is already copied
        // into a local.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Starts a fast fade on the progress bar, and ProgressFadeListener hides the bar when the fade
     * ends. It returns quietly when the fragment has no view, for example when a load finishes
     * after the view is gone, and logs any other failure.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() == null) return;
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animation.setAnimationListener(new ProgressFadeListener(progressBar));
            progressBar.startAnimation(animation);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void selectItem(int position) {
        // The list has one header view added in onActivityCreated, so list positions are shifted
        // by one relative to adapter positions; position 0 is the spacer header, the loading footer
        // follows the last row.
        if (position < 1 || position > adapter.getCount()) return;
        // With five rows, click position 1 reads adapter row 0 and position 5 reads row 4; the
        // header at 0 and the footer at 6 were turned away above.
        Conversation conversation = adapter.getItem(position - 1);
        appContext.forumState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Called from each load's onPreExecute. Unlike fadeOutProgressBar it does not check for a
     * missing view, so that case ends in the catch and is logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the list once both the view and the activity exist. Everything runs inside one try,
     * so a failure at any step is logged and the steps after it are skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        try {
            // The host must be an AppCompatActivity that has a support action bar; otherwise the
            // cast or the calls throw and are logged.
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // getLong returns 0 when the argument is missing.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.forumData = appContext.forumManager.getForumData(moduleId);

            emptyView = rootView.findViewById(R.id.empty);
            // The list and the empty view both start hidden; the load result decides which of them
            // is shown.
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }
            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Spacer header, as tall as the action bar plus 2 dp. Being a header, it shifts every
            // row position by one, which selectItem accounts for.
            View view = new View(getActivity());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0f)));
            view.setMinimumHeight(getActionBarHeight());
            view.setClickable(true);

            listView.addHeaderView(view);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectItem(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Check if we should load more pages
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        // The condition above holds when the last item, which is the loading
                        // footer while it is attached, is on screen: first visible 18 plus 5
                        // visible equals 23 total.
                        if (!loading) {
                            // Only a finished task is replaced, so one page loads at a time; while
                            // no task exists yet, scrolling starts nothing here.
                            if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                                loadTask = new ConversationLoadTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });
            // hasMore is true on first creation; once the last page has been reached it stays
            // false and no footer is added.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A task that is already held means this fragment loaded before and is building its
            // views again. A finished task's adapter is reattached and the row count picks the
            // list or the empty view; an unfinished task fills the list itself in onPostExecute.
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
                        // A finished task with no adapter means no page has loaded successfully,
                        // so only the empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: no task yet, so the first page is requested now.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 is the request code used when starting ForumNewConversationActivity
        if (requestCode == 8) {
            // Result code 1 from the new-conversation screen triggers the same full reload from
            // page 0 as the refresh item.
            if (resultCode == 1) {
                if (adapter != null) {
                    // Clearing keeps the same adapter bound; both views stay hidden until the
                    // reload's result picks one.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // With page at -1 the task requests page 0, and onPreExecute brings back the
                // footer if hasMore had been cleared.
                page = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Stores the host as the listener that selectItem notifies.
            listener = (ConversationSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the refresh and new-conversation items.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuItemConversation = menu.findItem(R.id.menu_new_conversation);

            // Both icons are tinted to contrast with the action bar: white when ColorUtils picks
            // white for the theme's action bar colour, grey otherwise.
            if (ColorUtils.getIconColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                menuItemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItemRefresh, R.color.white);
                menuItemConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItemConversation, R.color.white);
            } else {
                menuItemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItemRefresh, R.color.grey600);
                menuItemConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItemConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the root's layout_*
        // attributes.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // A signed-out user is sent to sign-in, started without a result; only the signed-in path
        // uses request code 8, which onActivityResult checks.
        if (id == R.id.menu_new_conversation) {
            if (!forumData.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                startActivityForResult(intent, 8);
            }
        } else if (id == R.id.menu_refresh) {
            // Ignored while a load is running, so a refresh never overlaps a page request. A new
            // task is started even when no adapter exists yet.
            if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled every time the menu is prepared; the running-load check in
        // onOptionsItemSelected guards it instead.
        menuItemRefresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows this fragment's menu items again each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Holds the bar being faded and hides it with GONE when the fade ends, so it no longer takes
     * up space.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * One page request: onPreExecute prepares the views, doInBackground fetches page + 1, and
     * onPostExecute merges the result. Callers create a new instance for every load.
     */
    public class ConversationLoadTask extends AsyncLoadTask<Void, Void, ServiceResult<ConversationPage>> {
        @Override
        public void onPreExecute() {
            // Hide empty view, show progress bar
            emptyView.setVisibility(View.GONE);
            // A reload (page back at -1) pages again from the first page, with the loading footer back.
            if (page == -1 && !hasMore) {
                // Restores the state of first creation: paging is back on and the loading footer
                // goes back at the end of the list.
                hasMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            showProgressBar();
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... args) {
            try {
                // load conversations
                return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationPage> result) {
            // A result that arrives after the fragment has left its activity is dropped, since
            // getString and getActivity below need an attached fragment.
            if (!ConversationBoxFragment.this.isAdded()) return;
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // increment page
                page++;

                // The first successful page creates the adapter around the returned list, picking
                // the card layout by theme; after that, pages are appended, and a cleared adapter
                // is refilled by addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A list view built again while this load ran has no adapter yet, so it is
                    // bound here.
                    if (listView.getAdapter() == null) listView.setAdapter(adapter);
                }

                // An empty page also clears hasMore, since 0 is below pageSize.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                // Once hasMore is false the footer goes, so the scroll listener's end-of-list test
                // can no longer be reached through it.
                if (!hasMore) listView.removeFooterView(footerView);

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After a first page, including a reload, the list jumps to the first row just
                // below the spacer header.
                if (page == 0) listView.setSelectionAfterHeaderView();
                loading = false;
                fadeOutProgressBar();
            } else {
                // On failure page is left unchanged and the list is hidden even if earlier pages
                // are in the adapter; a non-empty server message replaces the generic error text.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                String message = getString(R.string.standard_error_message);
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            fadeOutProgressBar();
        }
    }

    /**
     * Caches a row's child views in the row's tag, so getView skips findViewById when a row is
     * recycled.
     */
    public class ConversationViewHolder {
        public TextView timeView;
        public TextView titleView;
        public TextView authorView;
        public TextView contentView;
        public SimpleDraweeView avatarView;

    }

    /**
     * Builds cards for conversations; the rows are taken by position from items, the list it was
     * created with.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> items;
        public LayoutInflater inflater;
        public int layoutRes;

        public ApplicationContext appContext;

        /**
         * resource is passed only to ArrayAdapter; getView inflates layoutRes, the themed card
         * layout.
         */
        public ConversationAdapter(Context context, int resource, List<Conversation> items, int layoutRes) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder = null;

                // A new row: inflate the card, look up its views once and keep them in the tag for
                // reuse.
                if (convertView == null) {
                    convertView = inflater.inflate(this.layoutRes, null, false);

                    holder = new ConversationViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);

                    holder.avatarView = convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = items.get(position);
                // Authors

                String iconUrl = null;
                String authorName = null;

                // participants maps an author key to a map of details; an author without an entry
                // keeps the plain author field as the name and gets the default avatar.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.author)) {
                        HashMap<String, Object> info = (HashMap<String, Object>) conversation.participants.get(conversation.author);
                        if (info.containsKey("icon_url")) {
                            iconUrl = (String) info.get("icon_url");
                        }
                        if (info.containsKey("username")) {
                            // username is stored as bytes and decoded with the platform's default
                            // charset.
                            authorName = new String((byte[]) info.get("username"));
                        }
                    }
                }

                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);

                    // Builds a Fresco controller for the avatar URL; passing the recycled view's
                    // old controller lets Fresco reuse it, and animated images play automatically.
                    com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri);
                    controllerBuilder.setAutoPlayAnimations(true);
                    controllerBuilder.setOldController(holder.avatarView.getController());
                    com.facebook.drawee.controller.AbstractDraweeController controller = controllerBuilder.build();
                    holder.avatarView.setController(controller);
                } else {
                    // No icon URL: a default avatar matching the theme is shown in its place.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Falls back to the raw author key when no username was found.
                if (authorName == null) authorName = conversation.author;

                holder.authorView.setText(authorName);

                // Time relative
                Date date = conversation.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);

                    Date now = new Date();

                    // Dates from today show a relative time and older ones a formatted date, both
                    // in the device's default time zone.
                    if (DateUtils.isSameDay(date, now)) {
                        holder.timeView.setText(DateUtils.formatRelative(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date clears the text so a recycled row does not show another
                    // conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Text colours are set on every bind, so a recycled row always matches the current
                // theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    // An empty or missing title hides the view, and the next bind with a title
                    // shows it again.
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // After an exception the row is logged and still returned, possibly only partly bound.
            return convertView;
        }

    }
}
