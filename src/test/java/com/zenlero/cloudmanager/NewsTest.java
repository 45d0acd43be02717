package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import com.zenlero.cloudmanager.utils.NewsManager;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 51: the brand config's news feed, served by the cloud stand-in, gives the drawer's unread badge and the news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private CloudState state;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        reset(NewsManager.class, "INSTANCE");
        AppSettings settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        news(state, "New firmware for recorders", 2);
        news(state, "Cloud maintenance tonight", 1);
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
        settings.save();
        server = new CloudServer(state).start(18080, 18081);
    }

    private static void news(CloudState state, String title, int hoursAgo) {
        CloudState.News n = new CloudState.News();
        n.title = title;
        n.content = title + ": details at http://127.0.0.1:18080/support";
        n.time = System.currentTimeMillis() - hoursAgo * 3600_000L;
        state.news.add(n);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The drawer row titled name, laid out. */
    private static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) return list.getChildAt(i);
        return null;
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
        View tap = row(drawer, news).findViewById(R.id.title);
        while (!tap.hasOnClickListeners()) tap = (View) tap.getParent(); // the tap lands on the title's row
        tap.performClick();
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
