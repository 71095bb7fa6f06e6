/*
 * Lists the three modes in which a load may run.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

/**
 * 加载模式。
 */
internal enum class LoadMode {
    NORMAL,
    REFRESH,
    DIALOG,
}
