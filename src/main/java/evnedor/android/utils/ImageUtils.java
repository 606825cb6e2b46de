package evnedor.android.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers for photos picked or taken on the device.
 */
public class ImageUtils {

    private static final int JPEG_QUALITY = 85;

    /**
     * Returns the bitmap itself when its larger side already fits maxSize, else a scaled copy that
     * keeps the aspect ratio.
     */
    public static Bitmap scaleMaxSize(Bitmap bitmap, int maxSize) {
        int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (larger <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / (float) larger;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Reads the image at uri, scales it to fit maxSize and writes it to outputFile as JPEG.
     */
    public static void scaleMaxSize(ContentResolver resolver, Uri uri, File outputFile, int maxSize) throws IOException {
        Bitmap bitmap;
        try (InputStream is = resolver.openInputStream(uri)) {
            bitmap = is == null ? null : BitmapFactory.decodeStream(is);
        }
        if (bitmap == null) {
            throw new IOException("Imagem inválida: " + uri);
        }
        try (OutputStream out = new FileOutputStream(outputFile)) {
            scaleMaxSize(bitmap, maxSize).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
    }

    /**
     * Draws the drawable centred on the bitmap, which must be mutable.
     */
    public static void addIcon(Bitmap bitmap, Resources resources, int drawableId) {
        Drawable icon = resources.getDrawable(drawableId, null);
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 3;
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(new Canvas(bitmap));
    }

    /**
     * Crops the centre of the photo at path to the target's shape, draws it on the target and
     * returns the target as JPEG bytes.
     */
    public static byte[] ajustarFoto(String path, Bitmap target) throws IOException {
        Bitmap photo = BitmapFactory.decodeFile(path);
        if (photo == null) {
            throw new IOException("Imagem inválida: " + path);
        }
        float scale = Math.max(target.getWidth() / (float) photo.getWidth(), target.getHeight() / (float) photo.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((target.getWidth() - photo.getWidth() * scale) / 2, (target.getHeight() - photo.getHeight() * scale) / 2);
        new Canvas(target).drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        target.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * Draws the photo as a circle filling the avatar bitmap.
     */
    public static void criarAvatar(byte[] foto, Bitmap avatar) {
        Bitmap photo = BitmapFactory.decodeByteArray(foto, 0, foto.length);
        if (photo == null) {
            return;
        }
        BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(avatar.getWidth() / (float) photo.getWidth(), avatar.getHeight() / (float) photo.getHeight());
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = Math.min(avatar.getWidth(), avatar.getHeight()) / 2f;
        new Canvas(avatar).drawCircle(avatar.getWidth() / 2f, avatar.getHeight() / 2f, radius, paint);
    }
}
