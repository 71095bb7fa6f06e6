/*
 * Groups province, city and address strings, each empty until assigned.
 */
package cn.valrorio.common.models

data class RecordAddressDoc(
    var province: String = "",
    var city: String = "",
    var address: String = ""
)
