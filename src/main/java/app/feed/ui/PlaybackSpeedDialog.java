package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import java.util.Arrays;

import app.core.util.ErrorLogger;

/**
 * The layout chooser of a feed list (named after the dialog it once was). Lists the layouts
 * FeedArticleListFragment.applyLayout knows, stores the choice for the module and hands it to the listener.
 */
public class PlaybackSpeedDialog extends DialogFragment {

    /** Layout names applyLayout knows, in the order of R.array.feeditem_layout_names. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_FLAT",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3"};

    public Long moduleId;
    public com.appyet.data.Module module;
    public LayoutSelectionListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public interface LayoutSelectionListener {
        void onLayoutSelected(String layout);
    }

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by Android: the module comes back from its saved id.
        if (module == null && savedInstanceState != null && savedInstanceState.containsKey("ModuleId")) {
            moduleId = savedInstanceState.getLong("ModuleId");
            module = ((ApplicationContext) requireContext().getApplicationContext()).database.getModule(moduleId);
        }
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.feeditem_layout)
                .setSingleChoiceItems(R.array.feeditem_layout_names, checked, (dialog, which) -> {
                    selectLayout(LAYOUTS[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** The module id outlives a recreation of the dialog (the fields do not). */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (moduleId != null)
            outState.putLong("ModuleId", moduleId);
    }

    /** Keeps the layout for the module in the database, then tells the listener. */
    public void selectLayout(String layout) {
        // Recreated by Android: the listener is the list shown.
        Fragment shown = getParentFragmentManager().findFragmentById(R.id.main_content_frame);
        if (listener == null && shown instanceof LayoutSelectionListener)
            listener = (LayoutSelectionListener) shown;
        try {
            if (moduleId != null && module != null) {
                ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
                appContext.database.setModuleLayout(moduleId, layout);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        if (listener != null) {
            listener.onLayoutSelected(layout);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
