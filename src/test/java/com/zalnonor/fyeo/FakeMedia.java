/*
 * Stands in for the MediaStore provider in Robolectric tests. picture and noFile set the static
 * file and register the provider under MediaStore.AUTHORITY; after that, query answers one row
 * naming that file, openFile opens it, and call answers a file URI for its argument. The file
 * lives in a static field because Robolectric creates the provider instance from the class, so
 * every instance reads what the last setup call wrote.
 */
package com.zalnonor.fyeo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

/**
 * Test helper: the media provider a device has, reduced to what the pickers touch. Every image
 * URI answers the one picture file written by {@link #picture}, or a row without file after
 * {@link #noFile}; a file handed to the camera is "scanned" to its own file URI.
 */
public class FakeMedia extends ContentProvider {
    private static File picture;

    /** Registers the provider and writes an 800x600 picture at file; answers a gallery URI for it. */
    public static Uri picture(File file, String format) throws Exception {
        // The image is an all-black 800x600 in whatever format ImageIO is given, such as "jpg" or
        // "png".
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), format, file);
        picture = file;
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        // Any URI gets the same answer; the ids 1 and 2 only tell the two cases apart in tests.
        return Uri.parse("content://media/external/images/media/1");
    }

    /** Registers the provider with a media row that has no file; answers a gallery URI for it. */
    public static Uri noFile() {
        picture = null;
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        return Uri.parse("content://media/external/images/media/2");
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
            // Each requested column gets the file path for DATA and the file name otherwise; after
            // noFile the row is all nulls.
            row[i] = picture == null ? null : projection[i].equals(MediaStore.Images.Media.DATA) ? picture.getPath() : picture.getName();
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
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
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
