/*
 * Stand-in for the framework's android.graphics.pdf.PdfRenderer on the JVM host: Robolectric has
 * no PdfRenderer (the framework's is native). This shadow opens the document with PDFBox; its
 * pages (ShadowPdfRendererPage) draw the PDF's real content into the bitmap.
 */
package com.selsaria.viewerplus.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer mRealRenderer;

    private PDDocument mDocument;
    private FileInputStream mInput;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // read from the descriptor, which the renderer owns and closes with itself
        mInput = new FileInputStream(input.getFileDescriptor());
        mDocument = Loader.loadPDF(mInput.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= mDocument.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            mDocument.close();
            mInput.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    PDDocument getDocument() {
        return mDocument;
    }
}
