/*
 * Converts bitmaps to and from Base64 text and loads photos from files at a bounded size.
 * decodeSampledBitmapFromFile picks a power-of-two sample size,
 * recupFichierEtRetailleDepuisFichier scales that result down to fit, and rotateBitmap turns an
 * image upright from its file's EXIF orientation. All methods are static and hold no state.
 */
package com.zalnonor.fyeo.utilitaires;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Traitements d'images : Base64, rotation EXIF et redimensionnement.
 */
public class Utilitaires {

    // Image Base64 recue dans un message photo
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        // decodeByteArray answers null when the bytes are not an image; Base64.decode throws
        // IllegalArgumentException on malformed text.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    // Image envoyee en JPEG Base64
    public static String encodageImageBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80 drops any alpha channel, and DEFAULT encoding breaks lines every 76
        // characters.
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    // Remet l'image droite selon l'orientation EXIF du fichier ; sans EXIF lisible, l'image reste telle quelle
    public static Bitmap rotateBitmap(String chemin, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            orientation = new ExifInterface(chemin).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        int degres;
        // Mirrored and transposed orientations reach default and come back unchanged, as
        // ORIENTATION_NORMAL does.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degres = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degres = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degres = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degres);
        // Answers a new bitmap; for 90 and 270 its width and height are swapped, so 800x600
        // becomes 600x800.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Lecture du fichier puis mise a l'echelle pour tenir dans largeur x hauteur ; null si le fichier ne se decode pas
    public static Bitmap recupFichierEtRetailleDepuisFichier(String chemin, int largeur, int hauteur) {
        Bitmap bitmap = decodeSampledBitmapFromFile(chemin, largeur, hauteur);
        if (bitmap == null) {
            return null;
        }
        // Example: a 4000x3000 file for 800x600 is decoded with sample 4 to 1000x750; ratio is
        // min(0.8, 0.8) = 0.8, which gives 800x600.
        float ratio = Math.min((float) largeur / bitmap.getWidth(), (float) hauteur / bitmap.getHeight());
        // A ratio of 1 or more means the image already fits, so it is never enlarged.
        if (ratio >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    // Decodage sous-echantillonne (puissance de 2) au plus proche de largeur x hauteur
    public static Bitmap decodeSampledBitmapFromFile(String chemin, int largeur, int hauteur) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the size; on a decode error outWidth and outHeight are -1, so the
        // loop stops at 1 and the final decode answers null.
        BitmapFactory.decodeFile(chemin, options);
        int inSampleSize = 1;
        // Doubles while the next size would still be at least the target in both directions, so
        // the decoded image is never smaller than the target unless the source already was.
        while (options.outWidth / (inSampleSize * 2) >= largeur && options.outHeight / (inSampleSize * 2) >= hauteur) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(chemin, options);
    }
}
