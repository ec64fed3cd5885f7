package com.calnelio.framework.images.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Keeps each image in dir, in a file named by the hex MD5 of its key. The directory is made on
 * the first save. Used from the controller's worker thread only.
 */
public class FileImagePersistence extends ImagePersistence {
    private static final String TAG = "FileImagePersistence";

    private File dir;

    public FileImagePersistence(File dir) {
        this.dir = dir;
    }

    private File getFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return new File(this.dir, sb.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearPersistence() {
        File[] files = this.dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public Date creationDate(String key) {
        File file = getFile(key);
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    @Override
    public Bitmap loadImage(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public void remove(String key) {
        getFile(key).delete();
    }

    /**
     * PNG keeps the transparency of rounded images.
     */
    @Override
    public void saveImage(Bitmap bitmap, String key) {
        File file = getFile(key);
        OutputStream out = null;
        try {
            this.dir.mkdirs();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            close(out);
        }
    }

    @Override
    public void saveImage(byte[] data, String key) {
        File file = getFile(key);
        OutputStream out = null;
        try {
            this.dir.mkdirs();
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            close(out);
        }
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
