/*
 * Holds one map event: a type string and a target map of nullable values.
 */
package cn.valrorio.common.components

data class TiandiMapListenEvent(
    val type: String,
    val target: Map<String, Any?>
)
