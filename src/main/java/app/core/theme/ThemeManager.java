/*
 * Reads theme choices from the app metadata settings. The two bar colours are copied once into a
 * ThemeSettings when the manager is built, while the dark flag is read again on each call. So a
 * metadata change made after construction reaches isDarkTheme and styleSnackbar, but not
 * getCurrentTheme.
 */
package app.core.theme;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;
import com.sport.sport24.R;

/** The app's theme (dark or light, bar colours) from the metadata.json settings. */
public class ThemeManager {
    private final ApplicationContext context;
    private final ThemeSettings currentTheme = new ThemeSettings();

    public ThemeManager(ApplicationContext context) {
        this.context = context;
        MetadataSetting setting = context.metadata.MetadataSetting;
        currentTheme.ActionBarBgColor = setting.ActionBarBgColor;
        currentTheme.FloatActionButtonBgColor = setting.FloatActionButtonBgColor;
    }

    public boolean isDarkTheme() {
        return context.metadata.MetadataSetting.IsDarkTheme;
    }

    public ThemeSettings getCurrentTheme() {
        return currentTheme;
    }

    /** Gives a snackbar the theme's background and text colours. */
    public void styleSnackbar(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        // On a dark theme both colours come from the resources named _light, otherwise from those
        // named _dark.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, dark ? R.color.main_background_light : R.color.main_background_dark));
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Leaves the text colour alone when the snackbar layout has no snackbar_text view.
        if (text != null)
            text.setTextColor(ContextCompat.getColor(context, dark ? R.color.main_text_light : R.color.main_text_dark));
    }
}
