/*
 * Loads the MyCME exam entry for one course and shows or emails its certificate. handleJump runs
 * handleResources, which queues the nav bar, error and options templates plus the user's exam
 * history. The nav bar is rendered as soon as its own download lands. Once all downloads finish,
 * prepareExam finds the matching history entry. Before Lollipop the options page is then shown;
 * from Lollipop on, CertificateTask fetches the PDF and renders its pages as bitmaps. processUrl
 * handles the EmailCertificate and ViewCertificate fragments itself. A cancel nulls view, and the
 * background and posted callbacks check it before use.
 */
package com.ralnotor.troposphere.core.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Controller for displaying and sending MyCME certificates
 * 
 */
public class MyCmeCertificateController extends AsynchronousController<MyCmeCertificateView> {

    /**
     * Name of the single app file that each download overwrites; it is shared by saveCertificate,
     * showCertificate and prepareCertificateForRender.
     */
    private static final String CERTIFICATE_FILE_NAME = "certificate.pdf";
    /**
     * The exam history entry matched by prepareExam, or null when none matched; its IsExternalExam
     * flag and Certificate.CertificateURL are read later.
     */
    private JSONObject certificate;
    private int courseId;

    public MyCmeCertificateController(NavigationManager manager) {
        super(manager, "application/x-mycme-certificate+json");
    }

    @Override
    protected void createView() {
        view = new MyCmeCertificateView(TroposphereActivity.getActivity(), this);
        // When resources name no nav bar template, the nav bar is hidden.
        if (resources.search("nav_bar.template_url") == null)
            view.getNavbar().setVisibility(View.GONE);
    }

    @Override
    public void destroyResources() {
        super.destroyResources();
        view = null;
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result = false;
        if (checkLink(response)) {
            result = true;
            // handleResources reads baseUrl, baseLocation and resources, so it runs only after
            // checkLink has accepted the response.
            handleResources();
            manager.getLayoutManager().setMainView(view);
        }
        return result;

    }

