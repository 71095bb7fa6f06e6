package cn.valrorio.msg.services

import cn.valrorio.common.services.shopService

//设置当前店铺
suspend fun selectStoreForNavigation(storeId: Long): Boolean = shopService.selectShop(storeId)
