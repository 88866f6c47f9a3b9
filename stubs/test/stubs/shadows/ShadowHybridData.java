/*
 * Robolectric shadows for fbjni's HybridData and React Native's ReactBridge: both load JNI libraries,
 * which are not here. The maps and arrays above them keep their values in Java instead.
 */
package stubs.shadows;

import com.facebook.jni.HybridData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HybridData.class)
public class ShadowHybridData {
  @Implementation
  protected static void __staticInitializer__() {}

  @Implements(className = "com.facebook.react.bridge.ReactBridge")
  public static class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {}
  }
}
