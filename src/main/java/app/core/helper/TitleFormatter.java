package app.core.helper;

import androidx.core.text.HtmlCompat;

import com.appyet.context.ApplicationContext;

/** Titles as shown in the action bar: HTML entities decoded, surrounding space trimmed. */
public final class TitleFormatter {
    private TitleFormatter() {
    }

    public static String format(ApplicationContext context, String title) {
        if (title == null)
            return "";
        return HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
