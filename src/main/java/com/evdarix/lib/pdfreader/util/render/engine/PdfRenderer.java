/*
 * Renders one tile of a PDF page. The page is scaled to pageWidth by pageHeight pixels and shifted
 * by the offset, so the bitmap shows only its part of the page. PDFBox draws into an AWT image of
 * the bitmap's size, whose pixels are then copied into the Android bitmap. The document is opened
 * and closed on every call. The constructor keeps nothing from its Context.
 */
package com.evdarix.lib.pdfreader.util.render.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * PDF engine: Apache PDFBox draws the page, and its pixels are copied into the bitmap.
 */
public class PdfRenderer implements BitmapRenderer {

    public PdfRenderer(Context context) {
    }

    @Override
    public void render(File file, int pageNumber, int pageWidth, int pageHeight, int offsetX, int offsetY, Bitmap bitmap) throws IOException {
        // Pooled bitmaps keep the pixels of their last tile; a failed render leaves a blank one.
        bitmap.eraseColor(Color.WHITE);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // try-with-resources closes the document even when loading the page or drawing throws.
        try (PDDocument document = PDDocument.load(file)) {
            // An index out of the document throws, as does an unreadable file.
            PDPage page = document.getPage(pageNumber - 1);
            PDRectangle box = page.getCropBox();
            // A rotation of 90 or 270 degrees swaps the page's axes; a 612x792 pt crop box turned
            // a quarter is 792 points wide.
            boolean quarterTurn = page.getRotation() % 180 != 0;
            float pointsWide = quarterTurn ? box.getHeight() : box.getWidth();
            float pointsHigh = quarterTurn ? box.getWidth() : box.getHeight();

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            try {
                // Paper is white, also beyond the page's edge.
                graphics.setBackground(java.awt.Color.WHITE);
                graphics.clearRect(0, 0, width, height);
                // Shifts the drawing so that the point (offsetX, offsetY) of the scaled page lands
                // on the image's top-left pixel; with 512 px tiles, offset (512, 0) shows the
                // second tile of the first row.
                graphics.translate(-offsetX, -offsetY);
                // Each axis gets its own scale of target pixels over points, so the page fills
                // exactly pageWidth by pageHeight; 1224 px over 612 pt gives a scale of 2.
                new org.apache.pdfbox.rendering.PDFRenderer(document).renderPageToGraphics(
                        pageNumber - 1, graphics, pageWidth / pointsWide, pageHeight / pointsHigh);
            } finally {
                graphics.dispose();
            }

            int[] pixels = new int[width * height];
            // getRGB returns ARGB ints, with full alpha for an RGB image, which is the layout
            // Bitmap.setPixels expects.
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }
}
