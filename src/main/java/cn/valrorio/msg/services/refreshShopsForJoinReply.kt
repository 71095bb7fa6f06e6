package cn.valrorio.msg.services

import cn.valrorio.common.services.shopService

//加入店铺后，刷新店铺列表
suspend fun refreshShopsForJoinReply(): Boolean = shopService.refreshShopsFromRemote()
