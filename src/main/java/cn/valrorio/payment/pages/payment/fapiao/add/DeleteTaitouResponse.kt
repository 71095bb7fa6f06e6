/*
 * Deletes a taitou by id for the runtime user through fapiaoService and returns the service's
 * response map.
 */
package cn.valrorio.payment.pages.payment.fapiao.add

import cn.valrorio.common.services.userService
import cn.valrorio.payment.services.fapiaoService

suspend fun deleteTaitouResponse(taitouId: Long): Map<String, Any> = fapiaoService.delTaitou(
    mapOf(
        "userId" to userService.getRuntimeUserId(),
        "id" to taitouId
    )
)
