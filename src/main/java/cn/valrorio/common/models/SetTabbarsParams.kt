/*
 * Mutable holder of a user id and a list of tab bar strings, defaulting to 0 and empty.
 */
package cn.valrorio.common.models

data class SetTabbarsParams(
    var userId: Long = 0L,
    var tabbars: List<String> = listOf(),
)
