package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the way to a job, from the app's start: accept the EULA, close the tutorial,
 * open the account screen through the main menu and server management, and log in.
 */
public final class JobRun {

    /** Generous wait for anything that goes through the stand-in server. */
    public static final long WAIT = 20000;

    private JobRun() {
    }

    /**
     * Starts the app, accepts the EULA, closes the tutorial and logs in on a new server with the
     * given credentials; returns the map the app opens after the login.
     */
    public static Activity logIn(String user, String password) {
        Activity map = acceptEula();
        Activity account = openAccountScreen(map);
        typeCredentials(account, StandInHost.server().getServerAddress(), user, password);
        account.findViewById(R.id.buttonLoginLogout).performClick();
        StandInHost.idleUntil("the login", WAIT, () -> CoreUiGxpXplorerClient
                .getInstance(RuntimeEnvironment.getApplication()).isConnected(DataSource.GXP_XPLORER));
        Activity next = StandInHost.launchNext(WAIT);
        while (!(next instanceof VisualizationActivity)) {
            next = StandInHost.launchNext(WAIT);
        }
        return next;
    }

    /** First start: accepts the EULA and closes the tutorial; returns the map. */
    public static Activity acceptEula() {
        Activity eula = StandInHost.startApp();
        eula.findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_accept_button).performClick();
        Activity tutorial = StandInHost.launchNext(WAIT);
        click(tutorial, "Close");
        return StandInHost.launchNext(WAIT);
    }

    /** From the map: main menu, the servers item, then the "Add Server" row; returns the account screen. */
    public static Activity openAccountScreen(Activity map) {
        Activity servers = openServers(map);
        row((RecyclerView) servers.findViewById(R.id.id_server_list_recycler_view), "Add Server").performClick();
        return StandInHost.launchNext(WAIT);
    }

    /** From the map: main menu, then the servers item; returns server management. */
    public static Activity openServers(Activity map) {
        return openFromMainMenu(map, "EDIT_GXP_ONSCENE_ACCOUNT");
    }

    /** From a screen with the main menu button: main menu, then the item; returns the screen it opens. */
    public static Activity openFromMainMenu(Activity screen, String item) {
        menuItem(openMainMenu(screen), item).performClick();
        return StandInHost.launchNext(WAIT);
    }

    /** Clicks the main menu button of a screen; returns the main menu. */
    public static Activity openMainMenu(Activity screen) {
        passOverStartedScreens();
        screen.findViewById(R.id.main_menu_button).performClick();
        return StandInHost.launchNext(WAIT);
    }

    /** Drops the screens the app asked for before (the host has shown the one that counts). */
    public static void passOverStartedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            StandInHost.idleFor(10);
        }
    }

    /** The main menu row tagged with the given event name. */
    public static View menuItem(Activity menu, String tag) {
        View list = menu.findViewById(R.id.main_menu_fragment);
        return row(list instanceof RecyclerView ? (RecyclerView) list : (RecyclerView) menu.findViewById(R.id.main_menu), tag);
    }

    /** The view tagged (or showing the text) tag in a list's rows, scrolling to it as a user would. */
    public static View row(RecyclerView list, String tag) {
        StandInHost.idleFor(100);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                continue;
            }
            View row = holder.itemView.findViewWithTag(tag);
            ArrayList<View> found = new ArrayList<>();
            holder.itemView.findViewsWithText(found, tag, View.FIND_VIEWS_WITH_TEXT);
            if (row == null && !found.isEmpty()) {
                row = found.get(0);
                while (!row.isClickable() && row != holder.itemView) {
                    row = (View) row.getParent();
                }
            }
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + tag);
    }

    /** The text each row of a list shows in its view textId, top to bottom. */
    public static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The row of a list that shows text in its view textId. */
    public static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types the server address, user name and password into the account screen. */
    public static void typeCredentials(Activity account, String server, String user, String password) {
        type(account, R.id.gxpXplorerUrlTextBox, server);
        type(account, R.id.gxpXplorerUserNameTextBox, user);
        type(account, R.id.gxpXplorerPassWordTextBox, password);
    }

    /** Types into the text box of a TextInputLayout (or an EditText) with the given id. */
    public static void type(Activity activity, int id, String text) {
        View box = activity.findViewById(id);
        EditText edit = box instanceof EditText ? (EditText) box
                : ((com.google.android.material.textfield.TextInputLayout) box).getEditText();
        edit.requestFocus();
        edit.setText(text);
    }

    /** Clicks the first view showing the given text. */
    public static void click(Activity activity, String text) {
        StandInHost.idleFor(100);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("nothing shows " + text + " on " + activity.getClass().getSimpleName());
        }
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The device gets a camera app for photos and videos. */
    public static void installCamera() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.standin.camera", "com.standin.camera.Capture");
        shadowOf(packages).addActivityIfNotPresent(camera);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(packages).addIntentFilterForActivity(camera, filter);
        }
    }

    /**
     * The camera app writes the media where the capture intent asks: a content URI on the file
     * provider's "camera" root, DCIM/Camera on the external storage.
     */
    public static void cameraWrites(Intent capture, byte[] media) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("camera", output.getPathSegments().get(0));
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + output.getLastPathSegment()).toPath(), media);
    }

    /** Robolectric's lifecycle driver of a screen the host started (the host leaves every screen resumed). */
    public static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /**
     * Holds the background work of every AsyncTask the app starts from now on, so that a test can
     * act before any of it ends; {@link #release} runs it.
     */
    public static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Runs the held work in the order it was started, on one background thread as the serial
     * executor would, while the main looper handles what it posts; later tasks run as usual.
     */
    public static void release(List<Runnable> held) {
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread worker = new Thread(() -> new ArrayList<>(held).forEach(Runnable::run));
        worker.start();
        StandInHost.idleUntil("the held background work", WAIT, () -> !worker.isAlive());
    }
}
