// Stand-in for the native library libZenleroVideoPlayer behind com.zenlero.player.ZenleroPlayer, as a Robolectric shadow:
// keeps the play and pause state and reports it; joins downloaded slices into one file.
package camsim;

import com.zenlero.player.ZenleroPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@Implements(ZenleroPlayer.class)
public class ShadowZenleroPlayer {
    @RealObject private ZenleroPlayer player;
    private boolean playing, paused;

    @Implementation
    protected static void __staticInitializer__() {}

    private void report(int code) {
        ReflectionHelpers.callInstanceMethod(player, "onStateChanged", ClassParameter.from(int.class, code));
    }

    @Implementation
    protected void startPlay(String uri) {
        playing = uri != null && !uri.isEmpty();
        paused = false;
        report(playing ? 100 : 201);
    }

    @Implementation
    protected void stopPlay() {
        if (playing) report(101);
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() { return playing && !paused; }

    @Implementation
    protected void pause(boolean on) {
        if (!playing) return;
        paused = on;
        report(on ? 102 : 100);
    }

    @Implementation
    protected boolean switchSound(boolean enabled) {
        return playing && enabled;
    }

    @Implementation
    protected void skipFrames(boolean skip) {}

    /** Writes the slices one after another into out. */
    @Implementation
    protected static boolean joinSlices(ArrayList<String> slices, String out) {
        try (FileOutputStream o = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (String s : slices)
                try (FileInputStream in = new FileInputStream(s)) {
                    for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
