/*
 * Turns a key function of (index, brand) into a per-index key lookup over the brand list.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarBrand

internal class BrandItemKey(
    private val key: (Int, CarBrand) -> Any,
    private val items: List<CarBrand>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
