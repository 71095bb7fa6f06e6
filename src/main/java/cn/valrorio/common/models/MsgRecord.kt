/*
 * Immutable message holder; every field has a default, so it can be built without arguments.
 */
package cn.valrorio.common.models

data class MsgRecord(
    val id: Long = 0,
    val type: String = "",
    val title: String = "",
    val icon: String = "",
    val content: String = "",
    val date: String = "",
    val count: Int = 0,
)
