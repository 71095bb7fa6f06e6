/*
 * Holds three mutable strings, each defaulting to empty, compared by value.
 */
package cn.valrorio.common.models

data class BillUpdatedInfo(
    var userId: String = "",
    var name: String = "",
    var date: String = ""
)
