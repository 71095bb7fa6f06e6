/*
 * Reloads the fapiao page by running loadPage in Dialog mode.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

/**
 * 响应重新加载事件，以对话框模式读取页面。
 */
internal suspend fun FapiaoPageState.reloadFapiaoPage() {
    loadPage(FapiaoLoadMode.Dialog)
}
