/*
 * Tests ReceiptOcrModule through its Expo ModuleDefinition under Robolectric. Each test writes its
 * inputs to the app's files dir, calls a function by name with callAsync, waits on the result, and
 * checks the returned line maps, page file URIs or base64 JPEGs. jpeg saves a bitmap and returns
 * its file URI, and rejection turns a failed call into its CodedException code. setUp rebuilds the
 * definition before each test, so one test replacing receiptOcr does not affect the others.
 */
package expo.modules.receiptocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.CodedException;
import expo.modules.kotlin.modules.ModuleDefinition;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class ReceiptOcrModuleTest {
  private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
  private ModuleDefinition receiptOcr;

  @Before
  public void setUp() {
    ReceiptOcrModule module = new ReceiptOcrModule();
    module.setAppContext(new AppContext(RuntimeEnvironment.getApplication()));
    receiptOcr = module.definition();
  }

  private String jpeg(Bitmap bitmap, String name) throws Exception {
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return Uri.fromFile(file).toString();
  }

  /**
   * Gives "resolved" when the call succeeds, so an expected rejection code fails its assertion
   * instead of passing silently.
   */
  private String rejection(String fn, Object... args) throws Exception {
    try {
      receiptOcr.callAsync(fn, args).get();
      return "resolved";
    } catch (ExecutionException e) {
      return ((CodedException) e.getCause()).getCode();
    }
  }

  /**
   * Named .jpg but holding text bytes, so decoding it as an image fails.
   */
  private File notAnImage() throws Exception {
    File file = new File(dir, "note.jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("not a picture".getBytes());
    }
    return file;
  }

  /**
   * The text of each recognized line, in the order the module returns them.
   */
  private static List<String> texts(Map<?, ?> result) {
    List<String> texts = new ArrayList<>();
    for (Object line : (List<?>) result.get("lines")) texts.add((String) ((Map<?, ?>) line).get("text"));
    return texts;
  }

  @Test
  public void recognizeReadsReceiptLinesUprightByExif() throws Exception {
    Bitmap receipt = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
    receipt.eraseColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.MONOSPACE);
    paint.setTextSize(34);
    // Drawn with four spaces; the expected line has one space there, so the recognized text
    // separates words by single spaces.
    new Canvas(receipt).drawText("LAPTE 1L    7,99", 40, 110, paint);
    new Canvas(receipt).drawText("TOTAL 23,69 LEI", 40, 250, paint);

    Map<?, ?> upright = (Map<?, ?>) receiptOcr.callAsync("recognize", jpeg(receipt, "receipt.jpg")).get();
    assertEquals(Arrays.asList("LAPTE 1L 7,99", "TOTAL 23,69 LEI"), texts(upright));
    // Every box coordinate, size and confidence lies strictly between 0 and 1, so positions are
    // fractions of the image, not pixels.
    for (Object line : (List<?>) upright.get("lines")) {
      for (String key : new String[] {"x", "y", "w", "h", "confidence"}) {
        double value = (Double) ((Map<?, ?>) line).get(key);
        assertTrue(key + " " + value, value > 0 && value < 1);
      }
    }

    // Stored turned a quarter to the left, with EXIF orientation 6 telling to turn it back.
    Bitmap turned = Bitmap.createBitmap(receipt, 0, 0, 640, 360, new Matrix() {{ postRotate(-90); }}, true);
    String turnedUri = jpeg(turned, "turned.jpg");
    ExifInterface exif = new ExifInterface(Uri.parse(turnedUri).getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    Map<?, ?> restored = (Map<?, ?>) receiptOcr.callAsync("recognize", turnedUri).get();
    assertEquals(texts(upright), texts(restored));
    assertEquals(640, restored.get("width"));
  }

  @Test
  public void recognizeRejectsUnreadableImageAndMissingContext() throws Exception {
    File notAnImage = notAnImage();
    assertEquals("E_IMAGE", rejection("recognize", Uri.fromFile(notAnImage).toString()));

    // A definition with no app context; the file is unreadable too, yet the code is E_CONTEXT, so
    // the context is checked before the image.
    ReceiptOcrModule unattached = new ReceiptOcrModule();
    receiptOcr = unattached.definition();
    assertEquals("E_CONTEXT", rejection("recognize", Uri.fromFile(notAnImage).toString()));
  }

  @Test
  public void renderPdfWritesAtMostMaxPagesAndRejectsLockedOrOtherFiles() throws Exception {
    File pdf = new File(dir, "three.pdf");
    File locked = new File(dir, "locked.pdf");
    try (PDDocument document = new PDDocument()) {
      // PDFBox pages default to Letter, 612x792 points; the filled 306x396 rectangle is the
      // lower-left quarter of page one only.
      for (int page = 0; page < 3; page++) document.addPage(new PDPage());
      try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(0))) {
        content.addRect(0, 0, 306, 396);
        content.fill();
      }
      document.save(pdf);
      // protect is applied after the plain copy is saved, so three.pdf stays unencrypted and
      // locked.pdf needs the "user" password.
      document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
      document.save(locked);
    }

    // maxPages 2 of 3 pages gives two images; maxDimension 306 renders a 612x792 page at half
    // scale, 306x396.
    List<?> pages = (List<?>) receiptOcr.callAsync("renderPdf", Uri.fromFile(pdf).toString(), 306.0, 2).get();
    assertEquals(2, pages.size());
    for (Object page : pages) {
      Bitmap image = BitmapFactory.decodeFile(Uri.parse((String) page).getPath());
      assertEquals(306, image.getWidth());
      assertEquals(396, image.getHeight());
      // Blank areas render white; (250, 50) is top right, outside the filled quarter.
      assertEquals(Color.WHITE, image.getPixel(250, 50));
    }
    Bitmap first = BitmapFactory.decodeFile(Uri.parse((String) pages.get(0)).getPath());
    // PDF y grows upward, so the lower-left quarter covers pixels x 0..153, y 198..396; (50, 350)
    // falls in it and is dark.
    assertTrue(Color.red(first.getPixel(50, 350)) < 20);
    assertEquals("E_PDF_LOCKED", rejection("renderPdf", Uri.fromFile(locked).toString(), 306.0, 2));
    // A JPEG passed as a PDF is rejected with E_PDF, not E_PDF_LOCKED.
    assertEquals("E_PDF", rejection("renderPdf", jpeg(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "page.jpg"), 306.0, 2));
  }

  @Test
  public void compressShrinksToMaxDimensionUprightButNeverEnlarges() throws Exception {
    String large = jpeg(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888), "large.jpg");
    String small = jpeg(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), "small.jpg");
    // A portrait photo stored sideways, with EXIF orientation 6 telling to turn it upright.
    String sideways = jpeg(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888), "sideways.jpg");
    ExifInterface exif = new ExifInterface(Uri.parse(sideways).getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // Rows of source, expected width and height at maxDimension 600: 1200x800 halves to 600x400;
    // 300x200 stays, never enlarged; sideways 1200x800 turns upright to 800x1200 and scales by
    // 600/1200 to 400x600.
    for (Object[] sizes : new Object[][] {{large, 600, 400}, {small, 300, 200}, {sideways, 400, 600}}) {
      // compress resolves to a base64 JPEG string, not a file.
      byte[] jpeg = Base64.decode((String) receiptOcr.callAsync("compress", sizes[0], 600.0, 0.8).get(), Base64.DEFAULT);
      Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      assertEquals(sizes[1], image.getWidth());
      assertEquals(sizes[2], image.getHeight());
    }
    assertEquals("E_IMAGE", rejection("compress", Uri.fromFile(notAnImage()).toString(), 600.0, 0.8));
  }

  @Test
  public void supportedLanguagesIsLatin() {
    // A synchronous call, so call gives the list directly.
    assertEquals(Arrays.asList("Latin"), receiptOcr.call("supportedLanguages"));
  }
}
