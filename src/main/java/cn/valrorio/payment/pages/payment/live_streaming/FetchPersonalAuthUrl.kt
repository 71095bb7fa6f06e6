package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.services.paymentService

// The first two arguments keep their defaults; the flag is passed as false.
internal suspend fun fetchPersonalAuthUrl(): Map<String, Any?>? =
    paymentService.getPersonalAuth2Url(free = false)
