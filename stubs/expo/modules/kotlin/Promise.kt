// Stand-in for the Expo modules runtime (the host that loads this module), which can't be built
// here: the promise a host hands each AsyncFunction, and the context it gives a module.
package expo.modules.kotlin

import android.content.Context

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>) -> Unit)
