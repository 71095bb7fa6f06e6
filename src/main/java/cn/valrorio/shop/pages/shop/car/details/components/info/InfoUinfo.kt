/*
 * Holds a user's contact and profile fields; strings default to empty and userId to 0.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class InfoUinfo(
    val wx: String = "",
    val phone: String = "",
    val portraitUrl: String = "",
    val nickname: String = "",
    val userId: Long = 0,
)
