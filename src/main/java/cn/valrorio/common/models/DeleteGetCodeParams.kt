/*
 * Mutable holder of a single phone string, empty by default.
 */
package cn.valrorio.common.models

data class DeleteGetCodeParams(
    var phone: String = "",
)
