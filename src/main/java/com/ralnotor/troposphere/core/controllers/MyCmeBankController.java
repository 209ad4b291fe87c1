/*
 * Runs a modal form that records a certificate with an optional photo and uploads it. It downloads
 * HTML templates, renders them with the current form state into the view's web panes, and handles
 * in-page links whose fragment names an action. A picked or captured photo comes back through
 * onActivityResult, and ScaleTask then writes a downscaled JPEG whose path feeds both the form
 * thumbnail and the upload. HttpMultipartPost posts the form state as JSON plus that JPEG, shows
 * progress, and on a 201 response raises a persisted upload count and posts notifications.
 * formState, the two photo paths and the stored request code and intent are shared fields that
 * these steps write and read in turn.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.io.ProgressMultiPartEntity;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.MyCmeBankView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http_android.Header;
import org.apache.http_android.client.config.RequestConfig;
import org.apache.http_android.client.methods.CloseableHttpResponse;
import org.apache.http_android.client.methods.HttpPost;
import org.apache.http_android.entity.ContentType;
import org.apache.http_android.entity.mime.content.InputStreamBody;
import org.apache.http_android.entity.mime.content.StringBody;
import org.apache.http_android.impl.client.CloseableHttpClient;
import org.apache.http_android.impl.client.HttpClients;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Registered with the activity as the result handler for both photo request codes, and as the
 * modal's back handler in handleResources.
 */
