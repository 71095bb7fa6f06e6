/*
 * Describes one toast by id, title, display duration and type.
 */
package cn.valrorio.common.utils

data class UniToastData(
    val id: Long,
    val title: String,
    val duration: Long,
    val type: UniToastType,
)
