/*
 * Bridges a JavaScript call to the ML Kit document scanner and returns each scanned page as a
 * re-encoded JPEG in the app cache, optionally with a copied PDF, EXIF metadata and Base64 data.
 * launchScanner stores the callback and options in fields and may fetch a location first.
 * startScanner then builds the scanner options and launches the scan intent. The result arrives
 * later through the activity event listener, which passes it to handleScanResult. That method runs
 * processImage on each page and processPdf on the PDF, then invokes the stored callback and clears
 * it. The callback, options and location are single fields, so a second launch before the first
 * returns replaces the first one's state.
 */
package com.tordenor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * React Native module for Google Document Scanner with structured result.
 */
public class DocumentScannerModule extends NativeDocumentScannerSpec {

  public static final String NAME = "DocumentScanner";
  private static final String TAG = "DocumentScannerModule";
  /**
   * Used both to start the scanner and to filter onActivityResult; results carrying any other
   * request code are ignored by the listener.
   */
  private static final int DOCUMENT_SCAN_REQUEST = 1001;
  /**
   * Request code passed to the location permission prompt.
   */
  private static final int LOCATION_PERMISSION_REQUEST = 1002;
  
  private final ReactApplicationContext reactContext;
  /**
   * Non-null only while a scan is pending; every completion path invokes it and then nulls it, so
   * the JavaScript callback fires at most once per launch.
   */
  private Callback scannerCallback;
  /**
   * Kept from launchScanner so that later asynchronous steps (page limit, quality, size limits,
   * EXIF and Base64 flags) read the same options.
   */
  private ReadableMap scannerOptions;
  /**
   * Set only by a successful location request and read by writeExifToFile; null means no GPS tags
   * are written.
   */
  private Location currentLocation;

  public DocumentScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;

    // Instance field initializers run after super() and before this body, so the listener is
    // already built here; registering it routes the scanner's activity result back to this module.
    reactContext.addActivityEventListener(activityEventListener);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @Override
  @ReactMethod
  public void launchScanner(ReadableMap options, Callback callback) {
    final Activity activity = getCurrentActivity();
    // Without an activity the scan cannot start, so the error is reported at once and the
    // pending-scan fields are left untouched.
    if (activity == null) {
      WritableMap errorResult = new WritableNativeMap();
      errorResult.putBoolean("error", true);
      errorResult.putString("errorMessage", "Activity doesn't exist");
      callback.invoke(errorResult);
      return;
    }

    this.scannerCallback = callback;
    this.scannerOptions = options;
    // Resetting the location keeps a previous scan's fix out of this scan's EXIF.
    this.currentLocation = null;

    // Check if we need to get location
    boolean includeLocationExif = options.hasKey("includeLocationExif") && options.getBoolean("includeLocationExif");
    if (includeLocationExif) {
      fetchLocationThenScan(activity);
    } else {
      startScanner(activity);
    }
  }

  /**
   * The scanner is always started, whatever the permission or location outcome. When permission is
   * missing, the prompt is shown, but this scan goes ahead at once without a location. With
   * permission, a high-accuracy fix is requested, and success, failure or a SecurityException all
   * lead to startScanner.
   */
  private void fetchLocationThenScan(Activity activity) {
    // Check permissions
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Request permission
      ActivityCompat.requestPermissions(activity,
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        LOCATION_PERMISSION_REQUEST);
      
      // Proceed without location for now
      startScanner(activity);
      return;
    }

