package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger

private const val PAGE_SIZE = 20
private const val MAX_RETRY = 2

private val logger = Logger("AdjustPriceCars")

private const val DOWNLOAD_IMAGE_PREFIX = "https://download.example/img/"

private const val ROUTE_FILTER = "pages/book/common/filter/filter"

private const val ROUTE_SEARCH_SELECTOR =
    "pages/book/common/search_selector/search_selector"

private const val ROUTE_CARSYSTEM = "pages/common/carsystem/carsystem"

// States kept per cache key so they survive leaving and re-entering the screen.
private val adjustPriceStoreCarsStateCache = mutableMapOf<String, AdjustPriceStoreCarsState>()

private val neutralCarsSortValues = setOf("不限", "全部", "最新上架")

private val neutralCarsFilterValues = setOf("不限", "全部")

@Composable
fun rememberAdjustPriceStoreCarsState(
    cacheKey: String = ""
): AdjustPriceStoreCarsState {
    return remember(cacheKey) {
        // A blank key is never cached, so its state lives only while this call stays in
        // composition and starts fresh on re-entry.
        if (cacheKey.isBlank()) {
            AdjustPriceStoreCarsState()
        } else {
            // Every caller with the same key shares one instance until it is cleared.
            adjustPriceStoreCarsStateCache.getOrPut(cacheKey) {
                AdjustPriceStoreCarsState()
            }
        }
    }
}

fun clearAdjustPriceStoreCarsStateCache(cacheKey: String) {
    // Later lookups with this key build a new state.
    adjustPriceStoreCarsStateCache.remove(cacheKey)
}
