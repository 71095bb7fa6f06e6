/*
 * Typed corp entry whose mutable selected flag starts false beside id, status, name and
 * registerNumber.
 */
package cn.valrorio.common.models

data class BindCorpItem(
    var id: Long = 0,
    var status: Int = 0,
    var name: String = "",
    var registerNumber: String = "",
    var selected: Boolean = false
)
