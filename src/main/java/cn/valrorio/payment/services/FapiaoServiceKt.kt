/*
 * Holds process-wide objects: the service singleton plus one shared taitou sync state and one
 * shared list sync state.
 */
@file:JvmName("FapiaoServiceKt")

package cn.valrorio.payment.services

import cn.valrorio.payment.models.FapiaoListSyncState
import cn.valrorio.payment.models.FapiaoTaitouSyncState

/**
 * 全局单例
 */
val fapiaoService: FapiaoService = FapiaoService.getInstance()

val fapiaoTaitouSyncState = FapiaoTaitouSyncState()

val fapiaoListSyncState = FapiaoListSyncState()
