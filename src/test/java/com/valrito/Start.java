package com.valrito;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part of running Valrito under Robolectric. Not a test; run it by name:
 * mvn -B test -Dtest=Start [-Dapp=id] [-Dfile=path] [-Dshot=out.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Starts Valrito as the host would, with one back camera that the user has let it use. */
    static ValritoActivity start() {
        // A phone's clock shows the real date; Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Mounted as on phones, whose display (portrait by nature) is turned to landscape here.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Robolectric answers a permission request with a refusal, so the leave is given up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ValritoActivity.class).setup().get();
    }

    /** Lets background jobs finish and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the whole window into a PNG. */
    static void shot(ValritoActivity a, String path) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(path);
        try { b.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
    }

    @Test
    public void run() throws Exception {
        ValritoActivity a = start();
        String app = System.getProperty("app"), file = System.getProperty("file"), png = System.getProperty("shot");
        if (app != null) a.launch(Apps.byId(app), file == null ? null : new File(file));
        else if (file != null) a.openFile(new File(file));
        settle();
        if (png != null) shot(a, png);
    }
}
