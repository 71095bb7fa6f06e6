/*
 * Groups a route key with its entry list and render version in one value.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import cn.valrorio.book.pages.book.car.heche.HecheEntry

internal data class HechePageSnapshot(
    val routeKey: String,
    val hecheList: List<HecheEntry>,
    val renderVersion: Int
)
