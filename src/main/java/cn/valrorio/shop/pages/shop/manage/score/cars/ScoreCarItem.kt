/*
 * Pairs a shop car with its score tip and raw map, all with defaults.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.ShopCar

internal data class ScoreCarItem(val car: ShopCar = ShopCar(), val score: ScoreTip = ScoreTip(), val raw: Map<String, Any?> = emptyMap())
