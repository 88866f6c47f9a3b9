/*
 * Robolectric shadows for React Native's JNI-backed maps: the values that the native side would
 * hold are kept in a Java map, so that the real ReadableNativeMap reads them back.
 */
package stubs.shadows;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The put methods write into one insertion-ordered map, and the three import methods read it back
 * in that order. The import side gets each value's type from typeOf in the array shadow.
 */
@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap extends ShadowHybridData {
  final Map<String, Object> values = new LinkedHashMap<>();

  @Implementation
  protected String[] importKeys() {
    return values.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return values.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    return values.values().stream().map(ShadowReadableNativeArray::typeOf).toArray();
  }

  @Implements(WritableNativeMap.class)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected void putBoolean(String key, boolean value) {
      values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
      values.put(key, (double) value);
    }

    @Implementation
    protected void putString(String key, String value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      values.put(key, value);
    }
  }
}
