/*
 * Sends an update for one taitou through fapiaoService, tagged with the runtime user id, and
 * returns the service's response map.
 */
package cn.valrorio.payment.pages.payment.fapiao.add

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.payment.services.fapiaoService

/**
 * Each field is trimmed before it is sent, and the tax number goes under the "number" key.
 */
suspend fun saveTaitouResponse(taitouId: Long, nameDelegate: MutableState<String>, taxNoDelegate: MutableState<String>, phoneDelegate: MutableState<String>, emailDelegate: MutableState<String>): Map<String, Any> = fapiaoService.uptTaitou(
    mapOf(
        "userId" to userService.getRuntimeUserId(),
        "id" to taitouId,
        "name" to nameDelegate.value.trim(),
        "number" to taxNoDelegate.value.trim(),
        "phone" to phoneDelegate.value.trim(),
        "email" to emailDelegate.value.trim()
    )
)
