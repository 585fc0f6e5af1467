package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Parent of article lists shown as search results; a list inside it hides the app bar search field. */
public class SearchResultsFragment extends Fragment {
}
