/*
 * Names three request modes, NORMAL, REFRESH and DIALOG, with no data or behaviour attached to any
 * of them.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

/**
 * 请求模式
 */
internal enum class LoadMode {
    NORMAL,
    REFRESH,
    DIALOG,
}
