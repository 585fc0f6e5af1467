package app.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;

/**
 * User settings kept in SharedPreferences; a value the user never set falls back to the
 * app's metadata.json settings.
 */
public class Settings {
    private static final String HIDE_READ = "HideRead";
    private static final String SORT_ORDER = "SortOrder";

    private final ApplicationContext context;
    private SharedPreferences preferences;

    public Settings(ApplicationContext context) {
        this.context = context;
        reload();
    }

    private MetadataSetting defaults() {
        return context.metadata.MetadataSetting;
    }

    public void reload() {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** 1 = search icon in the toolbar, 2 = search text field in the app bar. */
    public int getSearchBarMode() {
        return defaults().SearchBarMode == 2 ? 2 : 1;
    }

    public boolean isHideRead() {
        return preferences.getBoolean(HIDE_READ, false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    public String getDefaultLayout() {
        return defaults().DefaultLayout;
    }

    public boolean isConfirmMarkAllRead() {
        return defaults().IsConfirmMarkAllRead;
    }

    /** Index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortOrder() {
        return preferences.getInt(SORT_ORDER, defaults().SortOrder);
    }

    public void setSortOrder(int sortOrder) {
        preferences.edit().putInt(SORT_ORDER, sortOrder).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return defaults().IsMarkUnreadOnStar;
    }
}
