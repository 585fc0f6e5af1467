/*
 * Binds FeedItem lists to RecyclerView rows. The adapter keeps the caller's list by reference, so
 * setItems, addItems, updateItem and removeItem change that list in place and then notify
 * RecyclerView. Rows are found by feed item id, so a fresh copy of an article finds its old row.
 * While the list is paused, updateItem only records that something changed, and setActive(true)
 * then redraws everything. Binding applies theme colours, read, star, download and playback
 * markers, and writes the current playback state back onto each bound item.
 */
package app.feed.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdProvider;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.sport.sport24.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Rows of a feed article list. A null at position 0 is the header row (-2), any other null an ad
 * slot (-1); an article with three or more pictures uses the multi-picture layout (0) when there
 * is one; these three span the full width. Other articles use the item layout (1). A null list
 * (nothing loaded, e.g. a preview that failed to parse) is shown as the header row alone.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_AD = -1;
    public static final int TYPE_MULTI_THUMB = 0;
    public static final int TYPE_ITEM = 1;

    private final ApplicationContext appContext;
    /**
     * Never null: a null list passed in is replaced by a mutable one-entry list holding only the
     * header, so addItems can still append to it.
     */
    private List<FeedItem> items;
    private final Module module;
    private final Hashtable<Long, Feed> feedsById;
    private final Hashtable<Long, Module> modulesById;
    private final int itemLayout;
    /**
     * A value of -1 means the layout has no multi-picture variant; every article then uses
     * itemLayout whatever its picture count.
     */
    private final int multiThumbLayout;
    /**
     * Used three ways: as the header spacer's height, as the ad frame's padding, and split in half
     * as each article row's margin.
     */
    private final int spacingPx;
    private final boolean isGrid;
    private final boolean showSummary;
    private final String layoutName;
    private final AdProvider adProvider;
    private final int spanCount;
    /**
     * Starts true, so updates are drawn at once until the owner calls setActive(false).
     */
    private boolean active = true;
    private boolean changedWhileInactive;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int multiThumbLayout, int spacingPx,
                           boolean isGrid, boolean showSummary, String layoutName, AdProvider adProvider, int spanCountPlusOne) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        this.items = items != null ? items : headerOnly();
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.itemLayout = itemLayout;
        this.multiThumbLayout = multiThumbLayout;
        this.spacingPx = spacingPx;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        this.layoutName = layoutName;
        this.adProvider = adProvider;
        // One less than the value passed in, with a floor of 1, so the grid image sizing never
        // divides by zero. For example, 3 gives 2, while 1 or 0 give 1.
        this.spanCount = Math.max(1, spanCountPlusOne - 1);
    }

    private static List<FeedItem> headerOnly() {
        List<FeedItem> list = new ArrayList<>();
        // A null at index 0 is read as the header row by getItemViewType.
        list.add(null);
        return list;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items != null ? items : headerOnly();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // The start index is read before appending. With 10 rows and 5 more articles, RecyclerView
        // is told about 5 rows inserted at position 10. Unlike updateItem, this notifies even
        // while inactive.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /** The article at position, or null for header and ad rows and positions outside the list. */
    public FeedItem getItem(int position) {
        // Header and ad rows hold null in the list, so callers get null for them just as for
        // positions outside the list.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Redraws the row of this article (by id); while inactive the redraw waits for setActive(true). */
    public void updateItem(FeedItem feedItem) {
        int index = indexOf(feedItem);
        if (index < 0) return;
        // The row keeps the passed object in place of the old one, so later binds see its new
        // fields.
        items.set(index, feedItem);
        if (active) notifyItemChanged(index);
        else changedWhileInactive = true;
    }

    public void removeItem(FeedItem feedItem) {
        int index = indexOf(feedItem);
        if (index < 0) return;
        // Removal notifies at once whatever the active flag is, because positions shift and
        // RecyclerView must learn of that straight away.
        items.remove(index);
        notifyItemRemoved(index);
    }

    /** The list is on screen (true) or paused (false); changes made while paused are drawn on return. */
    public void setActive(boolean active) {
        this.active = active;
        // Which rows changed is not kept, only that some did, so a full redraw replaces the
        // per-row updates that were skipped.
        if (active && changedWhileInactive) {
            changedWhileInactive = false;
            notifyDataSetChanged();
        }
    }

    private int indexOf(FeedItem feedItem) {
        // An article with no id can never match, so updateItem and removeItem do nothing for it.
        if (feedItem == null || feedItem.getFeedItemId() == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = items.get(i);
            // Null header and ad entries are skipped. The first row with an equal id wins if ids
            // repeat.
            if (item != null && feedItem.getFeedItemId().equals(item.getFeedItemId())) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        // Only index 0 is the header. A null at index 5, for example, is an ad slot.
        if (item == null) return position == 0 ? TYPE_HEADER : TYPE_AD;
        // Three or more image links pick the multi-picture row. An article with two links gets the
        // plain item row.
        if (multiThumbLayout != -1 && item.getImageLinks().size() >= 3) return TYPE_MULTI_THUMB;
        return TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == TYPE_HEADER) {
            View header = new View(context);
            // The header is an empty view whose height equals the spacing, giving the same gap
            // above the first row as between rows.
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacingPx));
            return new ViewHolder(header);
        }
        if (viewType == TYPE_AD) {
            FrameLayout frame = new FrameLayout(context);
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An ad frame is reused across ad rows, but its content is filled in at bind time.
            frame.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
            return new ViewHolder(frame);
        }
        View view = LayoutInflater.from(context).inflate(viewType == TYPE_MULTI_THUMB ? multiThumbLayout : itemLayout, parent, false);
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Half the spacing on each side adds up to the full spacing between neighbours. With
            // 16px, each side gets 8px and two rows are 16px apart.
            int half = spacingPx / 2;
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(half, half, half, half);
        }
        ViewHolder holder = new ViewHolder(view);
        // Only plain grid items are squared. Multi-picture rows span the full width and keep their
        // layout's height.
        if (isGrid && viewType == TYPE_ITEM && holder.image != null) {
            // square pictures in grid cells
            holder.image.getLayoutParams().height = context.getResources().getDisplayMetrics().widthPixels / spanCount - spacingPx;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) return;
        if (type == TYPE_AD) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A recycled ad frame may still hold an earlier ad view, so it is emptied before a new
            // one is added. Without an AdProvider the frame stays empty.
            frame.removeAllViews();
            if (adProvider != null) frame.addView(adProvider.getAdView(frame.getContext(), frame));
            return;
        }
        FeedItem item = items.get(position);
        boolean dark = appContext.themeManager.isDarkTheme();
        // Colours are read on each bind, so a change of theme shows on the next redraw without
        // recreating the adapter.
        int titleColor = appContext.getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
        int footerColor = appContext.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);

        holder.title.setText(item.getTitle());
        // TILE rows keep the text colours from their layout instead of the theme's.
        if (!"TILE".equals(layoutName)) holder.title.setTextColor(titleColor);
        // Read articles are dimmed to 55% opacity rather than hidden.
        holder.title.setAlpha(item.getIsRead() ? 0.55f : 1f);
        if (holder.summary != null) {
            // The summary is shown only when the setting is on and the article has a description.
            // Otherwise it is GONE, so it takes no space.
            holder.summary.setVisibility(showSummary && item.getDescription() != null ? View.VISIBLE : View.GONE);
            if (showSummary && item.getDescription() != null) {
                // Html.fromHtml leaves U+FFFC in place of each image, so these markers become
                // spaces before the text is trimmed.
                holder.summary.setText(Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ').trim());
                holder.summary.setTextColor(footerColor);
                holder.summary.setMaxLines("LIST_RICH".equals(layoutName) ? 4 : 2);
            }
        }
        holder.feed.setText(sourceName(item));
        // The date is shown as relative time with minute resolution; an article without a date
        // shows nothing.
        holder.date.setText(item.getPubDate() == null ? "" : android.text.format.DateUtils.getRelativeTimeSpanString(
                item.getPubDate().getTime(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS));
        if (!"TILE".equals(layoutName)) {
            holder.feed.setTextColor(footerColor);
            holder.date.setTextColor(footerColor);
        }

        // This type is chosen only when there are at least three links, so indexes 0 to 2 are
        // within bounds.
        if (type == TYPE_MULTI_THUMB) {
            List<String> links = item.getImageLinks();
            setImage(holder.image, links.get(0));
            setImage(holder.thumb2, links.get(1));
            setImage(holder.thumb3, links.get(2));
        } else {
            setImage(holder.image, item.getImageLink());
        }

        holder.unread.setVisibility(item.getIsRead() ? View.GONE : View.VISIBLE);
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        int state = item.DownloadState;
        // Queued, downloading and stopped downloads all show the progress bar; only a completed
        // download shows the downloaded marker.
        boolean inProgress = state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING || state == Download.STATE_STOPPED;
        holder.progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        // A negative percentage shows as 0. A value such as 42.6 rounds to 43.
        holder.progress.setProgress(Math.round(Math.max(0f, item.PercentDownloaded)));
        holder.downloaded.setVisibility(state == Download.STATE_COMPLETED ? View.VISIBLE : View.GONE);

        // Binding writes the playback state onto the item, so these fields reflect playback as of
        // the last time the row was drawn.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playbackState;
        holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
    }

    /** The feed's title; in a single-feed module, where the feed goes without saying, the author. */
    private String sourceName(FeedItem item) {
        // The map's copy of the feed is preferred when the map is given. If it has no entry, the
        // item's own feed is used.
        Feed feed = item.getFeed() == null ? null : feedsById == null ? item.getFeed() : feedsById.get(item.getFeed().getFeedId());
        if (feed == null) feed = item.getFeed();
        // In a module of type Feed, a known author wins over the feed title.
        if (module != null && "Feed".equals(module.getType()) && item.getAuthor() != null) return item.getAuthor();
        if (feed != null && feed.getTitle() != null) return feed.getTitle();
        // As a last resort the owning module's name is used, and an empty string if no module is
        // found.
        Module owner = feed == null || modulesById == null || feed.getModuleId() == null ? null : modulesById.get(feed.getModuleId());
        return owner != null ? owner.getName() : "";
    }

    /**
     * Layouts without this view give null from findViewById, so the call is skipped.
     */
    private static void setImage(SimpleDraweeView view, String link) {
        if (view == null) return;
        if (link == null) {
            // A null link clears the view, so a recycled row does not keep showing an earlier
            // article's picture.
            view.setImageURI((Uri) null);
        } else {
            view.setImageURI(Uri.parse(link));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;
        final TextView feed;
        final TextView date;
        final SimpleDraweeView image;
        final SimpleDraweeView thumb2;
        final SimpleDraweeView thumb3;
        final View unread;
        final View star;
        final View playing;
        final View downloaded;
        final ProgressBar progress;

        /**
         * Views missing from a layout are null. Binding checks only summary and the three image
         * views, so every article layout must contain the title, feed, date, unread, star,
         * progress, downloaded and playing views.
         */
        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            summary = view.findViewById(R.id.feeditem_summary);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            image = view.findViewById(R.id.feeditem_image);
            thumb2 = view.findViewById(R.id.feeditem_thumb2);
            thumb3 = view.findViewById(R.id.feeditem_thumb3);
            unread = view.findViewById(R.id.feeditem_unread);
            star = view.findViewById(R.id.feeditem_star);
            playing = view.findViewById(R.id.feeditem_playing);
            downloaded = view.findViewById(R.id.feeditem_downloaded);
            progress = view.findViewById(R.id.feeditem_progress);
        }
    }
}
