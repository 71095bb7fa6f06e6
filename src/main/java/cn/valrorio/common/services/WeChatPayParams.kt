/*
 * Fields for a WeChat pay request; pay(WeChatPayParams) fills a blank appId or partnerId from
 * manifest values.
 */
package cn.valrorio.common.services

data class WeChatPayParams(
    val appId: String = "",
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timeStamp: String,
    val packageValue: String,
    val sign: String,
    val signType: String = "",
    val extData: String = "",
)
