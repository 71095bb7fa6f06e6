/*
 * Holds four boolean flags, each true unless passed otherwise.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal data class FapiaoPermission(
    val getSg: Boolean = true,
    val getXs: Boolean = true,
    val getZzs: Boolean = true,
    val getOw: Boolean = true,
)
