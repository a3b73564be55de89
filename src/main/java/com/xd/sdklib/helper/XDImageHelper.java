/*
 * Crops a bitmap to a circle inside a white ring. It first fills the whole output with a white
 * disc, then paints the source through a shader into a smaller disc at its centre.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public class XDImageHelper {
    /**
     * The largest centred circle of the bitmap, drawn inside a white ring of the given width.
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The output is the crop square plus the border on each side; e.g. a 200x120 source with
        // border 4 gives size 120 and a 128x128 output.
        Bitmap out = Bitmap.createBitmap(size + 2 * borderWidth, size + 2 * borderWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float r = out.getWidth() / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(r, r, r, paint);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Shifts the source so its centred square starts at the border. For 200x120 and border 4,
        // x moves by 4 - 40 = -36 and y by 4, so source columns 40 to 160 land under the disc.
        m.setTranslate(borderWidth - (bitmap.getWidth() - size) / 2f, borderWidth - (bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        // Radius size/2 leaves exactly borderWidth of the white disc showing as the ring, and the
        // disc never reaches past the source, so CLAMP tiling does not show.
        canvas.drawCircle(r, r, size / 2f, paint);
        return out;
    }
}
