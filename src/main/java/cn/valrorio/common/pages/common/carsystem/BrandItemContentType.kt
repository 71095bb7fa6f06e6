/*
 * Gives every brand row the same content type, "brand", so lazy-list rows can reuse one another.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarBrand

internal class BrandItemContentType(
    private val items: List<CarBrand>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "brand"
    }
}
