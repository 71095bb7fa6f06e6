/*
 * Exposes clearSelectedParams as a singleton (StockFilterParams) -> Unit function object.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.models.StockFilterParams

internal object StockFilterClearSelectedParams : (StockFilterParams) -> Unit {
    override fun invoke(params: StockFilterParams) {
        clearSelectedParams(params)
    }
}