    try {
      FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
      // The token is never cancelled, so the request runs until the provider completes it.
      CancellationTokenSource cts = new CancellationTokenSource();
      
      fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
        .addOnSuccessListener(location -> {
          // getCurrentLocation may succeed with a null location; in that case writeExifToFile
          // simply omits the GPS tags.
          currentLocation = location;
          startScanner(activity);
        })
        .addOnFailureListener(e -> {
          Log.w(TAG, "Failed to get location, proceeding without GPS", e);
          startScanner(activity);
        });
    } catch (SecurityException e) {
      Log.w(TAG, "Location permission denied", e);
      startScanner(activity);
    }
  }

  private void startScanner(Activity activity) {
    // Defaults to 10 pages. JavaScript numbers arrive as doubles, so 2.7 truncates to 2, and 0 or
    // -3 is clamped up to 1.
    int pageLimit = 10;
    if (scannerOptions != null && scannerOptions.hasKey("pageLimit")) {
      pageLimit = Math.max(1, (int) scannerOptions.getDouble("pageLimit"));
    }

    boolean galleryImportAllowed = false;
    if (scannerOptions != null && scannerOptions.hasKey("galleryImportAllowed")) {
      galleryImportAllowed = scannerOptions.getBoolean("galleryImportAllowed");
    }

    // Full mode is the default and is kept for any mode string other than "base" or
    // "base_with_filter".
    int scannerMode = GmsDocumentScannerOptions.SCANNER_MODE_FULL;
    if (scannerOptions != null && scannerOptions.hasKey("scannerMode")) {
      String mode = scannerOptions.getString("scannerMode");
      if ("base".equals(mode)) {
        scannerMode = GmsDocumentScannerOptions.SCANNER_MODE_BASE;
      } else if ("base_with_filter".equals(mode)) {
        scannerMode = GmsDocumentScannerOptions.SCANNER_MODE_BASE_WITH_FILTER;
      }
    }

    GmsDocumentScannerOptions.Builder optionsBuilder = new GmsDocumentScannerOptions.Builder()
      .setGalleryImportAllowed(galleryImportAllowed)
      .setPageLimit(pageLimit)
      .setScannerMode(scannerMode);

    // JPEG is always requested because pages are read back from their image URIs; PDF is added
    // only when includePdf is set.
    if (includePdf()) {
      optionsBuilder.setResultFormats(
        GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
        GmsDocumentScannerOptions.RESULT_FORMAT_PDF
      );
    } else {
      optionsBuilder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG);
    }

    GmsDocumentScanner scanner = GmsDocumentScanning.getClient(optionsBuilder.build());
    scanner.getStartScanIntent(activity)
      .addOnSuccessListener(intentSender -> {
        try {
          // Starting through the activity sends the result to onActivityResult with
          // DOCUMENT_SCAN_REQUEST, where the listener picks it up.
          activity.startIntentSenderForResult(intentSender, DOCUMENT_SCAN_REQUEST, null, 0, 0, 0);
        } catch (Exception e) {
          Log.e(TAG, "Error starting scanner", e);
          WritableMap errorResult = new WritableNativeMap();
          errorResult.putBoolean("error", true);
          errorResult.putString("errorMessage", e.getMessage());
          // The null check skips reporting if the pending callback has already been consumed.
          if (scannerCallback != null) {
            scannerCallback.invoke(errorResult);
            scannerCallback = null;
          }
        }
      })
      .addOnFailureListener(e -> {
        Log.e(TAG, "Error getting scan intent", e);
        WritableMap errorResult = new WritableNativeMap();
        errorResult.putBoolean("error", true);
        errorResult.putString("errorMessage", e.getMessage());
        if (scannerCallback != null) {
          scannerCallback.invoke(errorResult);
          scannerCallback = null;
        }
      });
  }

  private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // The listener sees every activity result of the host activity, so anything other than a
      // scan result is passed over.
      if (requestCode != DOCUMENT_SCAN_REQUEST) {
        return;
      }
      handleScanResult(resultCode, data);
    }
  };

  private void handleScanResult(int resultCode, Intent data) {
    // With no pending callback there is no one to report to, and the result is dropped.
    if (scannerCallback == null) return;

    // A cancelled scan is reported as didCancel rather than as an error.
    if (resultCode == Activity.RESULT_CANCELED) {
      WritableMap cancelResult = new WritableNativeMap();
      cancelResult.putBoolean("didCancel", true);
      scannerCallback.invoke(cancelResult);
      scannerCallback = null;
      return;
    }

    // Any other non-OK result code, or a missing intent, becomes a generic error.
    if (resultCode != Activity.RESULT_OK || data == null) {
      WritableMap errorResult = new WritableNativeMap();
      errorResult.putBoolean("error", true);
      errorResult.putString("errorMessage", "Scan failed");
      scannerCallback.invoke(errorResult);
      scannerCallback = null;
      return;
    }

    GmsDocumentScanningResult result = GmsDocumentScanningResult.fromActivityResultIntent(data);
    if (result == null) {
      WritableMap errorResult = new WritableNativeMap();
      errorResult.putBoolean("error", true);
      errorResult.putString("errorMessage", "Failed to get scan result");
      scannerCallback.invoke(errorResult);
      scannerCallback = null;
      return;
    }

    // Process pages
    WritableArray imagesArray = new WritableNativeArray();
    // A page that fails, or for which processImage returns null, is logged or skipped. The images
    // array can therefore hold fewer entries than there were scanned pages.
    for (GmsDocumentScanningResult.Page page : result.getPages()) {
      Uri imageUri = page.getImageUri();
      try {
        WritableMap imageData = processImage(imageUri);
        if (imageData != null) {
          imagesArray.pushMap(imageData);
        }
      } catch (Exception e) {
        Log.e(TAG, "Error processing image", e);
      }
    }

    // Build result: { images: [...], pdf: {...} }
    WritableMap scanResult = new WritableNativeMap();
    scanResult.putArray("images", imagesArray);

    // Process PDF if requested and available
    if (includePdf() && result.getPdf() != null) {
      try {
        WritableMap pdfData = processPdf(result.getPdf());
        if (pdfData != null) {
          scanResult.putMap("pdf", pdfData);
        }
      } catch (Exception e) {
        Log.e(TAG, "Error processing PDF", e);
      }
    }

    scannerCallback.invoke(scanResult);
    scannerCallback = null;
  }

  /**
   * Used both when choosing result formats and when reading the result; both calls read the same
   * stored options, so the two decisions agree.
   */
  private boolean includePdf() {
    return scannerOptions != null && scannerOptions.hasKey("includePdf") && scannerOptions.getBoolean("includePdf");
  }

  /**
   * Reads the scanner's PDF fully into memory and writes it to a new UUID-named file in the app
   * cache. It returns null when there is no activity or the stream cannot be opened. fileSize is
   * the number of bytes copied.
   */
  private WritableMap processPdf(GmsDocumentScanningResult.Pdf pdf) throws IOException {
    Activity activity = getCurrentActivity();
    if (activity == null) return null;

    ContentResolver contentResolver = activity.getContentResolver();
    Uri pdfUri = pdf.getUri();

    byte[] pdfData;
    try (InputStream inputStream = contentResolver.openInputStream(pdfUri)) {
      if (inputStream == null) return null;
      pdfData = readBytes(inputStream);
    }

    // Save to cache
    String fileName = UUID.randomUUID().toString() + ".pdf";
    File cacheDir = activity.getCacheDir();
    File outputFile = new File(cacheDir, fileName);

    try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
      outputStream.write(pdfData);
    }

    WritableMap pdfMap = new WritableNativeMap();
    pdfMap.putString("uri", Uri.fromFile(outputFile).toString());
    pdfMap.putInt("pageCount", pdf.getPageCount());
    pdfMap.putInt("fileSize", pdfData.length);
    pdfMap.putString("fileName", fileName);
    pdfMap.putString("type", "application/pdf");

    return pdfMap;
  }

  /**
   * Decodes the page, resizes it within the limits, and re-encodes it as JPEG at the requested
   * quality into a new cache file. It then optionally writes EXIF and adds Base64. It returns null
   * when there is no activity, the stream cannot be opened, or decoding fails.
   */
  private WritableMap processImage(Uri imageUri) throws IOException {
    WritableMap imageMap = new WritableNativeMap();
    
    Activity activity = getCurrentActivity();
    if (activity == null) return null;

    ContentResolver contentResolver = activity.getContentResolver();

    byte[] imageData;
    try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
      if (inputStream == null) return null;
      imageData = readBytes(inputStream);
    }

    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    decodeOptions.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
    if (bitmap == null) return null;

    // Resize if needed
    double maxWidth = (scannerOptions != null && scannerOptions.hasKey("maxWidth")) ? scannerOptions.getDouble("maxWidth") : 0;
    double maxHeight = (scannerOptions != null && scannerOptions.hasKey("maxHeight")) ? scannerOptions.getDouble("maxHeight") : 0;
    bitmap = resizeBitmapIfNeeded(bitmap, maxWidth, maxHeight);

    // Get quality
    double quality = (scannerOptions != null && scannerOptions.hasKey("quality")) ? scannerOptions.getDouble("quality") : 1.0;

    // Compress
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), outputStream);
    byte[] finalImageData = outputStream.toByteArray();
    outputStream.close();

    // Save to cache
    String fileName = UUID.randomUUID().toString() + ".jpg";
    File cacheDir = activity.getCacheDir();
    File outputFile = new File(cacheDir, fileName);
    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
      fileOutputStream.write(finalImageData);
    }

    // Handle EXIF - write to file if needed
    boolean includeExif = (scannerOptions != null && scannerOptions.hasKey("includeExif") && scannerOptions.getBoolean("includeExif"));

    WritableMap exifMap = null;
    if (includeExif) {
      // EXIF is written after the JPEG is on disk because ExifInterface edits the saved file; the
      // dimensions passed are the ones after resizing.
      exifMap = writeExifToFile(outputFile, bitmap.getWidth(), bitmap.getHeight());
    }

    // Get file size
    long fileSize = outputFile.length();

    // Build image object
    imageMap.putString("uri", Uri.fromFile(outputFile).toString());
    imageMap.putString("fileName", fileName);
    imageMap.putString("type", "image/jpeg");
    imageMap.putInt("width", bitmap.getWidth());
    imageMap.putInt("height", bitmap.getHeight());
    imageMap.putInt("fileSize", (int) fileSize);

    // Base64 if requested
    if (scannerOptions != null && scannerOptions.hasKey("includeBase64") && scannerOptions.getBoolean("includeBase64")) {
      // The in-memory JPEG lacks the EXIF just written, so the file is read back to build the
      // Base64.
      if (includeExif) {
        // Regenerate base64 from file with EXIF
        byte[] processedData;
        try (InputStream fileInputStream = new FileInputStream(outputFile)) {
          processedData = readBytes(fileInputStream);
        }
        imageMap.putString("base64", Base64.encodeToString(processedData, Base64.NO_WRAP));
      } else {
        imageMap.putString("base64", Base64.encodeToString(finalImageData, Base64.NO_WRAP));
      }
    }

    // EXIF metadata for response
    if (exifMap != null) {
      imageMap.putMap("exif", exifMap);
    }

    // The bitmap is recycled only after its width and height have been read for the result.
    bitmap.recycle();
    return imageMap;
  }

  /**
   * Stamps the saved JPEG with the current date, pixel size, device make and model, software name,
   * sRGB colour space and, when a location exists, GPS data. It mirrors these values into the map
   * returned to JavaScript. On IOException it logs and returns whatever the map holds so far,
   * which may list values that never reached the file.
   */
  private WritableMap writeExifToFile(File file, int imageWidth, int imageHeight) {
    WritableMap exifData = new WritableNativeMap();
    
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());

      // The EXIF date layout uses colons in the date part; Locale.US keeps the digits ASCII.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
      String dateString = sdf.format(new Date());
      
      exif.setAttribute(ExifInterface.TAG_DATETIME, dateString);
      exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateString);
      exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateString);
      exifData.putString("DateTimeOriginal", dateString);
      exifData.putString("DateTimeDigitized", dateString);

      exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(imageWidth));
      exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(imageHeight));
      exifData.putInt("PixelXDimension", imageWidth);
      exifData.putInt("PixelYDimension", imageHeight);

      String make = Build.MANUFACTURER;
      String model = Build.MODEL;
      exif.setAttribute(ExifInterface.TAG_MAKE, make);
      exif.setAttribute(ExifInterface.TAG_MODEL, model);
      exifData.putString("Make", make);
      exifData.putString("Model", model);

      // Falls back to the module name if the package lookup throws; otherwise it becomes the app's
      // package name.
      String software = NAME;
      try {
        software = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0).packageName;
      } catch (Exception e) {
        // ignore
      }
      exif.setAttribute(ExifInterface.TAG_SOFTWARE, software);
      exifData.putString("Software", software);

      exif.setAttribute(ExifInterface.TAG_COLOR_SPACE, String.valueOf(ExifInterface.COLOR_SPACE_S_RGB));
      exifData.putInt("ColorSpace", ExifInterface.COLOR_SPACE_S_RGB);

      if (currentLocation != null) {
        exif.setGpsInfo(currentLocation);
        exifData.putDouble("GPSLatitude", currentLocation.getLatitude());
        exifData.putDouble("GPSLongitude", currentLocation.getLongitude());
        exifData.putDouble("GPSAltitude", currentLocation.getAltitude());
        exifData.putDouble("GPSHorizontalAccuracy", currentLocation.getAccuracy());
        
        // GPS time is formatted in UTC, while the other dates above use the device's default time
        // zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        exifData.putString("GPSDateTimeUTC", utcFormat.format(new Date(currentLocation.getTime())));
      }

      // Attribute changes exist only in memory until this call writes them to the file.
      exif.saveAttributes();
    } catch (IOException e) {
      Log.e(TAG, "Error writing EXIF data", e);
    }

    return exifData;
  }

  /**
   * Reads to end of stream in 16 KB chunks and returns all the bytes. It does not close the
   * stream; the callers close it with try-with-resources.
   */
  private byte[] readBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    int len;
    while ((len = inputStream.read(buffer)) != -1) {
      byteBuffer.write(buffer, 0, len);
    }
    return byteBuffer.toByteArray();
  }

  /**
   * Scales to fit both limits while keeping the aspect ratio. For example, 4000x3000 with limits
   * 2000x2000 gives scales 0.5 and 0.667, and the smaller one yields 2000x1500. The same bitmap is
   * returned when either limit is not positive or the image already fits. When a new bitmap is
   * made, the original is recycled, so callers must use only the returned one.
   */
  private Bitmap resizeBitmapIfNeeded(Bitmap bitmap, double maxWidth, double maxHeight) {
    if (maxWidth <= 0 || maxHeight <= 0) return bitmap;
    
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    if (width <= maxWidth && height <= maxHeight) return bitmap;

    double widthScale = maxWidth / width;
    double heightScale = maxHeight / height;
    double scale = Math.min(widthScale, heightScale);

    int newWidth = (int) Math.floor(width * scale);
    int newHeight = (int) Math.floor(height * scale);

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    if (scaledBitmap != bitmap) {
      bitmap.recycle();
    }
    return scaledBitmap;
  }
}
