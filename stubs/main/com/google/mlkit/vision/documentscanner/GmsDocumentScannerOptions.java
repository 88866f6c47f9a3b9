/*
 * Stand-in for ML Kit's document scanner options: no registry serves the scanner, a device's camera
 * screen. It keeps what the module sets; GmsDocumentScanner hands it to the scanning screen.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
  public static final int SCANNER_MODE_FULL = 1;
  public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;
  public static final int SCANNER_MODE_BASE = 3;
  public static final int RESULT_FORMAT_JPEG = 101;
  public static final int RESULT_FORMAT_PDF = 102;

  boolean galleryImportAllowed;
  int pageLimit;
  int scannerMode = SCANNER_MODE_FULL;
  int[] resultFormats = {RESULT_FORMAT_JPEG};

  public static class Builder {
    private final GmsDocumentScannerOptions options = new GmsDocumentScannerOptions();

    public Builder setGalleryImportAllowed(boolean allowed) {
      options.galleryImportAllowed = allowed;
      return this;
    }

    public Builder setPageLimit(int pageLimit) {
      options.pageLimit = pageLimit;
      return this;
    }

    public Builder setScannerMode(int scannerMode) {
      options.scannerMode = scannerMode;
      return this;
    }

    public Builder setResultFormats(int format, int... more) {
      options.resultFormats = new int[more.length + 1];
      options.resultFormats[0] = format;
      System.arraycopy(more, 0, options.resultFormats, 1, more.length);
      return this;
    }

    public GmsDocumentScannerOptions build() {
      return options;
    }
  }
}
