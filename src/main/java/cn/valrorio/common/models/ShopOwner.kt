/*
 * Shop owner contact and profile fields; userId here is Int, while SetTabbarsParams uses Long.
 */
package cn.valrorio.common.models

data class ShopOwner(
    val phone: String = "",
    val portraitUrl: String = "",
    val identity: String = "",
    val nickname: String = "",
    val userId: Int = 0
)
