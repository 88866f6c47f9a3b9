/*
 * Runs the module once as a real app would, for inspection by hand: it reads system properties,
 * optionally simulates a GPS fix, turns the options JSON into a map, launches the scanner with a
 * callback that prints the answer as JSON, then delivers a result intent holding the given pages
 * and PDF under request code 1001. Last, it copies every cache file the module wrote to
 * target/example-output.
 */
package com.tordenor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Does React Native's part and the scanner's, not run by `mvn test`:
 * mvn -q test -Dtest=ScanExample -Dpages=/abs/a.jpg,/abs/b.jpg -Dpdf=/abs/scan.pdf -Dlocation=44.43,26.10 -Doptions='{...}'
 * -DresultCode=0 plays a cancelled scan, 1 a failed one; no -Dpages an unreadable result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
  @Test
  public void scan() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BridgeReactContext context = new BridgeReactContext(activity.getApplication());
    context.onHostResume(activity);
    // The value must be "latitude,longitude"; giving it also grants location permission, so
    // without it the module asks for permission and writes no GPS tags.
    String location = System.getProperty("location");
    if (location != null) {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(Double.parseDouble(location.split(",")[0]));
      fix.setLongitude(Double.parseDouble(location.split(",")[1]));
      fix.setTime(System.currentTimeMillis());
      shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    WritableNativeMap options = new WritableNativeMap();
    // Values map as in the unit test: booleans stay booleans, every number becomes a double, and
    // anything else goes in as its string form, so a nested object arrives as JSON text.
    JSONObject json = new JSONObject(System.getProperty("options", "{}"));
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.get(key);
      if (value instanceof Boolean) options.putBoolean(key, (Boolean) value);
      else if (value instanceof Number) options.putDouble(key, ((Number) value).doubleValue());
      else options.putString(key, String.valueOf(value));
    }
    DocumentScannerModule module = (DocumentScannerModule) new DocumentScannerPackage().getModule("DocumentScanner", context);
    module.launchScanner(options, result ->
      System.out.println(new JSONObject(((ReadableNativeMap) result[0]).toHashMap())));
    // Lets the module start the scanner before the result arrives; without this the result would
    // come before any launch.
    shadowOf(Looper.getMainLooper()).idle();

    // The scanner: its result intent holds the pages and the PDF.
    Intent data = new Intent();
    ArrayList<Uri> pages = new ArrayList<>();
    // An unset pages property splits to one empty string, which is skipped, so the intent carries
    // an empty page list.
    for (String page : System.getProperty("pages", "").split(",")) {
      if (!page.isEmpty()) pages.add(Uri.fromFile(new File(page)));
    }
    data.putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, pages);
    if (System.getProperty("pdf") != null) {
      data.putExtra(GmsDocumentScanningResult.EXTRA_PDF, Uri.fromFile(new File(System.getProperty("pdf"))));
      // The PDF's page count is taken as the number of pages given, not read from the PDF file.
      data.putExtra(GmsDocumentScanningResult.EXTRA_PDF_PAGE_COUNT, pages.size());
    }
    // Defaults to RESULT_OK; 0 is RESULT_CANCELED and 1 is RESULT_FIRST_USER, which the module
    // answers as a failed scan.
    context.onActivityResult(activity, 1001, Integer.getInteger("resultCode", Activity.RESULT_OK), data);
    // Robolectric deletes its files when the run ends: a copy of the cache stays in target/example-output.
    File kept = new File("target/example-output");
    kept.mkdirs();
    for (File file : activity.getCacheDir().listFiles()) {
      Files.copy(file.toPath(), new File(kept, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
