package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RenderCoreTest {

	@Test
	public void rendersPageAndTileOfPdf() throws Exception {
		// a 200x100 pt page whose left half is red
		File pdf = File.createTempFile("page", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(200, 100));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.setNonStrokingColor(1f, 0f, 0f);
				cs.addRect(0, 0, 100, 100);
				cs.fill();
			}
			doc.save(pdf);
		}

		// fitted into 400x400 the page keeps its 2:1 size
		Bitmap whole = RenderCore.getInstance().renderPage(pdf.getAbsolutePath(), new Point(400, 400), false);
		assertEquals(400, whole.getWidth());
		assertEquals(200, whole.getHeight());
		assertEquals(Color.RED, whole.getPixel(100, 100));
		assertEquals(Color.WHITE, whole.getPixel(300, 100));

		// the 200x200 tile at x 190 of the page drawn 400x200 starts 10 px before the red edge
		Bitmap tile = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		RenderCore.getInstance().renderPageTile(pdf.getAbsolutePath(), tile, 400, 200, 190, 0, 200, 200, false);
		assertEquals(Color.RED, tile.getPixel(5, 100));
		assertEquals(Color.WHITE, tile.getPixel(50, 100));
	}
}
