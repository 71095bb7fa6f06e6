/*
 * Associates one module name with the route prefixes listed for it.
 */
package cn.valrorio.valrorio.util

internal data class RouteModulePrefixRule(
    val moduleName: String,
    val prefixes: List<String>
)
