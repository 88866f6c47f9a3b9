/*
 * Stand-in for ML Kit's document scanning result (no registry serves the scanner, a device). The
 * scanner puts into its result intent EXTRA_PAGES, an ArrayList of the page images' Uris in order;
 * EXTRA_PDF, the PDF's Uri, when a PDF was asked for; and EXTRA_PDF_PAGE_COUNT, its page count.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
  public static final String EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.PAGES";
  public static final String EXTRA_PDF = "com.google.mlkit.vision.documentscanner.PDF";
  public static final String EXTRA_PDF_PAGE_COUNT = "com.google.mlkit.vision.documentscanner.PDF_PAGE_COUNT";

  private final List<Page> pages = new ArrayList<>();
  private Pdf pdf;

  /** Null when the intent holds no pages, as for an intent that is no scanning result. */
  public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
    ArrayList<Uri> uris = data.getParcelableArrayListExtra(EXTRA_PAGES);
    if (uris == null || uris.isEmpty()) return null;
    GmsDocumentScanningResult result = new GmsDocumentScanningResult();
    for (Uri uri : uris) result.pages.add(new Page(uri));
    Uri pdfUri = data.getParcelableExtra(EXTRA_PDF);
    if (pdfUri != null) result.pdf = new Pdf(pdfUri, data.getIntExtra(EXTRA_PDF_PAGE_COUNT, uris.size()));
    return result;
  }

  public List<Page> getPages() {
    return pages;
  }

  public Pdf getPdf() {
    return pdf;
  }

  public static class Page {
    private final Uri imageUri;

    Page(Uri imageUri) {
      this.imageUri = imageUri;
    }

    public Uri getImageUri() {
      return imageUri;
    }
  }

  public static class Pdf {
    private final Uri uri;
    private final int pageCount;

    Pdf(Uri uri, int pageCount) {
      this.uri = uri;
      this.pageCount = pageCount;
    }

    public Uri getUri() {
      return uri;
    }

    public int getPageCount() {
      return pageCount;
    }
  }
}
