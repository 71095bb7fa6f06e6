/*
 * Immutable wholesale action outcome; by default success is false, and the message and data are
 * empty.
 */
package cn.valrorio.discover.services

data class WholesaleActionResult(
    val success: Boolean = false,
    val message: String = "",
    val data: Map<String, Any?> = emptyMap()
)
