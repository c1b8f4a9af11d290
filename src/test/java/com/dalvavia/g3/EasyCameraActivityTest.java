/*
 * Checks EasyCameraActivity against a fake camera app and gallery set up by Hosts. The activity
 * sends a capture intent, and the fake app writes a 40x30 JPEG to EXTRA_OUTPUT, tags its EXIF
 * orientation and answers. The tests expect the rotation to be applied to the pixels and the photo
 * to be copied into MediaStore under Pictures. They also expect it to be passed to the media
 * scanner and reported to Unity, after which the activity finishes. Further cases cover recreation
 * during capture, a missing camera or camera app, and a cancelled capture. Native graphics mode
 * makes bitmaps encode and decode real pixels.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasyCameraActivityTest {
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        unity = Hosts.unityActivity();
        // FileProvider caches its roots across tests, and each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void photoTurned90DegreesComesBackUprightInTheGalleryAndToUnity() throws Exception {
        Hosts.installCameraApp(unity);
        ByteArrayOutputStream gallery = Hosts.gallery(unity);
        EasyCameraActivity camera = Hosts.startCamera(unity);

        // Tagged ROTATE_90, so the 40x30 photo must come back 30 wide and 40 high.
        File photo = Hosts.takePhoto(camera, ExifInterface.ORIENTATION_ROTATE_90);

        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // The first insert gives the gallery entry its file name and the Pictures folder.
        ContentValues values = shadowOf(unity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(photo.getName(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The gallery gets the same bytes as the file after rotation.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), gallery.toByteArray());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // Exactly one message to Unity, carrying the photo's path.
        assertEquals(Collections.singletonList("NativeEventListener.OnPhotoTaken: " + photo.getPath()), UnityPlayer.messages);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void anActivityRecreatedWhileTheCameraAppIsOpenReportsThatPhoto() throws Exception {
        Hosts.installCameraApp(unity);
        Hosts.gallery(unity);
        unity.startActivity(new Intent(unity, EasyCameraActivity.class));
        ActivityController<EasyCameraActivity> controller =
                Robolectric.buildActivity(EasyCameraActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // The capture intent sent before recreation.
        Intent capture = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        EasyCameraActivity camera = controller.recreate().get();
        // The recreated activity shows the same capture intent object, not a new request.
        assertSame(capture, shadowOf(camera).peekNextStartedActivityForResult().intent);

        // The answer goes to the recreated instance, which still reports the photo.
        File photo = Hosts.takePhoto(camera, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(Collections.singletonList("NativeEventListener.OnPhotoTaken: " + photo.getPath()), UnityPlayer.messages);
    }

    @Test
    public void photoTaggedNormalIsLeftAsItWas() throws Exception {
        Hosts.installCameraApp(unity);
        EasyCameraActivity camera = Hosts.startCamera(unity);
        File photo = Hosts.takePhoto(camera, ExifInterface.ORIENTATION_NORMAL);

        // A NORMAL tag is kept and the width stays 40, so the photo is left unrotated.
        assertEquals(String.valueOf(ExifInterface.ORIENTATION_NORMAL),
                new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals(40, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    @Test
    public void noCameraOrCameraAppIsReportedAndACancelledCaptureFinishesSilently() throws Exception {
        // No camera feature yet, so only "Camera not found" is reported.
        Hosts.startCamera(unity);
        assertEquals(Collections.singletonList("NativeEventListener.OnCameraErrorOccurred: Camera not found"), UnityPlayer.messages);

        UnityPlayer.messages.clear();
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The feature without an app that takes the capture intent reports its own error and
        // finishes.
        assertTrue(Hosts.startCamera(unity).isFinishing());
        assertEquals(Collections.singletonList("NativeEventListener.OnCameraErrorOccurred: Camera app not found"), UnityPlayer.messages);

        UnityPlayer.messages.clear();
        Hosts.installCameraApp(unity);
        EasyCameraActivity camera = Hosts.startCamera(unity);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // A cancelled capture finishes the activity and sends nothing to Unity.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(camera.isFinishing());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }
}
