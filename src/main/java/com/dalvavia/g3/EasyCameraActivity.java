/*
 * Captures one photo through the system camera app and reports to Unity's NativeEventListener. On
 * first creation it checks for a camera, picks a timestamped JPEG file and launches
 * ACTION_IMAGE_CAPTURE with a FileProvider URI for that file. When the result returns, it rewrites
 * the file upright from its EXIF orientation, copies it into MediaStore on Android Q and above,
 * and starts a media scan of the path. It then sends the path as OnPhotoTaken. Failures go to the
 * same listener as OnCameraErrorOccurred with a message, and the activity finishes after any
 * result or setup error.
 */
package com.dalvavia.g3;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EasyCameraActivity extends Activity   {

    /**
     * Request code for the capture. onActivityResult processes only this code and finishes without
     * processing for any other.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set just before the camera launches. onActivityResult takes the path from here, not from the
     * result Intent. It is saved to the Bundle, so an instance recreated while the camera app is
     * open waits for the same photo.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restore skips both the hardware check and the launch. If the bundle lacks the key,
        // getString yields null and onActivityResult drops the result.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        } else if(checkCameraHardware(this)){
            dispatchTakePictureIntent();
        }else{
            // Camera is not exists, inform unity
            UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Camera not found");
            // Nothing was launched, so onActivityResult never runs for this instance.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved value is null if the camera never launched or after onActivityResult has
        // cleared it.
        outState.putString("imagePath", imagePath);
    }

    /**
     * Log tag, the simple class name.
     */
    public static String MODULE = EasyCameraActivity.class.getSimpleName();

    /** Check if this device has a camera */
    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA denotes a back-facing camera, so a device with only a front camera takes
        // the "Camera not found" path.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Returns a File object only; nothing is created on disk here, because the camera app writes
     * the file. The pattern gives names of IMG_, eight date digits, an underscore, six time digits
     * and .jpg, so two captures in the same second get the same name.
     */
    private File getImageFilePath() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        /*
            On Android Q and above the photo is written to the app's external files directory
            and copied into MediaStore afterwards; older versions write it straight to the
            public Pictures directory.
         */
        File storageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageDir = this.getExternalFilesDir(null);
        } else {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        // klasörü oluştur.
        if (!storageDir.exists()) {
            boolean mkdirs = storageDir.mkdirs();

            // This failure is reported and returns null instead of throwing, so the caller's null
            // check, not its catch, handles it.
            if (!mkdirs) {
                UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Error in creating directory");
                finish();
                return null;
            }
        }

        File image = new File(storageDir, "IMG_" + timeStamp + ".jpg");
        return image;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // The catch reports and finishes but leaves photoFile null, which skips the launch
            // below.
            try {
                photoFile = getImageFilePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(MODULE, ex.getMessage());
                UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Error in creating file");
                finish();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Recorded before launching, so the path is already set if onSaveInstanceState
                // runs while the camera app is in front.
                imagePath = photoFile.getAbsolutePath();
                // The authority is the package name plus ".provider". FileProvider.getUriForFile
                // throws IllegalArgumentException if this authority or the file's directory is not
                // configured for the provider.
                Uri photoURI = EasyFileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // With EXTRA_OUTPUT set, the full-size photo goes to that file, and the result
                // Intent is not read for it.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        } else {
            UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Camera app not found");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes skip all processing but still reach the reset
        // and finish at the end.
        if(resultCode == RESULT_OK && requestCode == REQUEST_TAKE_PHOTO){
            if (imagePath != null) {
                Log.i(MODULE, "onActivityResult: " + imagePath);

                try {
                    // Rotation runs first so that both the MediaStore copy and the scanned file
                    // get the upright image. A failure here is reported, and processing continues
                    // with the unrotated file.
                    rotateBitmapByExifAndSaveToPath(imagePath);
                } catch (IOException e) {
                    UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Could not rotate image. " + e.getMessage());
                }

                // çekilen fotoğrafı external storage'a (sd kart) kaydediyoruz, cihazda başka bir uygulama ihtiyaç duyduğunda bulabilmeli
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // Only the file name goes into DISPLAY_NAME. RELATIVE_PATH places the entry
                    // under Pictures in shared storage.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(imagePath).getName());
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    // insert creates an entry and returns its URI; the bytes are written through
                    // openOutputStream below.
                    Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    OutputStream fos = null;
                    InputStream is = null;
                    // A failed copy is reported and its empty entry removed; the photo stays at
                    // imagePath, and OnPhotoTaken is still sent below.
                    try {
                        is = new FileInputStream(imagePath);
                        fos = contentResolver.openOutputStream(imageUri);
                        Utils.CopyStream(is, fos);
                        // Closed here and again in finally. The second close matters only when the
                        // copy throws before reaching these lines.
                        is.close();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        contentResolver.delete(imageUri, null, null);
                        UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Could not copy image. " + e.getMessage());
                    } finally {
                        try {
                            if (is != null) is.close();
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // resmi galeriye göndermek için file path'i "MediaScannerConnection" scan ediyoruz
                try {
                    // On Q and above this scans the copy in the app's external files directory,
                    // not the MediaStore entry. The scan is asynchronous with no listener, so
                    // OnPhotoTaken is sent without waiting for it. The catch only sees exceptions
                    // thrown while starting the scan.
                    scanFile(imagePath);
                    // Notify Unity about the photo
                    UnityPlayer.UnitySendMessage("NativeEventListener", "OnPhotoTaken", imagePath);
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Could not scan image. " + e.getMessage());
                }
            }
        }
        // Cleared on every path, so any later saved state carries no stale path. finish() closes
        // the activity whatever the result.
        imagePath = null;
        finish();
    }

    /**
     * Overwrites the file only for 90, 180 or 270 degrees; normal, undefined, flipped and
     * transposed orientations return without writing. The image is decoded before the switch even
     * when it then returns. Example: a 4000x3000 image tagged ROTATE_90 is saved as 3000x4000.
     */
    private void rotateBitmapByExifAndSaveToPath(String path) throws IOException {
        ExifInterface ei = new ExifInterface(path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Bitmap rotatedBitmap = null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = rotateBitmap(bitmap, 90.0f);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = rotateBitmap(bitmap, 180.0f);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = rotateBitmap(bitmap, 270.0f);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Quality 100 keeps re-encoding loss lowest. Bitmap.compress writes no EXIF
            // orientation, so viewers will not rotate the saved pixels a second time.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            // Write errors are reported here rather than thrown, so the caller's catch only sees
            // IOExceptions from reading the EXIF data.
            UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Could not save image. " + e.getMessage());
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                UnityPlayer.UnitySendMessage("NativeEventListener", "OnCameraErrorOccurred", "Could not save image. " + e.getMessage());
            }
        }
    }

    /**
     * postRotate turns about the origin. createBitmap with filtering applies the matrix to the
     * whole source and returns a new bitmap sized to the rotated bounds, so 90 and 270 swap width
     * and height.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void scanFile(String path){
        // Uses UnityPlayer.currentActivity as the Context instead of this activity, and passes no
        // MIME types and no completion listener.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[] { path }, null, null);
    }


}
