/*
 * A Robolectric test with native graphics registers a front camera with ShadowCamera and opens the
 * camera app. It checks the viewfinder's aspect ratio, one step of the flash label, and switching
 * between camera ids 1 and 0. It then takes a photo that must be saved under DCIM/Valrito as a
 * decodable image with a toast. Finally, it clicks an image so that an image viewer takes desktop
 * focus.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAppTest {
    @Test
    public void previewsSwitchesFlashesShootsIntoDcimAndOpensThePhoto() throws Exception {
        ValritoActivity a = Start.start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera 1 is registered as front-facing with orientation 270, giving the switch a second
        // camera to open.
        ShadowCamera.addCameraInfo(1, front);
        CameraApp app = Drive.open(a, "camera");
        View v = Drive.view(app);
        // The viewfinder takes the preview's 4:3 shape.
        SurfaceView sv = Drive.all(v, SurfaceView.class).get(0);
        // The width-to-height ratio must be within 0.02 of 1.333.
        assertEquals(4 / 3f, (float) sv.getLayoutParams().width / sv.getLayoutParams().height, 0.02f);
        Drive.tap(v, Tr.t("Flash") + ": " + Tr.t("desligado"));
        // One tap moves the flash label from off to auto.
        Drive.find(v, Tr.t("Flash") + ": auto");
        Drive.tap(v, "Trocar câmera");
        // Switching alternates the opened id from 1 to 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Drive.tap(v, "Trocar câmera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Drive.press(v, 1);
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Valrito").listFiles();
        assertEquals(1, shots.length);
        // Native graphics mode lets the saved file decode into a real bitmap.
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));
        assertEquals(Tr.t("Foto salva em DCIM/Valrito"), ShadowToast.getTextOfLatestToast());
        // Every ImageView with a click listener is clicked. One of them must open the photo, so
        // that an ImageViewerApp holds focus after settling.
        for (ImageView i : Drive.all(v, ImageView.class)) if (i.hasOnClickListeners()) i.performClick();
        Start.settle();
        assertTrue(a.desktop.focused.app instanceof ImageViewerApp);
    }
}
