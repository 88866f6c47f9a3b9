/*
 * Robolectric shadows for PdfRenderer and PdfRenderer.Page: Robolectric has no PDF engine, so they
 * hand on to Apache PDFBox. Page sizes are in points; render scales the page to fill the bitmap,
 * drawing over what it holds. One page may be open at a time, and a password-protected PDF throws
 * SecurityException, as the real renderer does.
 */
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Each renderer holds the parsed PDFBox document and the page that openPage hands out; the page
 * shadow reaches both through Shadow.extract and clears the open page on close. Unlike Android,
 * close does not refuse while a page is still open, and no call checks whether the renderer has
 * already been closed.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject
  private PdfRenderer realRenderer;
  private PDDocument document;
  private PdfRenderer.Page currentPage;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    try {
      document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password", e);
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (currentPage != null) throw new IllegalStateException("Current page not closed");
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
      ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    return currentPage;
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.owner = Shadow.extract(renderer);
      this.index = index;
    }

    private PDRectangle size() {
      return owner.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(size().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(size().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
      int width = destination.getWidth();
      int height = destination.getHeight();
      BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = page.createGraphics();
      graphics.setBackground(new Color(0, 0, 0, 0));
      new PDFRenderer(owner.document).renderPageToGraphics(index, graphics,
        width / size().getWidth(), height / size().getHeight());
      graphics.dispose();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      graphics = image.createGraphics();
      graphics.drawImage(page, 0, 0, null);
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
      owner.currentPage = null;
    }
  }
}
