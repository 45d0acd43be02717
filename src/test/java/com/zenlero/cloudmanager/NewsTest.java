package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudState;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The brand config's news feed, served by the cloud stand-in, gives the drawer's unread badge and the news list. */
public class NewsTest extends JobTestBase {
    @Before
    public void twoArticles() throws Exception {
        news(state, "New firmware for recorders", 2);
        news(state, "Cloud maintenance tonight", 1);
        signIn("user@example.com", "secret1");
    }

    private static void news(CloudState state, String title, int hoursAgo) {
        CloudState.News n = new CloudState.News();
        n.title = title;
        n.content = title + ": details at http://127.0.0.1:18080/support";
        n.time = System.currentTimeMillis() - hoursAgo * 3600_000L;
        state.news.add(n);
    }

    @Test
    public void unreadBadgeThenTheListOpensAnArticle() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = a.findViewById(R.id.navigation_list);
        String news = a.getString(R.string.common_menu_news);
        TextView[] badge = new TextView[1];
        waitFor(() -> row(drawer, news) != null && "2".equals((badge[0] = row(drawer, news).findViewById(R.id.error_text)).getText().toString()));
        assertEquals(View.VISIBLE, badge[0].getVisibility());

        a.openDrawer();
        // the sign-in started with the screen rebuilds the drawer's rows when it ends: tap after it
        waitFor(() -> state.sessions.size() > 0);
        for (int i = 0; i < 10; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        tapTitled(drawer, news);
        waitFor(() -> a.findViewById(R.id.news_list) != null && ((ListView) a.findViewById(R.id.news_list)).getCount() == 2);
        ListView list = a.findViewById(R.id.news_list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Cloud maintenance tonight", ((TextView) first.findViewById(R.id.titleNews)).getText().toString());
        first.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        NewsActivity article = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertTrue(((TextView) article.findViewById(R.id.content_news)).getText().toString().startsWith("Cloud maintenance tonight: details"));
    }
}
