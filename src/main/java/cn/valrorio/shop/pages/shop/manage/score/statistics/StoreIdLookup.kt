/*
 * Reads the store id from shopService and converts it to Int.
 */
package cn.valrorio.shop.pages.shop.manage.score.statistics

import cn.valrorio.common.services.shopService

internal fun lookupStoreId(): Int {
    return shopService.getStoreId().toInt()
}
