package cn.valrorio.msg.services

import cn.valrorio.common.services.shopService

//加入店铺后，切换到该店铺
suspend fun selectStoreForJoinReply(storeId: Long): Boolean = shopService.selectShop(storeId)
