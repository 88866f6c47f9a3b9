/*
 * Robolectric shadows for React Native's JNI-backed arrays: the values that the native side would
 * hold are kept in a Java list, so that the real ReadableNativeArray reads them back.
 */
package stubs.shadows;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ReadableNativeArray.class)
public class ShadowReadableNativeArray extends ShadowHybridData {
  final List<Object> values = new ArrayList<>();

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    return value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
  }

  @Implementation
  protected Object[] importArray() {
    return values.toArray();
  }

  @Implementation
  protected Object[] importTypeArray() {
    return values.stream().map(ShadowReadableNativeArray::typeOf).toArray();
  }

  @Implements(WritableNativeArray.class)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
      values.add(value);
    }
  }
}
