/*
 * The start command's runner: Robolectric stands in for the Android host. It starts the stand-in
 * GXP Xplorer server, launches the launcher activity (SplashScreenActivity) as the host would,
 * follows where the app routes, prints which screen is showing and saves a picture of it.
 * Run: mvn -B test -Dtest=OnSceneStart (settings in the README).
 */
package com.valnera.gxp.mobile.standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valnera.gxp.mobile.coreui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnSceneStart {

    @Test
    public void start() throws IOException {
        System.out.println("Stand-in GXP Xplorer server: " + StandInHost.server().getServerAddress());
        String location = System.getProperty("gxp.start.location", "");
        if (location.isEmpty()) {
            StandInHost.setUpDevice();
        } else {
            String[] latLon = location.split(",");
            StandInHost.setUpDevice(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
        }
        File pictures = new File(System.getProperty("gxp.start.pictures", "target/start"));
        pictures.mkdirs();

        Activity screen = StandInHost.startApp();
        show(screen, new File(pictures, "1-start.png"));
        if (Boolean.getBoolean("gxp.start.acceptEula") && screen.findViewById(R.id.eula_accept_button) != null) {
            screen.findViewById(R.id.eula_accept_button).performClick();
            show(StandInHost.launchNext(10000), new File(pictures, "2-after-eula.png"));
            show(StandInHost.startApp(), new File(pictures, "3-next-start.png"));
        }
    }

    private static void show(Activity screen, File picture) throws IOException {
        StandInHost.idleFor(1000);
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + screen.getClass().getSimpleName() + " (picture: " + picture + ")");
    }
}
