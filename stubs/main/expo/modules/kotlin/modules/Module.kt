/*
 * Stand-in for Expo's module host (expo-modules-core cannot be built here). A definition keeps the
 * module's Name and its Function and AsyncFunction bodies by name; the host calls them by name: a
 * Function at once, an AsyncFunction off the main thread, as Expo does, with a Promise that settles
 * the future the host gets back.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.Promise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

abstract class Module {
  var appContext = AppContext(null)

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, () -> Any?>()
  private val asyncFunctions = HashMap<String, (Array<out Any?>, Promise) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = body
  }

  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as A, promise) }
  }

  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise) }
  }

  fun call(name: String): Any? = functions.getValue(name)()

  fun callAsync(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    val body = asyncFunctions.getValue(name)
    asyncQueue.execute {
      try {
        body(args, promise)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
    return result
  }

  private companion object {
    val asyncQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
  }
}
