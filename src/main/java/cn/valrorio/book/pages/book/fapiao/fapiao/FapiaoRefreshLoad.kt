/*
 * Reloads the fapiao page by running loadPage in Refresh mode.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

/**
 * 以刷新模式读取页面。
 */
internal suspend fun FapiaoPageState.refreshFapiaoPage() {
    loadPage(FapiaoLoadMode.Refresh)
}
