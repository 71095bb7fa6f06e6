/*
 * Suspends while it fetches the sold-statistics filter options as a map.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import cn.valrorio.book.services.bookStatisticsSoldService

suspend fun fetchFilterSource(): Map<String, Any> = bookStatisticsSoldService.getDelFilters()
