package com.sytazo.staerzsx_app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part (Android's, here Robolectric's) for a run of the app against the stand-in
 * adapter: writes settings.xml with ip 127.0.0.1 and port -Dport (default 21105), creates
 * MainActivity, runs the main looper in real time for -Dseconds (default 30) and prints link state,
 * track state and adapter version when they change, then stops the activity, which saves the
 * settings. Android keeps the app's files: here they stay in -Dfiles (default target/appfiles).
 * Not part of the plain test run: mvn test -Dtest=AppStart -Dport=21105 -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String[] STATE = {"unknown", "off/red", "on/green"};

    @Test
    public void run() throws Exception {
        File kept = new File(System.getProperty("files", "target/appfiles"), "settings.xml");
        File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");
        // Without a kept file, empty ip and port elements are supplied, so the two replacements
        // below always find a match.
        String xml = kept.exists() ? new String(Files.readAllBytes(kept.toPath()), UTF_8) : "<settings><ip /><port /></settings>";
        // Only ip and port are overwritten, so the rest of a kept settings.xml carries over
        // between runs; either form, with content or self-closing, is matched.
        xml = xml.replaceFirst("<ip>.*?</ip>|<ip ?/>", "<ip>127.0.0.1</ip>")
                .replaceFirst("<port>.*?</port>|<port ?/>", "<port>" + Integer.getInteger("port", 21105) + "</port>");
        Files.write(settings.toPath(), xml.getBytes(UTF_8));

        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        String shown = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper clock by 10 ms and runs what falls due, so
            // MainActivity's timers fire; the sleep below keeps it near real time for the network.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // STATE is indexed by value + 1, so CommState and TrackOn must be -1, 0 or 1; any
            // other value throws.
            String now = "link " + STATE[main.CommState + 1] + ", track " + STATE[main.TrackOn + 1]
                    + ", adapter version " + main.AdapterVersion;
            if (!now.equals(shown)) System.out.println(shown = now);
            Thread.sleep(10);
        }
        // Stopping first lets the activity save settings.xml, which is then copied out to -Dfiles.
        ctl.pause().stop().destroy();
        kept.getParentFile().mkdirs();
        Files.copy(settings.toPath(), kept.toPath(), REPLACE_EXISTING);
        System.out.println("settings saved to " + kept);
    }
}
