/*
 * Holds five string fields, each defaulted so the class builds without arguments.
 */
package cn.valrorio.common.models

data class ZhiboItem(
    var zhiboId: String = "",
    var name: String = "",
    var money: String = "",
    var status: String = "",
    var endTime: String = ""
)
