package com.zenlero.cloudmanager.easywififragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.zenlero.cloudmanager.R;
import com.zenlero.cloudmanager.restorepasswordfragments.RestorePasswordSuccessFragment;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Instruction and result pages show their text; the wizard timer runs out or is skipped. */
@RunWith(RobolectricTestRunner.class)
public class WizardPagesTest {
    private FragmentActivity host(Fragment f) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    @Test
    public void pagesShowTextAndDoneCloses() {
        EasyWifiHelloStep1 hello = new EasyWifiHelloStep1();
        host(hello);
        assertEquals(hello.getString(R.string.wizards_wirelessconnect_hello_text),
                ((TextView) hello.requireView().findViewById(R.id.text)).getText().toString());
        assertTrue(hello.onNext());

        FragmentActivity a = host(new RestorePasswordSuccessFragment());
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(a.isFinishing());

        com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionSuccessFragment done =
                new com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionSuccessFragment();
        FragmentActivity b = host(done);
        assertTrue(done.backDisabled());
        assertFalse(done.onNext());
        assertTrue(b.isFinishing());
    }

    @Test
    public void timerRunsOutOrIsSkipped() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuTimer timer = new MenuTimer(a);
        a.setContentView(timer);
        int[] finished = {0};
        timer.setOnTimerListener(t -> finished[0]++);
        timer.start(2, false);
        assertEquals("0:02", timer.getText().toString());
        timer.performClick();
        assertEquals(0, finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, finished[0]);

        timer.start(60, true);
        timer.performClick();
        assertEquals(2, finished[0]);
    }
}
