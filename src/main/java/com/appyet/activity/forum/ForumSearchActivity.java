/*
 * Shows forum search results. onCreate titles the toolbar with the query. On first creation only,
 * it puts a ForumTopicFragment in Search mode, with the module id and query, into the frame. The
 * fragment reports picks back through onTopicSelected, which builds the topic's URL from the
 * module's forum data and opens it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import app.core.data.forum.TopicListItem;
import app.core.model.forum.DisplayMode;
import app.core.service.forum.ForumService;
import app.forum.browse.ForumTopicFragment;

/** Lists the topics matching ARG_SEARCH_QUERY in module ARG_MODULE_ID (ForumTopicFragment, mode Search). */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        Toolbar toolbar = findViewById(R.id.forum_toolbar);
        setSupportActionBar(toolbar);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        // After a restart the fragment manager restores the fragment, so this guard keeps a second
        // one from replacing it.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing ARG_MODULE_ID extra becomes module 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    /** Opens the topic's web page. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        TopicListItem item = appContext.forumState.selectedItem;
        // selectedItem is used only when it is the topic just picked, matched by topicId.
        // Otherwise the URL gets a null title and no announcement flag.
        boolean announcement = item != null && topicId.equals(item.topicId) && item.isAnnouncement;
        String title = item != null && topicId.equals(item.topicId) ? item.title : null;
        appContext.openUrl(ForumService.getTopicUrl(appContext.forumManager.getForumData(moduleId), topicId, title, forumId, announcement));
    }
}
