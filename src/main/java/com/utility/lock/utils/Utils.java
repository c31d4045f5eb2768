package com.utility.lock.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Utils {

    /**
     * Decodes the file sampled down by a power of two while both sides stay at least the requested
     * size. Null options decode with the defaults.
     */
    public static Bitmap getBitmap(String path, BitmapFactory.Options options, int reqWidth, int reqHeight)
            throws FileNotFoundException {
        // Checked first because decodeFile gives null rather than an exception for a missing file.
        if (!new File(path).isFile()) throw new FileNotFoundException(path);
        if (options == null) options = new BitmapFactory.Options();

        // This pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // A 400x200 file asked at 60x60 gives 2: halving once leaves 200x100, halving again would
        // make the height 50, below 60.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;

        // The same options are reused, so bounds-only mode has to be turned off or no bitmap comes
        // back.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for, 0 when it has
     * none or can't be read.
     */
    public static int getImageOrientation(String path) {
        try {
            // Flipped and transposed orientations fall to the default and give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matched by class name only; Integer.MAX_VALUE asks for every service the system reports.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }
}
