package com.zalnonor.fyeo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Test helper: the media provider a device has, reduced to what the pickers touch. Every image
 * URI answers the one picture file written by {@link #picture}; a file handed to the camera is
 * "scanned" to its own file URI.
 */
public class FakeMedia extends ContentProvider {
    private static File picture;

    /** Registers the provider and writes an 800x600 picture at file; answers a gallery URI for it. */
    public static Uri picture(File file, String format) throws Exception {
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), format, file);
        picture = file;
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        return Uri.parse("content://media/external/images/media/1");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? picture.getPath() : picture.getName();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
