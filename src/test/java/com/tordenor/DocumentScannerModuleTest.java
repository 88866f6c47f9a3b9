/*
 * Tests DocumentScannerModule under Robolectric by playing both React Native's side and the
 * scanner's. setUp builds a resumed activity and a bridge context, gets the module through
 * DocumentScannerPackage, and writes a red 1200x900 JPEG that scanned() hands back as the scanned
 * page. launch turns option pairs into a map, calls launchScanner with a callback that records
 * each answer, and drains the main looper. Each test then feeds a result through the context's
 * onActivityResult and checks the start intent, the permission requests, or the single answer map.
 */
package com.tordenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentScannerModuleTest {
  /**
   * Every map the module passes to its callback, in arrival order; onlyAnswer demands exactly one,
   * so a module that answers twice fails the test.
   */
  private final List<ReadableNativeMap> answers = new ArrayList<>();
  private Activity activity;
  private BridgeReactContext context;
  private DocumentScannerModule module;
  private File page;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new BridgeReactContext(activity.getApplication());
    // Gives the context a current activity, which the module needs to start the scanner; after
    // onHostDestroy, launch answers "Activity doesn't exist" instead.
    context.onHostResume(activity);
    module = (DocumentScannerModule) new DocumentScannerPackage().getModule("DocumentScanner", context);
    // A 4:3 source, so a 600x600 bound scales it by min(600/1200, 600/900) = 0.5 to 600x450.
    Bitmap pixels = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
    pixels.eraseColor(Color.RED);
    page = new File(activity.getFilesDir(), "page.jpg");
    try (FileOutputStream out = new FileOutputStream(page)) {
      pixels.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  /**
   * Options come as key, value pairs in one array and must be paired. A Boolean goes in with
   * putBoolean and a String with putString; any other value must be a Number and is stored as a
   * double, so 600 reaches the module as 600.0.
   */
  private void launch(Object... options) {
    WritableNativeMap map = new WritableNativeMap();
    for (int i = 0; i < options.length; i += 2) {
      if (options[i + 1] instanceof Boolean) map.putBoolean((String) options[i], (Boolean) options[i + 1]);
      else if (options[i + 1] instanceof String) map.putString((String) options[i], (String) options[i + 1]);
      else map.putDouble((String) options[i], ((Number) options[i + 1]).doubleValue());
    }
    module.launchScanner(map, args -> answers.add((ReadableNativeMap) args[0]));
    // Runs the work the module posted to the main thread, so the permission request and the
    // scanner start exist before the test checks them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The scanner's result intent: this test's page, and a PDF beside it. */
  private Intent scanned() throws Exception {
    // Plain text, not a real PDF: the test only checks that these bytes come back unchanged
    // through the answer's pdf uri.
    File pdf = new File(activity.getFilesDir(), "scan.pdf");
    Files.write(pdf.toPath(), "%PDF-1.4 two pages".getBytes());
    // The page count of 2 is set here and is not read from the file, so the answer's pageCount
    // must come from this extra.
    return new Intent()
      .putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, new ArrayList<>(Arrays.asList(Uri.fromFile(page))))
      .putExtra(GmsDocumentScanningResult.EXTRA_PDF, Uri.fromFile(pdf))
      .putExtra(GmsDocumentScanningResult.EXTRA_PDF_PAGE_COUNT, 2);
  }

  /**
   * Fails unless exactly one answer arrived, so calling it again after a check still catches a
   * late second answer.
   */
  private ReadableMap onlyAnswer() {
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  @Test
  public void scanGivesResizedPagesWithExifGpsBase64AndPdf() throws Exception {
    // The permission plus a simulated GPS fix let the module read a location and write it into the
    // page's EXIF.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(44.43);
    fix.setLongitude(26.10);
    // The location client in this program keeps the enabled provider's fix with the latest time,
    // so the fix needs a timestamp.
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

    // pageLimit 2.7 reaches the start intent as 2, truncated to an int; includePdf asks for a PDF
    // format next to JPEG.
    launch("maxWidth", 600, "maxHeight", 600, "quality", 0.7, "includeExif", true, "includeLocationExif", true,
      "includeBase64", true, "includePdf", true, "pageLimit", 2.7, "scannerMode", "base", "galleryImportAllowed", true);
    // FLAG_NO_CREATE returns the pending intent that getStartScanIntent already made for an equal
    // intent (same action, package and request code 0; extras are not compared), and the shadow
    // yields the intent saved in it, extras included.
    Intent started = shadowOf(PendingIntent.getActivity(activity, 0,
      new Intent(GmsDocumentScanner.ACTION_SCAN).setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).getSavedIntent();
    assertEquals(2, started.getIntExtra("pageLimit", 0));
    assertEquals(GmsDocumentScannerOptions.SCANNER_MODE_BASE, started.getIntExtra("scannerMode", 0));
    assertTrue(started.getBooleanExtra("galleryImportAllowed", false));
    assertArrayEquals(new int[] {GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF},
      started.getIntArrayExtra("resultFormats"));

    // 1001 is the request code the module starts the scanner with, as the second test checks.
    context.onActivityResult(activity, 1001, Activity.RESULT_OK, scanned());
    ReadableMap image = onlyAnswer().getArray("images").getMap(0);
    assertEquals(600, image.getInt("width"));
    assertEquals(450, image.getInt("height"));
    File saved = new File(Uri.parse(image.getString("uri")).getPath());
    // The resized page is written to the cache dir, not beside the source page.
    assertEquals(activity.getCacheDir(), saved.getParentFile());
    assertEquals(saved.length(), image.getInt("fileSize"));
    // The base64 decodes to exactly the saved file's bytes, EXIF included, and fileSize is that
    // file's length.
    assertArrayEquals(Files.readAllBytes(saved.toPath()), Base64.decode(image.getString("base64"), Base64.DEFAULT));
    assertEquals(600, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    // EXIF stores coordinates as rationals, so the file's latitude and longitude only match to
    // 1e-4, while the exif map carries the fix's latitude to 1e-9.
    double[] latLong = new ExifInterface(saved.getPath()).getLatLong();
    assertEquals(44.43, latLong[0], 1e-4);
    assertEquals(26.10, latLong[1], 1e-4);
    assertEquals(44.43, image.getMap("exif").getDouble("GPSLatitude"), 1e-9);

    ReadableMap pdf = onlyAnswer().getMap("pdf");
    assertEquals(2, pdf.getInt("pageCount"));
    assertEquals("%PDF-1.4 two pages", new String(Files.readAllBytes(new File(Uri.parse(pdf.getString("uri")).getPath()).toPath())));
  }

  @Test
  public void withoutLocationPermissionItAsksAndScansWithoutGpsOrUnaskedPdf() throws Exception {
    // Without location permission the module asks for it under request code 1002 and still starts
    // the scanner under 1001.
    launch("includeExif", true, "includeLocationExif", true);
    assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

    context.onActivityResult(activity, 1001, Activity.RESULT_OK, scanned());
    ReadableMap image = onlyAnswer().getArray("images").getMap(0);
    // The exif map keeps tags such as Make but no GPS latitude, and the saved file carries no
    // coordinates.
    assertTrue(image.getMap("exif").hasKey("Make"));
    assertFalse(image.getMap("exif").hasKey("GPSLatitude"));
    assertNull(new ExifInterface(Uri.parse(image.getString("uri")).getPath()).getLatLong());
    // includePdf and includeBase64 were not set, so neither the pdf key nor the base64 key
    // appears.
    assertFalse(onlyAnswer().hasKey("pdf"));
    assertFalse(image.hasKey("base64"));
  }

  @Test
  public void eachOutcomeAnswersOnceAndOtherRequestsAreIgnored() throws Exception {
    // Rows of result code, result intent and expected answer: a cancel with data still gives
    // didCancel; RESULT_FIRST_USER and OK with null data give "Scan failed"; OK with an intent
    // lacking the scan extras gives "Failed to get scan result".
    Object[][] outcomes = {
      {Activity.RESULT_CANCELED, scanned(), "didCancel"},
      {Activity.RESULT_FIRST_USER, scanned(), "Scan failed"},
      {Activity.RESULT_OK, null, "Scan failed"},
      {Activity.RESULT_OK, new Intent(), "Failed to get scan result"},
    };
    for (Object[] outcome : outcomes) {
      answers.clear();
      launch();
      // Request code 42 is not the module's, so the result is ignored and nothing answers.
      context.onActivityResult(activity, 42, Activity.RESULT_OK, scanned());
      assertTrue(answers.isEmpty());
      context.onActivityResult(activity, 1001, (Integer) outcome[0], (Intent) outcome[1]);
      // A second 1001 result after the answer must be ignored, so onlyAnswer still sees a single
      // map.
      context.onActivityResult(activity, 1001, Activity.RESULT_OK, scanned());
      ReadableMap answer = onlyAnswer();
      if (outcome[2].equals("didCancel")) assertTrue(answer.getBoolean("didCancel"));
      else assertEquals(outcome[2], answer.getString("errorMessage"));
    }
  }

  @Test
  public void scannerThatCannotStartOrNoActivityGivesError() {
    // Makes starting the scanner's IntentSender throw; the module answers with error set to true.
    shadowOf(activity).setThrowIntentSenderException(true);
    launch();
    assertTrue(onlyAnswer().getBoolean("error"));

    answers.clear();
    // Drops the current activity, so the next launch has none to start the scanner from.
    context.onHostDestroy();
    launch();
    assertEquals("Activity doesn't exist", onlyAnswer().getString("errorMessage"));
  }

  @Test
  public void packageGivesOnlyDocumentScannerAsLazyTurboModule() {
    // getModule gives null for any name but "DocumentScanner".
    assertNull(new DocumentScannerPackage().getModule("Other", context));
    ReactModuleInfo info = new DocumentScannerPackage().getReactModuleInfoProvider().getReactModuleInfos().get("DocumentScanner");
    // Registered as a TurboModule and built only when first asked for, not at startup.
    assertTrue(info.isTurboModule());
    assertFalse(info.needsEagerInit());
    assertEquals("DocumentScanner", module.getName());
  }
}