    public void handleResources() {
        // The course id is the last path segment, so ".../certificate/1234" gives 1234, and a
        // non-numeric segment throws NumberFormatException.
        courseId = Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf('/') + 1));
        String url = (String) Utils.getFromMap("nav_bar.template_url", resources);
        url = Utils.realUrl(url, baseLocation);
        if (url != null) {
            // The nav bar download is queued only when its URL resolves to a non-null value.
            addAsynchronousRequest(url, "navbar");
        }

        url = (String) Utils.getFromMap("certificate_error.template", resources);
        url = Utils.realUrl(url, baseLocation);
        addAsynchronousRequest(url, "certificate_error");

        url = (String) Utils.getFromMap("certificate_options.template", resources);
        url = Utils.realUrl(url, baseLocation);
        addAsynchronousRequest(url, "options");

        url = (String) resources.get("exam_history_data");

        // The user id placeholder is filled before the URL is resolved, so each user gets their
        // own exam history.
        url = url.replace("{{user_id}}", Utils.getUserId());
        url = Utils.realUrl(url, baseLocation);
        addAsynchronousRequest(url, "exam_history");

        // resourceDownloaded then runs for each finished download, and resourcesDownloaded runs
        // once after all of them.
        downloadAdditionalResources();
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        String url = response.getURL();
        // The nav bar is drawn as soon as its template arrives, without waiting for the other
        // downloads.
        if (isFriendlyNameOfUrl("navbar", url)) {
            renderNavigationBar();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // prepareExam must run first because both branches below depend on certificate being set.
        prepareExam();
        // Before Lollipop only the options page is shown, and the PDF is opened externally through
        // ViewCertificate; from Lollipop on, the certificate is fetched and rendered right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            renderCertificateOptions();
        }
        else {
            String cert_url = (String)Utils.getFromMap("Certificate.CertificateURL", this.certificate);
            new MyCmeCertificateController.CertificateTask().execute(cert_url);
        }
    }

    private void prepareExam() {
        JSONObject data = (JSONObject) getAsyncState("exam_history").value;
        JSONArray exam_history = data.getJSONArray("ExamHistory");
        // The first history entry whose id equals courseId wins. External exams match on
        // ExternalExamId and others on ActivityId. If none matches, certificate stays null.
        certificate = null;
        for (JSONObject entry : exam_history.toJSONList()) {
            int examId;
            if (entry.optBoolean("IsExternalExam"))
                examId = entry.optInt("ExternalExamId");
            else examId = entry.optInt("ActivityId");
            if (examId == courseId) {
                certificate = entry;
                break;
            }
        }
    }

    private void renderCertificateOptions() {
        String template = (String) getAsyncState("options").value;
        // The options template takes no data and is rendered with a null context.
        String html = renderTemplate(template, null);
        view.getHtml().loadDataWithBaseUrl(baseLocation,
                html);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Clearing view here makes the posted runnables and CertificateTask skip their UI work.
        resources = null;
        baseLocation = null;
        view = null;
    }

    private void renderNavigationBar() {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> context = (HashMap<String, Object>) Utils.getFromMap("nav_bar.data",
                resources);

        String height = (String) Utils.getFromMap("nav_bar.height", resources);

        final int height_px = Utils.dpxString2px(height);

        // The height change goes to the front of the main queue and checks view, because a cancel
        // may have nulled it by the time it runs.
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {

                if (view != null) {
                    ViewGroup.LayoutParams layoutParams = view.getNavbar().getLayoutParams();

                    layoutParams.height = height_px;

                    view.getNavbar().setLayoutParams(layoutParams);
                }

            }

        });

        JSONObject leftButton = new JSONObject("url", "http://troposphere/history/back", "style",
                "back", "label", Config.getString(getAddress("lang.label.back")));

        context.put("left_button", leftButton);

        // The email button appears only from Lollipop on, the same threshold at which the
        // certificate is rendered in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONObject rightButton = new JSONObject("url", "tropo://module/#EmailCertificate",
                    "label", Config.getString(getAddress("lang.label.send_email")));

            context.put("right_button", rightButton);
        }

        String template = (String) getAsyncState("navbar").value;

        String html = renderTemplate(template, context);

        view.getNavbar().loadDataWithBaseUrl(baseLocation, html);
    }

    /**
     * Sends an email to the user with certificate information
     */
    private void emailCertificate() {

        // The indicator shown here is hidden in the worker's finally block, through the main
        // handler.
        view.showIndicator();

        // These params fill the email endpoint template: SubscriberId plus either ExternalExamId
        // or CourseId.
        HashMap<String, Object> params = new HashMap<>();
        params.put("SubscriberId", Utils.getUserId());

        String url = (String) resources.search("email_certificate.url");

        // The request key follows the exam type, mirroring how prepareExam matched the entry. A
        // course missing from the exam history is asked for by CourseId.
        if (this.certificate != null && this.certificate.optBoolean("IsExternalExam")) {
            params.put("ExternalExamId", this.courseId);
        }
        else {
            params.put("CourseId", this.courseId);
        }


        // The endpoint is itself a template, and rendering it with params produces the request
        // URL.
        final String email_url = renderTemplate(url, params);
        // The request runs on a new thread, so dialogs, notifications and indicator changes happen
        // from there or are posted back to the main handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    CacheResponse response = WebCache.getInstance().get(email_url);

                    int status_code = response.getStatusCode();
                    // Only HTTP 200 reaches emailSuccessful, where MessageCode in the body decides
                    // between success and error.
                    if (status_code == HttpURLConnection.HTTP_OK) {
                        emailSuccessful(response);
                    }
                    else {
                        // Failure due to server-side error
                        showErrorMessage();
                        // A status-specific message such as "lang.error.http.404" is used when
                        // configured, and "lang.error.http.other" otherwise.
                        String message = (String)Config.opt("lang.error.http." + status_code);
                        if (message == null)
                            message = Config.getString( "lang.error.http.other");
                        NotificationCenter.postNotification(
                                "email_certificate.error",
                                "error_message", message);
                    }
                }
                catch (Exception e) {
                    // A thrown exception shows only the error dialog, with no error notification;
                    // the return still runs the finally block.
                    showErrorMessage();
                    return;
                }
                finally {
                    // On the main thread, where a cancel nulls view.
                    TroposphereActivity.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (view != null) {
                                view.hideIndicator();
                            }
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Shows error dialog
     */
	private void showErrorMessage() {
        showDialog("error");
    }

    /**
     * Reads the message code from the response and shows the matching dialog
     */
    private void emailSuccessful(CacheResponse response) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) Utils.jsonString2map(new String(
                response.getData()));

        Integer code = (Integer) Utils.getFromMap("MessageCode", map);

        // Only a MessageCode of 0 counts as success; a missing or non-zero code posts an error
        // carrying MessageText.
        if (code != null && code == 0) {
            NotificationCenter.postNotification("email_certificate.success");
            showDialog("success");
        }
        else {
            NotificationCenter.postNotification("email_certificate.error",
                    "error_message", map.get("MessageText"));
            showDialog("error");
        }
    }

    /**
     * Shows dialog of appropriate type
     * 
     * @param label
     *            - either "error" or "success"
     */
    private void showDialog(final String label) {
        // Without a user license, no dialog is shown. The texts come from
        // "lang.label.email_success" or "lang.label.email_error", with {{email_address}} filled
        // when the license has an address.
        HashMap<String, Object> user_license = Utils.getUserLicense();
        if (user_license != null) {
            final String title = Config.getString(getAddress("lang.label.email_certificate"));
            String msg = Config.getString(getAddress("lang.label.email_" + label));
            String email_address = (String) user_license.get("EmailAddress");
            if (email_address != null) {
                msg = msg.replace("{{email_address}}", email_address);
            }
            final String fmsg = msg;
            // The dialog is built on the main thread because showDialog is called from the email
            // worker thread.
            TroposphereActivity.handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            TroposphereActivity.getActivity()).setMessage(fmsg).setTitle(title)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }

    @Override
    public void processUrl(String url) {
        String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            switch (fragment) {
                case "EmailCertificate":
                    // The submit notification is posted before the request starts.
                    NotificationCenter.postNotification("email_certificate.submit");
                    emailCertificate();
                    return;
                case "ViewCertificate":
                    // The PDF check runs on every API level, including those where CertificateTask
                    // renders the pages itself.
                    if (checkPDFSupport()) {
                        view.showIndicator();
                        String cert_url = (String)Utils.getFromMap("Certificate.CertificateURL", this.certificate);
                        new MyCmeCertificateController.CertificateTask().execute(cert_url);
                    }
                    else {
                        showNoPDFSupport();
                    }
                    return;
                default:
                    break;
            }
        }
        super.processUrl(url);
    }

    private void showNoPDFSupport() {
        final String title = Config.getString(getAddress("lang.label.view_certificate"));
        final String msg = Config.getString(getAddress("lang.text.no_pdf_application"));
        TroposphereActivity.handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        TroposphereActivity.getActivity()).setMessage(msg).setTitle(title)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

    public static boolean checkPDFSupport() {
        PackageManager pm = TroposphereActivity.getActivity().getPackageManager();
        // This asks whether any activity can view application/pdf; MATCH_DEFAULT_ONLY limits it to
        // activities that accept the default category, which is what startActivity resolves
        // against.
        Intent pdf_intent = new Intent(Intent.ACTION_VIEW);
        pdf_intent.setType("application/pdf");
        int flags = PackageManager.MATCH_DEFAULT_ONLY;

        List<ResolveInfo> list = pm.queryIntentActivities(pdf_intent, flags);
        return list.size() > 0;
    }
    
    @SuppressLint("deprecation")
	private static void saveCertificate(byte[] data) throws IOException {
        // Before Lollipop, showCertificate hands the file to another app by file URI, so the file
        // is written world-readable. From Lollipop on, only prepareCertificateForRender reads it,
        // in-process, so it stays private.
        int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? Context.MODE_WORLD_READABLE
                : Context.MODE_PRIVATE;
        // Without MODE_APPEND, openFileOutput replaces any earlier certificate file.
        FileOutputStream fos = TroposphereActivity.getActivity().openFileOutput(CERTIFICATE_FILE_NAME, mode);
        fos.write(data);
        fos.flush();
        fos.close();
    }

    private static void showCertificate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME));
        intent.setDataAndType(uri, "application/pdf");
        TroposphereActivity.getActivity().startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ArrayList<Bitmap> prepareCertificateForRender() throws IOException {
        // The descriptor passes to the PdfRenderer once that opens; only a failed open has to
        // close it here.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME),
                ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdf_renderer;
        try {
            pdf_renderer = new PdfRenderer(fd);
        } catch (IOException e) {
            // A renderer that opens takes fd over and closes it with itself.
            fd.close();
            throw e;
        }
        try {
            int page_count = pdf_renderer.getPageCount();
            ArrayList<Bitmap> result = new ArrayList<>(page_count);
            // Each page becomes a full-size ARGB_8888 bitmap, and all of them are held in memory.
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next opens, also when rendering throws.
            for (int i = 0; i < page_count; i++) {
                try (PdfRenderer.Page page = pdf_renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    result.add(bitmap);
                }
            }
            return result;
        } finally {
            pdf_renderer.close();
        }
    }

    /**
     * Fetches the certificate on a background thread and returns page bitmaps, or null when there
     * is nothing to render; onPostExecute runs on the main thread.
     */
    private class CertificateTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            ArrayList<Bitmap> bitmaps = null;
            String cert_url = params[0];

            // A null or empty URL reports status 599 without making any request.
            if (TextUtils.isEmpty(cert_url)) {
                showInErrorHandler(new CacheResponse(null, null, 599));
            }
            else {
                CacheResponse cert_response = WebCache.getInstance().get(cert_url);
                if (cert_response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // A JSON body at status 200 is treated as a server error instead of a PDF, and
                    // the error template is rendered. view is copied to v so a cancel between the
                    // check and the use cannot null it.
                    if (cert_response.getContentType().equals("application/json")) {

                        MyCmeCertificateView v = view;
                        if (v != null) {
                            AsyncState asyncState = getAsyncState("certificate_error");
                            String template = (String) asyncState.value;
                            String html = renderTemplate(template, null);
                            v.getHtml().loadDataWithBaseUrl(baseLocation, html);
                        }
                    }
                    else {
                        try {
                            saveCertificate(cert_response.getData());
                            // Before Lollipop, the file opens in an external viewer and bitmaps
                            // stays null, so onPostExecute shows the HTML view.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                showCertificate();
                            else bitmaps = prepareCertificateForRender();   
                        }
                        catch (IOException e) {
                            Logger.error("Unable to save certificate", e);
                            // A failure to save or render is reported with status 599 on the
                            // certificate response.
                            cert_response.setErrorStatusCode(599);
                            showInErrorHandler(cert_response);
                        }
                    }
                }
                else showInErrorHandler(cert_response);
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            // After a cancel nothing is touched. Otherwise null bitmaps fall back to the HTML
            // view, and the indicator is hidden in both cases.
            if (view != null) {
                if (bitmaps != null) {
                    view.renderCertificate(bitmaps);
                }
                else view.showHtmlView();
                view.hideIndicator();
            }
        }
    }
}
