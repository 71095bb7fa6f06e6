/*
 * Holds two boolean flags, both false by default, and a status string.
 */
package cn.valrorio.common.models

data class ContractInfo(
    var fadada: Boolean = false,
    var esign: Boolean = false,
    var status: String = ""
)
