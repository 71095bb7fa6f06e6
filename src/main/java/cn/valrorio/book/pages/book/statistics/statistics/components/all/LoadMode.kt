package cn.valrorio.book.pages.book.statistics.statistics.components.all

/** 加载模式：NORMAL=正常模式，REFRESH=刷新，DIALOG=对话框 */
internal enum class LoadMode { NORMAL, REFRESH, DIALOG }
