/*
 * Gives every index the same content type, "model", so all items share one type.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModel

internal class ModelContentType(
    private val items: List<CarModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val model = items[index]
        return "model"
    }
}
