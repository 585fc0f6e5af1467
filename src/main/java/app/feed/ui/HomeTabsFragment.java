package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Parent of article lists shown as home tabs; a list inside it keeps the tab strip and no back button. */
public class HomeTabsFragment extends Fragment {
}
