package com.valrito.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the photo android.hardware.Camera takes. Robolectric's ShadowCamera hands
 * takePicture's JPEG callback an empty array; this one hands it a real JPEG of the preview size,
 * a plain grey frame, and leaves the rest of the camera to ShadowCamera.
 */
@Implements(Camera.class)
public class CameraStub extends ShadowCamera {
    @RealObject private Camera real;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg == null) return;
        Camera.Size s = getParameters().getPreviewSize();
        Bitmap b = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), real);
    }
}
