/*
 * Lists the two config modes, each mapped to a lowercase string value.
 */
package cn.valrorio.shop.pages.shop.share.modify.config

enum class ShareModifyConfigMode(val value: String) {
    Poster("poster"),
    Pricetag("pricetag")
}
