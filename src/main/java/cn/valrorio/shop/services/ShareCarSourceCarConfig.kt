/*
 * Holds a list of strings and one string field, both empty by default.
 */
package cn.valrorio.shop.services

data class ShareCarSourceCarConfig(
    val list: List<String> = emptyList(),
    val changkuangao: String = "",
)
