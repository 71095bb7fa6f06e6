package cn.valrorio.book.pages.home.components

/**
 * 首页首屏数据加载允许的最长悬而未决时间。
 *
 * 单位：毫秒。
 */
internal const val HOME_LOADING_MAX_DURATION_MS: Long = 5_000L
