/*
 * Groups four string fields, each empty when not supplied.
 */
package cn.valrorio.shop.services

data class ShareCarSourceQr(
    val qrcode1: String = "",
    val qrcode2: String = "",
    val href: String = "",
    val href2: String = "",
)
