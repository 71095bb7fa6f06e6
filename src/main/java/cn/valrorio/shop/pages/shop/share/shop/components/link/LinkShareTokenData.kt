/*
 * Immutable link-share payload of strings, a boolean flag and nested mini-program data; strings
 * default to empty, the flag to false.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

data class LinkShareTokenData(
    val href: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val mpImageUrl: String = "",
    val title: String = "",
    val dyCheck: Boolean = false,
    val miniProgram: LinkShareMiniProgramData = LinkShareMiniProgramData()
)
