/*
 * Hands React Native the scanner module: getModule builds a DocumentScannerModule only for the
 * "DocumentScanner" name, and getReactModuleInfoProvider describes it as a lazily created
 * TurboModule.
 */
package com.tordenor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class DocumentScannerPackage extends TurboReactPackage {
  @Nullable
  @Override
  public NativeModule getModule(@NonNull String name, @NonNull ReactApplicationContext reactContext) {
    // Other names return null so that other packages can supply those modules.
    if (name.equals(DocumentScannerModule.NAME)) {
      return new DocumentScannerModule(reactContext);
    } else {
      return null;
    }
  }

  @NonNull
  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The map key and module name here must match the name that getModule checks.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
        DocumentScannerModule.NAME,
        new ReactModuleInfo(
          DocumentScannerModule.NAME,
          DocumentScannerModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          true, // hasConstants
          false, // isCxxModule
          true // isTurboModule
        ));
      return moduleInfos;
    };
  }
}
