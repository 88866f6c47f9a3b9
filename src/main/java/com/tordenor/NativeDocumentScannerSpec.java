/*
 * Abstract base that fixes the "DocumentScanner" module name and the JavaScript-facing
 * launchScanner(options, callback) method; DocumentScannerModule extends it and implements the
 * scan.
 */
package com.tordenor;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDocumentScannerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DocumentScanner";

  public NativeDocumentScannerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void launchScanner(ReadableMap options, Callback callback);
}
