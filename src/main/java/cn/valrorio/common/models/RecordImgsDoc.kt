/*
 * Holds imgs as an untyped list, so its elements can be any value.
 */
package cn.valrorio.common.models

data class RecordImgsDoc(
        var imgs: List<Any> = listOf()
)
