/*
 * Static file helpers for images: they copy bundled assets into app storage, write bitmaps as PNG,
 * decode files and publish a finished file to shared storage. All copies go through copy, which
 * makes the parent folders and streams the bytes. Failures are printed and turned into false
 * rather than thrown.
 */
package com.learn.draw.sub.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies bundled assets into the app's files and saves, loads and publishes images. */
public final class BitmapSaver {

    private BitmapSaver() {
    }

    /**
     * Copies the asset to destPath, creating its folders and replacing a file there. A missing
     * asset or a failed write gives false.
     */
    public static boolean copyAsset(Context context, String asset, String destPath) {
        try (InputStream in = context.getAssets().open(asset)) {
            return copy(in, new File(destPath));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the asset to filesDir/dir/asset. */
    public static boolean copyAssetToDir(Context context, String asset, String dir) {
        // For asset "a/b.png" and dir "x", the file is filesDir/x/a/b.png.
        return copyAsset(context, asset, new File(new File(context.getFilesDir(), dir), asset).getPath());
    }

    /** Saves the bitmap as a PNG file; a null bitmap saves nothing. */
    public static boolean save(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bitmap load(String path) {
        // Returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Copies the image or video at path into the public Pictures or Movies folder (by its .mp4
     * name) and, when scan is set, has the media scanner add it to the gallery.
     */
    public static boolean saveToGallery(Context context, String path, boolean scan) {
        File source = new File(path);
        // Only the .mp4 ending is checked, and case matters; every other name goes to Pictures.
        String type = path.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        // Keeps the source's file name, so a file of the same name there is replaced.
        File dest = new File(Environment.getExternalStoragePublicDirectory(type), source.getName());
        try (InputStream in = new FileInputStream(source)) {
            if (!copy(in, dest)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (scan) {
            // The scan runs in the background with no callback, so this returns before the gallery
            // knows the file.
            MediaScannerConnection.scanFile(context, new String[]{dest.getPath()}, null, null);
        }
        return true;
    }

    private static boolean copy(InputStream in, File dest) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Only true is returned; failures arrive as IOException for the caller to turn into false.
        return true;
    }
}
