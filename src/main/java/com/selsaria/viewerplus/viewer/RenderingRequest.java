package com.selsaria.viewerplus.viewer;

import android.graphics.Point;

import java.io.File;

/**
 * Describes one page render: an id that routes the result to the listener registered under it on
 * RenderCore, the PDF file, the size to fit the page into, and whether the file must be decrypted
 * first.
 */
public class RenderingRequest {
    private int mId;

    /**
     * Read when the task runs, not when queued, so setters called before then take effect.
     */
    private Point mAvailableSize;

    private File mPdfFile;
    
    private boolean mCiphered;

    public RenderingRequest(int id, File pdfFile, Point availableSize, boolean ciphered) {
        mId = id;
        mAvailableSize = availableSize;
        mPdfFile = pdfFile;
        mCiphered = ciphered;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Point getAvailableSize() {
        return mAvailableSize;
    }

    public void setAvailableSize(Point mAvailableSize) {
        this.mAvailableSize = mAvailableSize;
    }

    public File getPdfFile() {
        return mPdfFile;
    }

    public void setPdfFile(File mPdfFile) {
        this.mPdfFile = mPdfFile;
    }
    
    public boolean isCiphered()
    {
        return mCiphered;
    }
}
