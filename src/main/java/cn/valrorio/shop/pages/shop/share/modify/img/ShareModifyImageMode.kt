/*
 * Three image modes, each carrying a lowercase string value.
 */
package cn.valrorio.shop.pages.shop.share.modify.img

enum class ShareModifyImageMode(val value: String) {
    Poster("poster"), Pricetag("pricetag"), Video("video")
}
