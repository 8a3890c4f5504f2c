// Stand-in for the Expo modules runtime (the host that loads this module), which can't be built
// here: a module and the definition through which a host looks up and calls its functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  var onDestroy: () -> Unit = {}

  fun call(function: String, args: List<Any?>, promise: Promise) = functions.getValue(function)(args, promise)
}

class ModuleDefinitionBuilder(val data: ModuleDefinitionData) {
  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    data.functions[name] = { _, promise -> body(promise) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
    // Expo converts and checks each argument. Here args[0] is passed on unconverted, and the
    // erased cast checks nothing.
    data.functions[name] = { args, promise -> body(args[0] as A, promise) }
  }

  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionData().also { ModuleDefinitionBuilder(it).block() }
