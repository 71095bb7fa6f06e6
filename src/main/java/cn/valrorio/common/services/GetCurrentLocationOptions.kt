/*
 * Options for a current-location request: a force flag and a tag.
 */
package cn.valrorio.common.services

data class GetCurrentLocationOptions(
    val force: Boolean = false,
    val tag: String = "",
)
