// Stand-in host for the start command (stubs/start), not Android.
package stubs;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stand-in host for the start command (stubs/start), not Android: starts the stand-in server (its
 * registered users kept in target/stub-users.json between runs), then runs StartRun, which
 * launches the app under Robolectric and taps each argument (a URL or "back"). A first argument
 * --screen=QUALIFIERS gives the screen as Robolectric's qualifiers (e.g. xlarge-land, a large
 * landscape tablet).
 */
public class Start {

    public static void main(String[] args) {
        if (args.length > 0 && args[0].startsWith("--screen=")) {
            System.setProperty("start.qualifiers", args[0].substring("--screen=".length()));
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        System.setProperty("start.args", String.join("\u0001", args));
        StubServer.start(Paths.get("target/stub-users.json"));
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
