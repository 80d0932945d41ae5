/*
 * Stand-in for the framework's android.graphics.pdf.PdfRenderer.Page on the JVM host (see
 * ShadowPdfRenderer): page size in points and rendering with PDFBox, through the given transform
 * and clip, into the destination bitmap.
 */
package com.selsaria.viewerplus.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private PDDocument mDocument;
    private int mIndex;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        mDocument = ((ShadowPdfRenderer) Shadow.extract(renderer)).getDocument();
        mIndex = index;
        PDPage page = mDocument.getPage(index);
        int w = (int) page.getCropBox().getWidth();
        int h = (int) page.getCropBox().getHeight();
        boolean turned = page.getRotation() % 180 != 0;
        mWidth = turned ? h : w;
        mHeight = turned ? w : h;
    }

    @Implementation
    protected int getIndex() {
        return mIndex;
    }

    @Implementation
    protected int getWidth() {
        return mWidth;
    }

    @Implementation
    protected int getHeight() {
        return mHeight;
    }

    /**
     * renderMode is ignored and neither the bitmap's format nor the matrix is checked here,
     * whereas the framework throws IllegalArgumentException for a bitmap that is not ARGB_8888, a
     * non-affine transform or a mode other than exactly one of display and print.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int bw = destination.getWidth();
        int bh = destination.getHeight();
        Rect clip = destClip != null ? destClip : new Rect(0, 0, bw, bh);
        AffineTransform at;
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y],
                    v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            // as the framework: the page fills the clip
            at = new AffineTransform((double) clip.width() / mWidth, 0, 0, (double) clip.height() / mHeight, clip.left, clip.top);
        }

        // draw over the bitmap's own pixels, as the framework does
        int[] pixels = new int[bw * bh];
        destination.getPixels(pixels, 0, bw, 0, 0, bw, bh);
        BufferedImage image = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bw, bh, pixels, 0, bw);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setBackground(Color.WHITE);
            g.setClip(clip.left, clip.top, clip.width(), clip.height());
            g.transform(at);
            new PDFRenderer(mDocument).renderPageToGraphics(mIndex, g);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, bw, bh, pixels, 0, bw);
        destination.setPixels(pixels, 0, bw, 0, 0, bw, bh);
    }

    /**
     * The page is never marked closed here, so it still renders afterwards, unlike the framework's
     * page, which throws IllegalStateException once closed.
     */
    @Implementation
    protected void close() {
        // nothing of the page is held apart from the document
    }
}
