// Stand-in host's device storage for the start command, not Android.
package stubs;

import com.ralnotor.troposphere.ahrqmm.ahrqmmApp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host's device storage, not Android: the start command's app keeps its data (cache,
 * preferences, local storage) in target/start-data between runs, as a device keeps an app's data,
 * and the time of the first run as the app's install time.
 */
public class HostApp extends ahrqmmApp {
    private static final Path KEPT = Paths.get("target/start-data");

    @Override
    public void onCreate() {
        copy(KEPT, getDataDir().toPath());
        // A device records when the app was installed: here the first run on the kept data.
        Path installed = getDataDir().toPath().resolve("first_install_time");
        try {
            if (!Files.exists(installed)) {
                Files.writeString(installed, String.valueOf(System.currentTimeMillis()));
            }
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).firstInstallTime =
                    Long.parseLong(Files.readString(installed));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.onCreate();
    }

    /** Keeps the app's data for the next run. */
    public void save() {
        copy(getDataDir().toPath(), KEPT);
    }

    private static void copy(Path from, Path to) {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
