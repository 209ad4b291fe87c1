package stubs;

import android.app.Activity;

import com.ralnotor.troposphere.ahrqmm.TroposphereActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Stand-in host for the start command, not Android: run by Start. Launches the app as Android does,
 * prints the screen once it settles, then for each argument of system property start.args (joined
 * by the character U+0001) presses Back ("back"), types in a field ("type:TEXT"), clicks a view by its
 * text ("click:TEXT"), swipes ("swipe:left", "swipe:right") or taps the URL as a link in the front
 * page, and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartRun {

    @Test
    public void run() throws Exception {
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