@TroposphereController
public class MyCmeBankController
        extends AsynchronousController<MyCmeBankView>
        implements ActivityResultHandler, BackHandler {

    /**
     * SharedPreferences file that holds the persisted upload count, under the PREFERENCE_KEY
     * entry.
     */
    private static final String PREFERENCE_NAME = "bank";

    private static final String PREFERENCE_KEY = "uploaded";
    /**
     * Multipart part names: the scaled JPEG goes under PARAM_NAME_FILE and the JSON body under
     * PARAM_NAME_META.
     */
    private static final String PARAM_NAME_FILE = "file";
    private static final String PARAM_NAME_META = "meta";

    /**
     * init registers both codes with the activity so their results reach onActivityResult, and
     * getInputStream uses the stored code to pick the image source.
     */
    private static final int RC_SELECT_PHOTO = 101;
    private static final int RC_TAKE_PHOTO = 102;

    /**
     * JSON mirror of the form fields. It is replaced whole when a link carries form_state, edited
     * by the Back and Select actions, put into resources as form_state before each render, and
     * copied into the upload body.
     */
    private JSONObject formState;
    /**
     * Request code of the last accepted photo result; clearResults sets it to -1, which matches
     * neither photo code.
     */
    private int resultRequestCode;

    /**
     * Empty temp file created in handleResources that the camera is told to write into.
     */
    private String originalPhotoPath;
    /**
     * Output of scaleImage. It is null while there is no usable photo, and then the form shows no
     * thumbnail and the upload has no file part.
     */
    private String scaledPhotoPath;

    /**
     * Side of the square bounding box, in pixels, that scaleImage fits the photo into at scale
     * factor 1.
     */
    private int maxSize;
    /**
     * Appended to the thumbnail URL as iC and raised after each scaling, so every scaled photo
     * gets a URL that differs from the one before.
     */
    private int imageCounter;
    private String sendWsUrl;

    /**
     * Result of the picker; for RC_SELECT_PHOTO its data URI is the image source.
     */
    private Intent resultIntent;

    /**
     * Set when an activity result arrives, so the next launch notification does not zero
     * uploadedThisSession.
     */
    private boolean blockSessionReset;
    /**
     * Loaded from SharedPreferences in init and written back on each successful upload.
     */
    private int uploadedTotal;
    /**
     * Counts uploads since the last launch notification; onStart sets it to zero.
     */
    private int uploadedThisSession;


    public MyCmeBankController(NavigationManager navManager) {
        super(navManager, "application/x-troposphere-snapcertificate+json");
    }

    /**
     * The view is shown as a modal. ADJUST_RESIZE makes the dialog window shrink when the soft
     * keyboard opens instead of being covered by it.
     */
    @Override
    protected void createView() {
        view = new MyCmeBankView(TroposphereActivity.getActivity(), this);
        manager.getLayoutManager().setModal(view, this, true);
        Dialog dialog = manager.getLayoutManager().getModalDialog();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        imageCounter = 0;
    }

    /**
     * Resolves the upload URL and the size limit from configuration. It then registers the photo
     * result handlers and binds NotificationCenter, which is what delivers the launch messages to
     * onStart.
     */
    @Override
    protected void init()
            throws Exception {
        String baseSendWsUrl = getAddress("send_ws");
        sendWsUrl = Config.getURL(baseSendWsUrl);

        maxSize = Config.getInt(getAddress("edit.max_size"));

        formState = new JSONObject();

        TroposphereActivity activity = TroposphereActivity.getActivity();
        activity.addActivityResultHandler(RC_TAKE_PHOTO, this);
        activity.addActivityResultHandler(RC_SELECT_PHOTO, this);

        NotificationCenter.bind(this);

        // The count survives restarts; the session count starts at zero.
        uploadedTotal = getUploadedCertificateCount();
    }

    /**
     * Returns true only when checkLink accepts the response, and only then does it start loading
     * the form.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result = false;

        if (checkLink(response)) {
            result = true;

            handleResources();
        }

        return result;
    }

    /**
     * Prepares a fresh camera target file, then queues the template downloads. The navbar template
     * is queued only when configured; form, provider and credit_type are always queued.
     * resourcesDownloaded renders the form once the downloads end.
     */
    public void handleResources() {
        try {
            // A new form starts without a thumbnail.
            scaledPhotoPath = null;
            originalPhotoPath = createImageFile(".jpg");
        } catch (IOException ex) {
            Logger.error("image", ex, PREFERENCE_NAME);
            // If the camera file cannot be created, the jump fails with an unchecked exception.
            throw new IllegalStateException("Unable to create image file.");
        }

        TroposphereActivity.getActivity().setModalBackHandler(this);

        String navbarUrl = (String) resources.search("navbar.template_url");
        if (navbarUrl != null) {
            navbarUrl = Utils.realUrl(navbarUrl, baseLocation);
            addAsynchronousRequest(navbarUrl, "navbar");
        }

        String formTemplateUrl = (String) resources.search("form.template_url");
        formTemplateUrl = Utils.realUrl(formTemplateUrl, baseLocation);
        addAsynchronousRequest(formTemplateUrl, "form");

        String providerTemplateUrl = (String) resources.search("recent_providers.template_url");
        providerTemplateUrl = Utils.realUrl(providerTemplateUrl, baseLocation);
        addAsynchronousRequest(providerTemplateUrl, "provider");

        String creditTypeTemplateUrl = (String) resources.search("credit_type.template_url");
        creditTypeTemplateUrl = Utils.realUrl(creditTypeTemplateUrl, baseLocation);
        addAsynchronousRequest(creditTypeTemplateUrl, "credit_type");

        downloadAdditionalResources();
    }

    /**
     * Only the form pane is rendered here; processUrl renders the provider and credit type panes
     * when the user opens them.
     */
    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderFormView();
    }

    private void renderFormView() {
        AsyncState asyncState = getAsyncState("form");
        final String template = (String) asyncState.value;

        if (scaledPhotoPath == null) {
            formState.remove("snap_certificate_thumb_path");
        } else {
            formState.put("snap_certificate_thumb_path", "file://" + scaledPhotoPath + "?iC=" + imageCounter);
        }
        resources.put("form_state", formState);
        final String render = renderTemplate(template, resources);
        view.getFormHtml().loadDataWithBaseUrl(asyncState.response.getURL(), render);
    }

    /**
     * The navbar pane is rendered only if its template was downloaded; otherwise asyncState is
     * null and just the provider list is rendered.
     */
    private void renderProviderView() {
        AsyncState asyncState = getAsyncState("navbar");
        final String backTitle = Config.opt(getAddress("lang.label.back"), "");
        final String title = Config.opt(getAddress("lang.label.provider"), "");
        if (asyncState != null) {
            final String template = (String) asyncState.value;

            // The left button links to fragment Back, which processUrl handles by returning to the
            // form.
            JSONObject state = new JSONObject(
                    "left_button",
                    new JSONObject(
                            "url", "tropo://module/#Back",
                            "label", backTitle
                    ),
                    "title",
                    title
            );

            final String render = renderTemplate(template, state);
            view.getProviderNavbar().loadDataWithBaseUrl(asyncState.response.getURL(), render);
        }

        // The provider template sees the current form state through resources.
        resources.put("form_state", formState);
        asyncState = getAsyncState("provider");
        final String template = (String) asyncState.value;
        final String render = renderTemplate(template, resources);
        view.getProviderHtml().loadDataWithBaseUrl(asyncState.response.getURL(), render);
    }

    private void renderCreditTypeView() {
        AsyncState asyncState = getAsyncState("credit_type");
        final String template = (String) asyncState.value;
        resources.put("form_state", formState);
        view.getCreditTypeHtml().loadDataWithBaseUrl(
                asyncState.response.getURL(),
                renderTemplate(template, resources));
    }

    /*********************************************************************************************
     * UI
     *********************************************************************************************/

    @Override
    public void processUrl(String url) {

        // The URL fragment, without its parameters, names the action; a link with no fragment goes
        // to the superclass's handling.
        String actionName = Utils.getFragmentWithoutParams(url);
        if (TextUtils.isEmpty(actionName)) {
            super.processUrl(url);
        } else {
            HashMap<String, String> params = Utils.parseParameters(url);

            // The type and name parameters are decoded before use by several actions below.
            String creditType = Utils.decode(params.get("type"));
            String name = Utils.decode(params.get("name"));
            String stateString = params.get("form_state");

            // A form_state sent by the page replaces formState entirely before the action runs, so
            // values typed in the page are kept across pane switches.
            if (!TextUtils.isEmpty(stateString)) {
                stateString = Utils.decode(stateString);
                formState = new JSONObject(stateString);
            }

            // Fragments that match no case are ignored.
            switch (actionName) {
                case "Provider":
                    renderProviderView();
                    view.showProviderView();
                    break;
                case "Back":
                    // Back carries optional type and name values into the state, then re-renders
                    // the form and pops the pane.
                    if (!TextUtils.isEmpty(creditType)) {
                        formState.put("credit_type", creditType);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        formState.put("provider_name", name);
                    }
                    renderFormView();
                    view.goBack();
                    break;
                case "CreditType":
                    renderCreditTypeView();
                    view.showCreditTypeView();
                    break;
                case "SelectCreditType":
                    // A selection without a type changes nothing. The id stored here is parsed as
                    // an int when the certificate is sent.
                    if (!TextUtils.isEmpty(creditType)) {

                        formState.put("credit_type", creditType);
                        formState.put("credit_type_id", Utils.decode(params.get("id")));
                        renderFormView();
                        view.goBack();
                    }
                    break;
                case "SelectProvider":
                    if (!TextUtils.isEmpty(name)) {
                        setProvider(name);
                    }
                    break;
                // Closes the modal and tells listeners the form was abandoned.
                case "Cancel":
                    manager.getLayoutManager().removeModal();
                    NotificationCenter.postNotification("bank.form_canceled");
                    break;
                // Appends the decoded name to the persisted recent-providers list. The shown code
                // does not skip duplicates or cap the list. It then re-renders the provider pane
                // so the list shows the new entry; formState is not changed.
                case "SaveProvider":
                    String providerName = params.get("name");
                    if (!TextUtils.isEmpty(providerName)) {
                        providerName = Utils.decode(providerName);
                        Environment env = Environment.getInstance();
                        JSONArray mostRecentProviders =
                                env.search("persist.mycme_bank_providers", new JSONArray());
                        mostRecentProviders.add(providerName);
                        JSONObject bankProviders =
                                new JSONObject("mycme_bank_providers", mostRecentProviders);
                        env.persist(bankProviders.toString());

                        this.renderProviderView();
                    }
                    break;
                case "AddPhoto":
                    showPhotoOptionDialog();
                    break;
                // Each request starts a new upload task.
                case "SendCertificate":
                    new HttpMultipartPost().execute();
                    break;
            }
        }
    }

    /**
     * Returns the form's completion date in epoch milliseconds at midnight of that day. With
     * forServer the midnight is in GMT, otherwise in the device zone. An empty date or one not in
     * yyyy-MM-dd form yields the current time.
     */
    private long getCompletionDate(boolean forServer) {
        String completionDate = formState.optString("completion_date");
        if (!TextUtils.isEmpty(completionDate)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (forServer) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            try {
                return format.parse(completionDate).getTime();
            } catch (ParseException e) {
            }
        }

        return System.currentTimeMillis();
    }

    /**
     * Checks which of the two intents some app can handle. With both it asks the user through a
     * two-button dialog, with one it dispatches that one directly, and with neither it does
     * nothing.
     */
    private void showPhotoOptionDialog() {
        TroposphereActivity activity = TroposphereActivity.getActivity();

        boolean hasSelectOption = false;
        boolean hasTakeOption = false;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            hasSelectOption = true;
        }

        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            hasTakeOption = true;
        }

        if (hasTakeOption && hasSelectOption) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(TroposphereActivity.getActivity());

            builder.setPositiveButton(
                    Config.getString(getAddress("lang.label.take_photo")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dispatchTakePictureIntent();
                        }
                    }).setNeutralButton(
                    Config.getString(getAddress("lang.label.choose_from_library")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dispatchSelectPictureIntent();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (hasTakeOption) {
            dispatchTakePictureIntent();
        } else if (hasSelectOption) {
            dispatchSelectPictureIntent();
        }
    }

    private void dispatchSelectPictureIntent() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        if (photoPickerIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(photoPickerIntent, RC_SELECT_PHOTO);
        }
    }

    /**
     * The camera writes the full image into originalPhotoPath through EXTRA_OUTPUT, so
     * getInputStream reads that file rather than the result intent. Nothing is launched while
     * originalPhotoPath is null.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        TroposphereActivity activity = TroposphereActivity.getActivity();
        if ((takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
                && (originalPhotoPath != null)) {

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(originalPhotoPath)));

            activity.startActivityForResult(takePictureIntent, RC_TAKE_PHOTO);
        }
    }

    /**
     * Creates an empty file named JPEG_<timestamp>_ plus a unique part from createTempFile plus
     * the given extension, and returns its absolute path. When the public Pictures directory does
     * not exist, it uses Utils.getOldDatabaseDir, creating that directory if needed.
     */
    private String createImageFile(String extension) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            storageDir = new File(Utils.getOldDatabaseDir());
            if (!storageDir.exists() && !storageDir.mkdirs()) {
                throw new IOException("Unable to create image file.");
            }
        }

        File image = File.createTempFile(
                imageFileName,
                extension,
                storageDir
        );

        return image.getAbsolutePath();
    }

    /*********************************************************************************************
     * Images processing
     *********************************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set even for cancelled results, since the return from the photo app still triggers a
        // launch notification.
        blockSessionReset = true;

        // A cancelled pick keeps the current photo and thumbnail.
        if (resultCode == Activity.RESULT_OK) {
            resultIntent = data;
            resultRequestCode = requestCode;

            new ScaleTask().execute();
        }
    }

    /**
     * Persists a non-empty name the same way SaveProvider does. setProvider then runs whether or
     * not the name was saved.
     */
    public void addProvider(String providerName) {
        if (!TextUtils.isEmpty(providerName)) {
            Environment env = Environment.getInstance();
            JSONArray mostRecentProviders =
                    env.search("persist.mycme_bank_providers", new JSONArray());
            mostRecentProviders.add(providerName);
            JSONObject bankProviders =
                    new JSONObject("mycme_bank_providers", mostRecentProviders);
            env.persist(bankProviders.toString());
        }

        setProvider(providerName);
    }

    /**
     * Stores the provider, re-renders the form and returns from the provider pane.
     */
    public void setProvider(String providerName) {
        formState.put("provider_name", providerName);
        renderFormView();
        view.goBack();
    }

    /**
     * With no view it defers to the navigation manager. With an inner pane open it steps back one
     * pane; otherwise it cancels the whole form.
     */
    @Override
    public void backPressed() {
        if (view == null) {
            manager.backPressed();
        } else if (view.canGoBack()) {
            view.goBack();
        } else {
            NotificationCenter.postNotification("bank.form_canceled");

            manager.getLayoutManager().removeModal();
        }
    }

    /**
     * Fits the photo into a square box of maxSize*scaleFactor in two decodes. The first reads only
     * the dimensions, and the second subsamples by the truncated scale. Example: maxSize 1000,
     * factor 1, photo 4000x3000 gives scale 4, sample size 4, and a final 1000x750. The decoder
     * rounds sample sizes down to a power of two, so a scale of 3 decodes at half size and
     * createScaledBitmap finishes the job. OutOfMemoryError is not an Exception, so it passes out
     * to ScaleTask.
     */
    private void scaleImage(float scaleFactor) {
        float width = maxSize * scaleFactor;
        float height = maxSize * scaleFactor;

        try {
            if (scaledPhotoPath != null) {
                // Repeated picks therefore leave at most one scaled file behind.
                new File(scaledPhotoPath).delete();
            }

            scaledPhotoPath = createImageFile("_scaled.jpg");

            // The first decode consumes the stream, so a second stream is opened for the pixel
            // decode.
            InputStream bitmapIn = getInputStream();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bitmapIn, null, bmOptions);
            bitmapIn.close();

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "CurrentSize: %dx%d", photoW, photoH);
            }

            float scaleW = photoW / width;
            float scaleH = photoH / height;

            // The larger ratio sets the scale, so both sides end up within the box. Example:
            // 800x2000 in a 1000 box gives scale 2 and 400x1000.
            float scale = Math.max(scaleW, scaleH);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = (int) scale;
            bmOptions.inPurgeable = true;

            bitmapIn = getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(bitmapIn, null, bmOptions);

            // Only the width is compared; a photo no wider than the box keeps the subsampled
            // bitmap as decoded. A scale below 1 means sample size 0, which the decoder treats as
            // 1.
            if (width < photoW) {
                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "Scaling to: %dx%d", (int) (photoW / scale), (int) (photoH / scale));
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (photoW / scale), (int) (photoH / scale), true);
            }

            FileOutputStream out = new FileOutputStream(scaledPhotoPath);

            // JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            bitmapIn.close();
        } catch (Exception e) {
            Logger.error("Problems", e, PREFERENCE_NAME);
            // Without a written photo the form shows no thumbnail and the upload sends no file.
            if (scaledPhotoPath != null) {
                new File(scaledPhotoPath).delete();
            }
            scaledPhotoPath = null;
        }
    }

    /**
     * Returns null when there is no scaled photo; the upload then leaves out the file part.
     */
    private InputStream getScaledImageInputStream() throws FileNotFoundException {
        return scaledPhotoPath == null ? null : new FileInputStream(scaledPhotoPath);
    }

    /**
     * Returns the content-resolver stream for a picked image, or the camera's file for a captured
     * one. For any other stored code it returns null.
     */
    private InputStream getInputStream() throws FileNotFoundException {
        InputStream stream = null;

        if (resultRequestCode == RC_SELECT_PHOTO) {
            ContentResolver resolver = TroposphereActivity.getActivity().getContentResolver();
            Uri selectedImage = resultIntent.getData();
            stream = resolver.openInputStream(selectedImage);
        } else if (resultRequestCode == RC_TAKE_PHOTO) {
            stream = new FileInputStream(originalPhotoPath);
        }

        return stream;
    }

    /**
     * Deletes this form's photo files, empties the form state and drops the view. With the view
     * gone, a ScaleTask still running skips its render.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();

        clearResults();

        formState.clear();
        view = null;
        view = null;
    }

    private void clearResults() {
        if (originalPhotoPath != null) {
            // Deletion runs off the calling thread, on the paths of this form. The fields are
            // nulled at once, so a form opened before the thread runs keeps its own files.
            final String original = originalPhotoPath;
            final String scaled = scaledPhotoPath;
            new Thread() {
                @Override
                public void run() {
                    new File(original).delete();
                    if (scaled != null) {
                        new File(scaled).delete();
                    }
                }
            }.start();

            scaledPhotoPath = null;
            originalPhotoPath = null;
        }

        // Resetting these makes sure a later scale cannot reuse an old result.
        resultRequestCode = -1;
        resultIntent = null;
    }

    private int getUploadedCertificateCount() {
        SharedPreferences sharedPreferences =
                TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(PREFERENCE_KEY, 0);
    }

    /**
     * Runs on the upload thread; apply() writes the new total to preferences in the background.
     */
    private void increaseUploadedCount() {
        uploadedThisSession += 1;
        uploadedTotal += 1;

        SharedPreferences sharedPreferences =
                TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(PREFERENCE_KEY, uploadedTotal).apply();
    }

    /**
     * Called on app launch and on return from the background.
     */
    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onStart() {
        // The reset is skipped once, on the return from the photo app.
        if (!blockSessionReset) {
            uploadedThisSession = 0;
        }
        blockSessionReset = false;
    }

    /*********************************************************************************************
     * AsyncTask for scaling image
     *********************************************************************************************/

    private class ScaleTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * Tries scale factors 1, 0.75 and 0.5 in that order, moving to the next only when the
         * previous one ran out of memory. Example: maxSize 1000 that fails at 1000 is retried at
         * 750, then at 500.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            float[] scaleFactors = new float[]{1.0f, 0.75f, 0.5f};

            boolean showOOME = true;
            for (float factor : scaleFactors) {
                try {
                    scaleImage(factor);
                    showOOME = false;
                    break;
                } catch (OutOfMemoryError error) {
                    // Retry with the next, smaller scale factor
                }
            }

            // Raised even when scaling failed, before the form is re-rendered.
            imageCounter += 1;

            // True only when all three sizes ran out of memory. Any other failure inside
            // scaleImage is logged there and leaves the form without a photo.
            return showOOME;

        }

        /**
         * Runs on the UI thread. It shows an alert when every size ran out of memory, and
         * otherwise re-renders the form with the new thumbnail or with none.
         */
        @Override
        protected void onPostExecute(Boolean outOfMemory) {
            if (outOfMemory) { // Unable to allocate memory
                new AlertDialog.Builder(TroposphereActivity.getActivity())
                        .setTitle("Out of memory")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else if (view != null) {
                // On the UI thread; view is null when the form was closed while the photo scaled.
                renderFormView();
            }
        }
    }

    /*********************************************************************************************
     * AsyncTask for uploading certificate
     *********************************************************************************************/

    private class HttpMultipartPost
            extends AsyncTask<Void, Integer, String> {

        /**
         * Denominator for the progress bar: the length of the JSON body plus the image stream's
         * available() count. Example: 200 plus 50,000 is 50,200, so 25,100 transferred shows 50.
         */
        long totalSize;

        private ProgressBar bar;
        private Dialog dialog;
        /**
         * Kept in a field so onCancelled can abort the request.
         */
        private HttpPost httpPost;

        /**
         * Shows a dialog the user cannot dismiss, with a 0 to 100 progress bar, before the
         * background work starts.
         */
        @Override
        protected void onPreExecute() {
            Context context = TroposphereActivity.getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.mycme_bank_progress_dialog, null);
            bar = (ProgressBar) dialogView.findViewById(R.id.progress);
            bar.setMax(100);
            bar.setProgress(0);

            TextView textView = (TextView) dialogView.findViewById(R.id.progress_label);
            textView.setText(Config.getString(getAddress("lang.label.progress_info")));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView).setCancelable(false);

            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            httpPost.abort();
            dialog.dismiss();
        }

        /**
         * Returns null when the server answered 201, and otherwise a message to show.
         */
        @Override
        protected String doInBackground(final Void... params) {
            CloseableHttpClient httpClient = HttpClients.createDefault();

            httpPost = new HttpPost(sendWsUrl);

            // 60 seconds each for getting a pooled connection, connecting and waiting on the
            // socket.
            long timeout = 60 * 1000;
            RequestConfig config = RequestConfig.custom()
                    .setConnectionRequestTimeout((int) timeout)
                    .setConnectTimeout((int) timeout)
                    .setSocketTimeout((int) timeout)
                    .build();

            httpPost.setConfig(config);

            // 599 remains when an exception happens while the network is up; 450 replaces it when
            // there is no connection. Both pick a configured error text below.
            int statusCode = 599;
            String message = null;
            InputStream stream = null;
            try {
                final ProgressMultiPartEntity multipartContent = new ProgressMultiPartEntity(
                        new ProgressMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        }
                );

                // The body is a copy of the form state without the local thumbnail path. A missing
                // or non-numeric credit_type_id makes parseInt throw, which ends in the catch
                // below without sending the request.
                JSONObject bodyJSON = new JSONObject(formState);
                bodyJSON.put("subscriber_id", Utils.getUserId(false));
                bodyJSON.remove("snap_certificate_thumb_path");
                int credit_id = Integer.parseInt(formState.getString("credit_type_id"));
                bodyJSON.put("credit_type_id", credit_id);

                // Sends the date in epoch seconds at noon GMT of the chosen day. Example: a GMT
                // midnight of 86,400 s becomes 129,600. Without a date it is the current time plus
                // 12 hours.
                long offset12h = 12 * 3600;
                long date = (getCompletionDate(true) / 1000) + offset12h;
                bodyJSON.put("completion_date", date);
                String meta = bodyJSON.toString();
                totalSize = meta.length();

                stream = getScaledImageInputStream();
                // The image part, when present, is added before the JSON part.
                if (stream != null) {
                    multipartContent.addPart(PARAM_NAME_FILE, new InputStreamBody(
                            stream,
                            ContentType.create("image/jpeg"),
                            PARAM_NAME_FILE
                    ));

                    totalSize += stream.available();
                }

                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "Size: %d, body: %s", totalSize, meta);
                }

                multipartContent.addPart(PARAM_NAME_META, new StringBody(
                        meta, ContentType.APPLICATION_JSON));

                httpPost.setEntity(multipartContent);

                CloseableHttpResponse response = httpClient.execute(httpPost);
                statusCode = response.getStatusLine().getStatusCode();

                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "StatusCode: %d", statusCode);
                }

                // Only 201 Created counts as success; the bar is then set to full and the counters
                // raised.
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    publishProgress(100);

                    increaseUploadedCount();
                    // The first-upload notification fires only when the persisted total has just
                    // reached exactly 1.
                    if (uploadedTotal == 1) {
                        NotificationCenter.postNotification("bank.first_certificate_uploaded");
                    }

                    NotificationCenter.postNotification("bank.certificate_uploaded", "certificates_uploaded_over_time",
                            uploadedTotal, "certificates_uploaded_this_session", uploadedThisSession);
                    return null;
                } else {
                    // The error body is read as text, but it is kept only when the Content-Type
                    // header is exactly text/plain. A value with a charset parameter does not
                    // match, and the configured message is used instead.
                    try {
                        byte[] data = Utils.readDataFromStream(response.getEntity().getContent());
                        message = new String(data);

                        if (Utils.isLoggingEnabled()) {
                            Logger.logf(TAG, "Error: %s", message);
                        }

                    } catch (Exception e) {
                        Logger.error("", e, PREFERENCE_NAME);
                    }

                    Header header = response.getFirstHeader("Content-Type");
                    if (header == null || !header.getValue().equals("text/plain")) {
                        message = null;
                    }
                }
            } catch (Exception e) {
                if (!Utils.isInternetAvailable()) {
                    statusCode = 450;
                }
            } finally {
                // Closing the client also closes its response.
                try {
                    // Closing the client also closes the image stream feeding the file part.
                    httpClient.close();
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                }
            }

            // Falls back to the configured text for the status. Example: 450 looks up
            // lang.error.http.450, and when that is absent lang.error.http.other is used.
            if (message == null) {
                message = (String) Config.opt("lang.error.http." + statusCode);
                if (message == null) {
                    message = Config.getString("lang.error.http.other");
                }
            }

            return message;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            bar.setProgress(progress[0]);
        }

        /**
         * On success it shows a HUD message, closes the modal and asks for account data to reload.
         * On failure it shows the message as HTML, with a retry that starts a fresh task using
         * formState as it is at that moment.
         */
        @Override
        protected void onPostExecute(String message) {
            dialog.dismiss();
            Context context = TroposphereActivity.getActivity();
            if (message == null) {
                manager.getLayoutManager().showHudMessage(
                        null,
                        Config.getString(getAddress("lang.label.send_success")));
                manager.getLayoutManager().removeModal();
                NotificationCenter.postNotification("haymarket.reload_account_data");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(Html.fromHtml(message))
                        .setPositiveButton(
                                Config.getString(getAddress("lang.label.try_again")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new HttpMultipartPost().execute();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                Config.getString(getAddress("lang.label.cancel")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setCancelable(false).create().show();
            }
        }
    }
}
