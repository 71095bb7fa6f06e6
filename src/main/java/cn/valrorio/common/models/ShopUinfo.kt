/*
 * Holds a user's contact and profile fields, each defaulting to empty text or zero.
 */
package cn.valrorio.common.models

data class ShopUinfo(
    val wx: String = "",
    val phone: String = "",
    val portraitUrl: String = "",
    val nickname: String = "",
    val userId: Int = 0,
)
