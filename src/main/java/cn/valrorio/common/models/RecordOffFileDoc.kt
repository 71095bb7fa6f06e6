/*
 * Holds offFile as an untyped list, defaulting to an empty list.
 */
package cn.valrorio.common.models

data class RecordOffFileDoc(
        var offFile: List<Any> = listOf()
)
