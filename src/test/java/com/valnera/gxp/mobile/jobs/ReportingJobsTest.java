package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.controller.ReportingFormActivity;
import com.valnera.gxp.mobile.reporting.controller.ReportingListActivity;
import com.valnera.gxp.mobile.reporting.rdbms.UploadQueueAccessor;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import gxpserver.GxpXplorerStandInServer.Upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photo and video reports, captured, titled, geotagged, queued and uploaded; a waiting one
 * cancelled, a failed one retried.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingJobsTest {

    /**
     * DEVICE_LAT and PHOTO_LAT differ by 0.0082 degrees, well beyond the 1e-4 tolerance of
     * assertPoint, so attaching the wrong position fails the check.
     */
    private static final double DEVICE_LAT = 38.8895;
    private static final double DEVICE_LON = -77.0353;
    private static final double PHOTO_LAT = 38.8977;
    private static final double PHOTO_LON = -77.0365;

    /**
     * Runs before each test, so each test starts with the device at DEVICE_LAT/DEVICE_LON and a
     * camera installed. The video report has no EXIF and relies on that device position.
     */
    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(DEVICE_LAT, DEVICE_LON);
        JobRun.installCamera();
    }

    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.reporting1")
    public void photoAndVideoReportsReachTheServerWithTitleAndLocation() throws Exception {
        // logIn returns the map activity that openReports starts from. The user name given here is
        // later expected as the upload's principal.
        Activity reports = openReports(JobRun.logIn("jdoe", "Field2024!"));

        // The text check below looks for "(38.897", which is a prefix of PHOTO_LAT 38.8977 but not
        // of DEVICE_LAT 38.8895, so it tells the two sources apart.
        byte[] photo = jpegWithGpsExif(PHOTO_LAT, PHOTO_LON);
        Activity form = capture(reports, "Photo", photo);
        // The geotag shown is the photo's EXIF position, not the device's.
        assertTrue(((TextView) form.findViewById(R.id.geotag_textview)).getText().toString().contains("(38.897"));
        // The list that submit returns replaces the old one, and the video capture starts from it.
        reports = submit(form, "Bridge damage", "North span cracked");
        // The upload is only checked once the server has recorded it, with JobRun.WAIT passed as
        // the limit and the label naming what is awaited.
        StandInHost.idleUntil("the photo upload", JobRun.WAIT, () -> StandInHost.server().getUploads().size() == 1);
        Upload photoUpload = StandInHost.server().getUploads().get(0);
        assertEquals("Bridge damage", photoUpload.fields.get("title"));
        assertEquals("North span cracked", photoUpload.fields.get("description"));
        assertEquals("jdoe", photoUpload.principal);
        // The longitude comes first, matching the x-then-y order of the WKT point.
        assertPoint(PHOTO_LON, PHOTO_LAT, photoUpload.fields.get("wktPoint"));
        // Byte equality shows the JPEG reaches the server unchanged, EXIF tags included.
        assertArrayEquals(photo, photoUpload.content);
        // The toast is awaited separately, since the server may record the upload before the app
        // shows its message.
        StandInHost.idleUntil("the success message", JobRun.WAIT,
                () -> "Bridge damage was uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));

        byte[] video = "....ftypmp42 stand-in video".getBytes("UTF-8");
        form = capture(reports, "Video", video);
        // The returned list is not needed, as no further capture follows.
        submit(form, "Flooded road", "Water over the lanes");
        StandInHost.idleUntil("the video upload", JobRun.WAIT, () -> StandInHost.server().getUploads().size() == 2);
        // Index 1 is the second recorded upload, after the photo at index 0.
        Upload videoUpload = StandInHost.server().getUploads().get(1);
        assertEquals("Flooded road", videoUpload.fields.get("title"));
        assertEquals("video", videoUpload.fields.get("uploadType"));
        // The video bytes carry no EXIF, so the device position is expected here.
        assertPoint(DEVICE_LON, DEVICE_LAT, videoUpload.fields.get("wktPoint"));
        assertTrue(videoUpload.fileName.endsWith(".mp4"));
        assertArrayEquals(video, videoUpload.content);
    }

    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.reporting2")
    public void aWaitingUploadIsListedAndCancelledAFailedOneRetried() throws Exception {
        Activity reports = openReports(JobRun.logIn("jdoe", "Field2024!"));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is saved so the test can restore it after simulating offline with
        // null.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // A blank title disables Upload. Offline, the report waits in the queue, listed with its
        // cancel button.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity form = capture(reports, "Photo", jpegWithGpsExif(PHOTO_LAT, PHOTO_LON));
        // A title of spaces checks that whitespace alone counts as blank. submit types a real
        // title before its click, which must re-enable the button.
        JobRun.type(form, R.id.upload_title, "  ");
        assertFalse(form.findViewById(R.id.form_upload_button).isEnabled());
        reports = submit(form, "Gas leak", "Main street");
        assertEquals("Gas leak will be uploaded when the Internet connection is back.", ShadowToast.getTextOfLatestToast());
        ListView list = reports.findViewById(R.id.reporting_listview);
        // Makes the ListView create its row views; without this, getChildAt(0) has no row to
        // return.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Gas leak", ((TextView) row.findViewById(R.id.task_identifier_view)).getText().toString());
        row.findViewById(R.id.button_cancel_upload).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel the upload of Gas leak?", shadowOf(cancel).getMessage().toString());
        // The positive button confirms the cancellation.
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the adapter count to drop to 0 rather than asserting at once.
        StandInHost.idleUntil("the row to go", JobRun.WAIT, () -> list.getAdapter().getCount() == 0);
        // Checks the stored queue as well as the list, so a row hidden but still queued would
        // fail.
        assertEquals(0, UploadQueueAccessor.getAllUploadTasks(reports.getContentResolver()).size());

        // Online, server down: the upload fails, and Retry sends it once the server is back.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The port is kept so the restarted server listens where the app sends its uploads.
        int port = StandInHost.server().getPort();
        StandInHost.server().stop();
        submit(capture(reports, "Photo", jpegWithGpsExif(PHOTO_LAT, PHOTO_LON)), "Collapsed wall", "East side");
        // Compares by identity: the wait ends once any dialog other than the earlier cancel dialog
        // is the latest one.
        StandInHost.idleUntil("the failure dialog", JobRun.WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != cancel);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        // Only the ending is checked, so the text before the question does not affect the test.
        assertTrue(shadowOf(failure).getMessage().toString().endsWith("Try the upload of Collapsed wall again?"));
        assertEquals(0, StandInHost.server().getUploads().size());

        // The server must be up again before Retry is clicked, or the retried upload would fail as
        // well.
        StandInHost.server().start(port);
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A count of 1 shows the cancelled report was never sent, and the retry is the only
        // upload.
        StandInHost.idleUntil("the retried upload", JobRun.WAIT, () -> StandInHost.server().getUploads().size() == 1);
        assertEquals("Collapsed wall", StandInHost.server().getUploads().get(0).fields.get("title"));
        assertEquals("East side", StandInHost.server().getUploads().get(0).fields.get("description"));
    }

    /** From the map: main menu, then Reports; returns the report list. */
    private static Activity openReports(Activity map) {
        // "VIEW_ONSCENE_REPORTS" is the menu entry handed to JobRun.openFromMainMenu.
        Activity reports = JobRun.openFromMainMenu(map, "VIEW_ONSCENE_REPORTS");
        assertTrue(reports instanceof ReportingListActivity);
        return reports;
    }

    /**
     * Clicks Photo or Video on the report list; the camera app writes the media where it is asked
     * to and returns; returns the report form the app opens.
     */
    private static Activity capture(Activity reports, String button, byte[] media) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobRun.click(reports, button);
        // The intent that clicking Photo or Video started, which JobRun.cameraWrites reads to find
        // where the media goes.
        Intent camera = shadowOf(app).getNextStartedActivity();
        JobRun.cameraWrites(camera, media);
        // The result carries null data, so the app has to find the media where its own intent
        // asked for it.
        shadowOf(reports).receiveResult(camera, Activity.RESULT_OK, null);
        // The form is opened by the app after the result, so it is taken from the next launched
        // activity.
        Activity form = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(form instanceof ReportingFormActivity);
        return form;
    }

    /** Types the title and description and clicks Upload; returns the report list the app opens. */
    private static Activity submit(Activity form, String title, String description) {
        JobRun.type(form, R.id.upload_title, title);
        JobRun.type(form, R.id.upload_description, description);
        form.findViewById(R.id.form_upload_button).performClick();
        // Clicking Upload is expected to open the report list again, whether the report is sent or
        // queued.
        Activity reports = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(reports instanceof ReportingListActivity);
        return reports;
    }

    /** A small JPEG, as a camera writes it, with its position in the EXIF GPS tags. */
    private static byte[] jpegWithGpsExif(double lat, double lon) throws Exception {
        // A 16 by 12 RGB image with no alpha, which ImageIO can write as a JPEG.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        // ExifInterface saves attributes to a file path, so the JPEG goes through a temp file.
        File file = File.createTempFile("camera", ".jpg");
        Files.write(file.toPath(), bytes.toByteArray());
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setLatLong(lat, lon);
        // Rewrites the file with GPS tags for lat and lon; the bytes read back below include them.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private static void assertPoint(double lon, double lat, String wkt) {
        // For example, "POINT(-77.0365 38.8977)" becomes "-77.0365 38.8977", which splits into x
        // (longitude) and y (latitude).
        String[] xy = wkt.replace("POINT(", "").replace(")", "").split(" ");
        // The wkt string is the failure message; 1e-4 degrees of latitude is about 11 metres.
        assertEquals(wkt, lon, Double.parseDouble(xy[0]), 1e-4);
        assertEquals(wkt, lat, Double.parseDouble(xy[1]), 1e-4);
    }
}
