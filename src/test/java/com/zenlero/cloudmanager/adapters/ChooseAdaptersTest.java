package com.zenlero.cloudmanager.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zenlero.cloudmanager.R;
import com.zenlero.cloudmanager.views.SwipeRevealLayout;
import com.zenlero.cloudmanager.views.TimeRangeCircledMenu;
import com.zenlero.cloudmanager.views.ViewBinderHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The choose lists show their items and report a tap; swipe rows and the time dial keep their state. */
@RunWith(RobolectricTestRunner.class)
public class ChooseAdaptersTest {
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
    private final Object[] tapped = new Object[1];

    private static <T extends View> T laidOut(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2000);
        return v;
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        rv.setAdapter(adapter);
        return laidOut(rv);
    }

    private static String title(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsShowItemsAndReportTaps() {
        ChooseChannelAdapter channelAdapter = new ChooseChannelAdapter(ctx, Arrays.asList(new Pair<>(3, "Hall"), new Pair<>(5, "Gate")));
        channelAdapter.setOnChooseChannelClickedListener(index -> tapped[0] = index);
        RecyclerView channels = show(channelAdapter);
        assertEquals("Gate", title(channels, 1));
        channels.getChildAt(1).performClick();
        assertEquals(5, tapped[0]);

        ChooseQualityAdapter qualityAdapter = new ChooseQualityAdapter(ctx, Arrays.asList(
                new ChooseQualityAdapter.QualityItem(ChooseQualityAdapter.QualityType.HD, "HD"),
                new ChooseQualityAdapter.QualityItem(ChooseQualityAdapter.QualityType.SUB, "SD")));
        qualityAdapter.setOnChooseQualityClickedListener(quality -> tapped[0] = quality);
        show(qualityAdapter).getChildAt(1).performClick();
        assertEquals(ChooseQualityAdapter.QualityType.SUB, tapped[0]);

        ChooseSimpleTextAdapter textAdapter = new ChooseSimpleTextAdapter(ctx, Arrays.asList("Poland", "Spain"));
        textAdapter.setOnChooseStringItemListener(text -> tapped[0] = text);
        show(textAdapter).getChildAt(0).performClick();
        assertEquals("Poland", tapped[0]);

        RecyclerView types = show(new ChooseDeviceTypeAdapter(ctx,
                Arrays.asList(new ChooseDeviceTypeItem(R.string.wizards_wirelessconnect_smart_hub, R.drawable.smarthub)),
                textID -> tapped[0] = textID));
        assertEquals(ctx.getString(R.string.wizards_wirelessconnect_smart_hub), title(types, 0));
        types.getChildAt(0).performClick();
        assertEquals(R.string.wizards_wirelessconnect_smart_hub, tapped[0]);

        ChooseAlarmEventsItem item = new ChooseAlarmEventsItem("Motion", false, true, 7);
        ChooseAlarmEventsAdapter eventsAdapter = new ChooseAlarmEventsAdapter(ctx, new ArrayList<>(List.of(item)));
        eventsAdapter.setOnMenuClicked(it -> { tapped[0] = it; return Unit.INSTANCE; });
        show(eventsAdapter).getChildAt(0).findViewById(R.id.email_btn).performClick();
        assertTrue(item.getEmail());
        assertEquals(item, tapped[0]);

        ConsumptionYearAdapter yearAdapter = new ConsumptionYearAdapter(ctx);
        yearAdapter.setList(List.of(new ConsumptionYearAdapter.ConsumptionYearItem("May", 12.5)));
        assertEquals("12.50", ((TextView) show(yearAdapter).getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    private SwipeRevealLayout row() {
        SwipeRevealLayout row = new SwipeRevealLayout(ctx);
        row.addView(new View(ctx), new FrameLayout.LayoutParams(100, 50));
        row.addView(new View(ctx), new FrameLayout.LayoutParams(480, 50));
        return laidOut(row);
    }

    @Test
    public void swipeRowsOpenOnlyOne() {
        ViewBinderHelper helper = new ViewBinderHelper();
        helper.setOpenOnlyOne(true);
        SwipeRevealLayout a = row(), b = row();
        helper.bind(a, "a");
        helper.bind(b, "b");
        a.open(false);
        b.open(false);
        assertFalse(a.isOpened());
        assertTrue(b.isOpened());
        // A recycled row bound to "b" shows b's open state.
        helper.bind(a, "b");
        assertTrue(a.isOpened());
    }

    @Test
    public void timeDialReportsMinutesOfDay() {
        TimeRangeCircledMenu dial = new TimeRangeCircledMenu(ctx);
        dial.setRange(1080, 120);
        assertEquals(new Pair<>(0, 120), dial.getCurrentTime());
        assertFalse(dial.isCrossesZero());
        dial.setRange(1020, 120);
        assertEquals(new Pair<>(1380, 60), dial.getCurrentTime());
        assertTrue(dial.isCrossesZero());
    }
}
