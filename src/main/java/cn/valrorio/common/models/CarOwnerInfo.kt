/*
 * Read-only owner contact record whose fields all default to empty or false, so a no-argument
 * instance is valid.
 */
package cn.valrorio.common.models

data class CarOwnerInfo(
    val wx: String = "",
    val phone: String = "",
    val sex: String = "",
    val nickname: String = "",
    val wechat: String = "",
    val hadWx: Boolean = false,
    val remarks: String = "",
    val imgList: List<String> = listOf()
)
