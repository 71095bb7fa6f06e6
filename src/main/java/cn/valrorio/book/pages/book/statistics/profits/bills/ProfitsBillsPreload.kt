/*
 * Preloads the sold-item resources this page uses by delegating to preloadSoldItemResources.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import android.content.Context

import cn.valrorio.common.components.preloadSoldItemResources

internal suspend fun preloadProfitsBillsResources(context: Context) {
    preloadSoldItemResources(context)
}
