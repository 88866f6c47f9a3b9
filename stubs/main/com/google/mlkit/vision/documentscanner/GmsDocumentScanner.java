/*
 * Stand-in for ML Kit's document scanner client (no registry serves the scanner, a device: the camera
 * screen). Its start intent, action ACTION_SCAN for this app, carries the options as the extras
 * "pageLimit", "galleryImportAllowed", "scannerMode" and "resultFormats"; the screen that plays the
 * scanner answers with the result extras that GmsDocumentScanningResult names.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
  public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

  private final GmsDocumentScannerOptions options;

  GmsDocumentScanner(GmsDocumentScannerOptions options) {
    this.options = options;
  }

  public Task<IntentSender> getStartScanIntent(Activity activity) {
    Intent intent = new Intent(ACTION_SCAN).setPackage(activity.getPackageName())
      .putExtra("pageLimit", options.pageLimit)
      .putExtra("galleryImportAllowed", options.galleryImportAllowed)
      .putExtra("scannerMode", options.scannerMode)
      .putExtra("resultFormats", options.resultFormats);
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
  }
}
