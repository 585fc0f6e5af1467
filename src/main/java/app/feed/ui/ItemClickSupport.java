/*
 * Adds item click and long-click handling to a RecyclerView. One instance per recycler is stored
 * in the recycler's tag. Its attach listener puts the two shared View listeners on each row as the
 * row enters the window. Each click is turned into an adapter position at the moment of the click,
 * so a row that has moved reports where it is now.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sport.sport24.R;

/** Item click and long-click listeners for a RecyclerView, set on each row as it is attached. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * One listener object serves every row, so the row is found from the clicked view rather than
     * captured when the listener is set.
     */
    private final View.OnClickListener onClickListener = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        // NO_POSITION means RecyclerView cannot place the view in the adapter right now, for
        // example while the row is being removed; such clicks are dropped.
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener onLongClickListener = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        // Returning false leaves the long press unconsumed, both when no listener is set and when
        // the listener declines it.
        return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Handlers are set only on rows attached after a listener exists. Rows already on
            // screen get them when they are attached again, so set the listeners before rows are
            // laid out.
            if (onItemClickListener != null) view.setOnClickListener(onClickListener);
            if (onItemLongClickListener != null) view.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing the instance under this tag is what lets addTo return the same object on later
        // calls instead of adding a second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /** The recycler's ItemClickSupport, made on first use. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        // A second addTo on the same recycler returns the stored instance, so listeners set
        // through either call replace one another.
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
