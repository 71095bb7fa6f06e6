/*
 * Names three load modes as plain constants that carry no extra data.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal enum class FapiaoLoadMode {
    Dialog,
    Refresh,
    More,
}
