// Stand-in for the device's camera app, not Android.
package stubs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's camera app, not Android: install() lets the camera intent
 * (MediaStore.ACTION_IMAGE_CAPTURE) resolve; answer() takes a camera intent the activity started
 * for a result, writes a 1600x1200 JPEG to its EXTRA_OUTPUT and returns RESULT_OK. install() also
 * adds the device's media store as far as Android uses it here: for an app that targets below
 * 30, Android turns the camera intent's file:// output into a media content URI (MediaStore's
 * scan_file call), and the camera writes to the file behind it.
 */
public class Camera {

    private static final String MEDIA_FILE = "/external/file";

    public static void install(Activity activity) {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "stubs.camera";
        info.activityInfo.name = "stubs.camera.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    @SuppressWarnings("deprecation")
    public static boolean answer(Activity activity) throws IOException {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(MediaStore.AUTHORITY.equals(out.getAuthority()) ? out.getPath().substring(MEDIA_FILE.length()) : out.getPath());
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        return true;
    }

    /** The media store's scan_file call: a content URI for the file (answer() writes to the file behind it). */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY)
                    .path(MEDIA_FILE + arg).build());
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
