package cn.valrorio.common.utils

/**
 * 事件观测统计实体。
 *
 * 用途说明：
 *   该实体只保存 key 级别的 listener、fire、callback error 等摘要。
 */
data class EventObserveRecord(
    val key: String,
    var listenerCount: Int = 0,
    var onCount: Int = 0,
    var offCount: Int = 0,
    var offAllCount: Int = 0,
    var fireCount: Int = 0,
    var onceCount: Int = 0,
    var callbackErrorCount: Int = 0,
    var lastSubscriptionId: String = "",
    var lastFireAt: Long = 0,
    var lastFireListenerCount: Int = 0,
    var lastTraceId: String = ""
)
