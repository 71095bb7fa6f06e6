/*
 * Asks shopService to reload shops from remote and returns its Boolean result.
 */
package cn.valrorio.shop.pages.home

import cn.valrorio.common.services.shopService

internal suspend fun refreshedShops(): Boolean =
    shopService.refreshShopsFromRemote()
