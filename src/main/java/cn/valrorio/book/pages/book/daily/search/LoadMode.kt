package cn.valrorio.book.pages.book.daily.search

/**
 * 描述： 搜索页加载动画类型
 */
enum class LoadMode { NORMAL, REFRESH, DIALOG }
