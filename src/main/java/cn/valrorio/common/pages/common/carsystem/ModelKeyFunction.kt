/*
 * Turns a key function over index and model into one over index alone by looking the model up in
 * items.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModel

internal class ModelKeyFunction(
    private val key: (Int, CarModel) -> Any,
    private val items: List<CarModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
