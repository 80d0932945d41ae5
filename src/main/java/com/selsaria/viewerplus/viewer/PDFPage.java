package com.selsaria.viewerplus.viewer;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;

/**
 * One page of the reader: its single-page PDF, its low resolution raster, its size and the page
 * row it comes from. A ".vpp" file is a ciphered PDF.
 */
public class PDFPage {
    public File pdfFile;
    public File thumbFile;
    public Size pageSize;
    /**
     * 1-based position in the reader's page list.
     */
    public int pageNumber;
    public IPage pageData;

    public PDFPage(File pdfFile, File thumbFile, Size pageSize, int pageNumber, IPage pageData) {
        this.pdfFile = pdfFile;
        this.thumbFile = thumbFile;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pageData = pageData;
    }

    public boolean isCiphered() {
        return pdfFile.getName().endsWith(".vpp");
    }
}
