/*
 * Wraps a target name, which defaults to an empty string.
 */
package cn.valrorio.book.pages.book.car.procedure

internal data class ProcedureTargetData(
    val name: String = ""
)
