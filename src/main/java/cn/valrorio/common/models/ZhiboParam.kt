/*
 * Matches ZhiboItem's fields, but adds payId and names the amount price.
 */
package cn.valrorio.common.models

data class ZhiboParam(
    var payId: String = "",
    var zhiboId: String = "",
    var name: String = "",
    var price: String = "",
    var status: String = "",
    var endTime: String = ""
)
