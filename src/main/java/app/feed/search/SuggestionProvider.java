package app.feed.search;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps recent article searches for the search view's suggestions. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.sport.sport24.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
