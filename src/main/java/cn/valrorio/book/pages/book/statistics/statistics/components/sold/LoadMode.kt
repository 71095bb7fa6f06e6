package cn.valrorio.book.pages.book.statistics.statistics.components.sold

/**
 * Selects how a sold-statistics load runs: normal, reload, or inside a dialog.
 */
enum class LoadMode {
    NORMAL, // 普通加载模式
    REFRESH, // 重新加载模式
    DIALOG, // 弹窗加载模式
}
