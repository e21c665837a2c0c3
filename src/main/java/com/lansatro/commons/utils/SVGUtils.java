package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;

/**
 * Rasterizes SVG documents with androidsvg.
 */
public class SVGUtils {

    private static final String TAG = "SVGUtils";

    /**
     * Renders an asset SVG into a w x h bitmap filled with bgColor (0 = transparent).
     * The picture is fitted into the bitmap and then scaled by scale around the centre.
     * Null if the asset cannot be read.
     */
    public static Bitmap rasterSVG(int w, int h, String assetPath, int bgColor, float scale) {
        try {
            SVG svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), assetPath);
            return render(svg, w, h, bgColor, scale);
        } catch (Exception e) {
            Log.e(TAG, "cannot raster " + assetPath, e);
            return null;
        }
    }

    static Bitmap render(SVG svg, int w, int h, int bgColor, float scale) {
        if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
            // without a viewBox the document would not be scaled to the viewport
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        }
        // the root's own width/height would win over the viewport given to renderToCanvas
        svg.setDocumentWidth(w);
        svg.setDocumentHeight(h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        if (bgColor != 0) {
            c.drawColor(bgColor);
        }
        c.scale(scale, scale, w / 2f, h / 2f);
        svg.renderToCanvas(c, new RectF(0, 0, w, h));
        return bm;
    }
}
