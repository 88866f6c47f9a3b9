/*
 * Stand-in for ML Kit's document scanner entry point (no registry serves the scanner, a device).
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }
}
