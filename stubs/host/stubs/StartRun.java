// Stand-in host for the start command, not Android: launches the app under Robolectric.
package stubs;

import android.app.Activity;

import com.ralnotor.troposphere.ahrqmm.TroposphereActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in host for the start command, not Android: run by Start. Launches the app as Android does,
 * prints the screen once it settles, then for each argument of system property start.args (joined
 * by the character U+0001) presses Back ("back"), types in a field ("type:TEXT"), clicks a view by its
 * text ("click:TEXT"), swipes ("swipe:left", "swipe:right") or taps the URL as a link in the front
 * page, and prints the screen again. The Flurry stand-in's log lines are printed as they come.
 */
@RunWith(StartRun.Runner.class)
@Config(application = HostApp.class)
public class StartRun {

    /** Robolectric's runner with the screen of system property start.qualifiers, set before the app starts. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, new GlobalConfigProvider() {
                @Override
                public Config get() {
                    return new Config.Builder().setQualifiers(System.getProperty("start.qualifiers", "")).build();
                }
            }).build());
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                if (line.indexOf("/FlurryAgent: ") >= 0) {
                    System.out.println(line);
                }
                line.setLength(0);
            }
        }, true, StandardCharsets.ISO_8859_1);
        Activity activity = Robolectric.buildActivity(TroposphereActivity.class).setup().get();
        Camera.install(activity);
        Screen.print(activity);
        String args = System.getProperty("start.args", "");
        for (String arg : args.isEmpty() ? new String[0] : args.split("\u0001")) {
            System.out.println("\n> " + arg);
            if (arg.equals("back")) {
                Screen.back(activity);
            } else if (arg.matches("(?s)(type|click|swipe):.*")) {
                String value = arg.substring(arg.indexOf(':') + 1);
                if (arg.startsWith("type:")) {
                    Screen.type(value);
                } else if (arg.startsWith("click:")) {
                    Screen.click(value);
                } else {
                    Screen.swipe(value.equals("left"));
                }
            } else {
                Screen.tap(arg);
            }
            Screen.print(activity);
            if (Camera.answer(activity)) {
                System.out.println("\n> (the camera answers with a photo)");
                Screen.print(activity);
            }
        }
        ((HostApp) activity.getApplication()).save();
    }
}
