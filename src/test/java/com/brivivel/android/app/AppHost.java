/*
 * Renders the running app once instead of asserting on it. It starts the server with the seed from
 * the "seed" system property (null when unset, which means the server's default) and launches the
 * app through its launcher. After three seconds of background work it prints the window's visible
 * texts and writes a PNG of the decor view into the build directory.
 */
package com.brivivel.android.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivivel.android.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part of the start command (README): the stand-in back end with the seed given in
 * -Dseed (or the default), the app launched from its launcher, the screen's texts printed and a PNG
 * of it written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        AppRun.startServer(System.getProperty("seed"));
        MainActivity activity = AppRun.launch();
        AppRun.settle(3000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts: " + AppRun.texts(screen));
        // The bitmap takes the decor view's laid-out size, so the launch and settle must come
        // first; a view of width or height zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("project.build.directory") + "/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
