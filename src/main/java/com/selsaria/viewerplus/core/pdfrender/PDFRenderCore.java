package com.selsaria.viewerplus.core.pdfrender;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.viewer.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders the pages of one PDF file through the framework's PdfRenderer. RenderCore opens one for
 * each page file, renders and destroys it.
 */
public class PDFRenderCore {

	private File mTempFile;
	private PdfRenderer mRenderer;
	private PdfRenderer.Page mPage;

	public PDFRenderCore(String filePath) throws IOException {
		open(new File(filePath));
	}

	/**
	 * PdfRenderer needs a seekable file, so the (deciphered) bytes are written to a cache file
	 * first; the default temp folder is the app's cache dir. destroy() deletes it.
	 */
	public PDFRenderCore(byte[] pdfBytes) throws IOException {
		mTempFile = File.createTempFile("page", ".pdf");
		FileOutputStream out = new FileOutputStream(mTempFile);
		try {
			out.write(pdfBytes);
		} finally {
			out.close();
		}
		open(mTempFile);
	}

	/**
	 * The renderer owns the descriptor and closes it with itself.
	 */
	private void open(File file) throws IOException {
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			mRenderer = new PdfRenderer(fd);
		} catch (IOException | RuntimeException e) {
			fd.close();
			if (mTempFile != null) {
				mTempFile.delete();
			}
			throw e;
		}
	}

	/**
	 * The framework keeps one page open at a time.
	 */
	private PdfRenderer.Page getPage(int page) {
		if (mPage != null && mPage.getIndex() != page) {
			mPage.close();
			mPage = null;
		}
		if (mPage == null) {
			mPage = mRenderer.openPage(page);
		}
		return mPage;
	}

	/**
	 * Page size in points.
	 */
	public Size getPageSize(int page) {
		PdfRenderer.Page p = getPage(page);
		return new Size(p.getWidth(), p.getHeight());
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into
	 * dst, on white.
	 */
	public void renderPage(int page, Bitmap dst, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		if (dst == null) {
			XRLog.e("No bitmap to render page " + page);
			return;
		}
		PdfRenderer.Page p = getPage(page);
		Matrix matrix = new Matrix();
		matrix.setScale((float) pageW / p.getWidth(), (float) pageH / p.getHeight());
		matrix.postTranslate(-patchX, -patchY);
		dst.eraseColor(Color.WHITE);
		p.render(dst, new Rect(0, 0, patchW, patchH), matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
	}

	public void destroy() {
		if (mPage != null) {
			mPage.close();
			mPage = null;
		}
		mRenderer.close();
		if (mTempFile != null) {
			mTempFile.delete();
		}
	}
}
