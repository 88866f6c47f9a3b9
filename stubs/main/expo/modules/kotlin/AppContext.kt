/*
 * Stand-in for Expo's AppContext and Promise (expo-modules-core cannot be built here): the context
 * that the host gives the module, and the promise through which an AsyncFunction answers. A
 * rejection reaches the host as a CodedException with the code and message given.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
