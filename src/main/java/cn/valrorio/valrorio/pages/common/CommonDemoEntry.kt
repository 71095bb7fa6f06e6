/*
 * Holds a title, a route name and a params map that defaults to empty.
 */
package cn.valrorio.valrorio.pages.common

data class CommonDemoEntry(
    val title: String,
    val routeName: String,
    val params: Map<String, Any> = emptyMap()
)
