/*
 * Wraps one code string; its default lets the class be built with no arguments.
 */
package cn.valrorio.common.services

data class CheckCodeResult(
    val code: String = ""
)
