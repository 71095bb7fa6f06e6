/*
 * Keeps an in-process publish/subscribe registry keyed by string. on stores a callback under a
 * generated id, fire calls a copy of the key's callbacks one by one, and off or once removes them.
 * Three concurrent maps hold the shared state: callbacks per key, one mutable observation record
 * per key, and sticky payloads waiting for consumeSticky. Each on, off, fire and once also updates
 * that key's record and the global totals, which keep counting when verbose logging is off.
 */
package cn.valrorio.common.utils

import cn.valrorio.core.utils.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * 事件总线工具（轻量发布/订阅）
 *
 * 触发方式：调用 `EventUtil.fire(key, data?)`，订阅方通过 `on` 订阅。
 *
 * 细粒度取消订阅：`on` 返回订阅 ID，可通过 `off(key, subscriptionId)` 精确解绑单个订阅者，
 * 避免同一 key 下多个组件互相误伤。
 *
 * 粘性事件：`fireSticky`/`fireStickyRetained` 缓存载荷，由 `consumeSticky` 读取并移除。
 *
 * 控制台观测：
 * - `setObserveVerbose(true)` 输出逐次 on/off/fire 日志（默认开启）；
 * - 关闭后只记录聚合统计，可通过 `getObserveSnapshot()` 读取，`resetObserveStats()` 清零。
 */
object EventUtil {
    /** 观测开关：开启后输出详细逐次日志。 */
    private var observeVerbose: Boolean = true
    private val logger = Logger("EventUtil")

    private const val SUBSCRIPTION_PREFIX = "sub"
    private const val TRACE_PREFIX = "trace"

    /**
     * Appended to every subscription id so that two ids made for the same key in the same
     * millisecond still differ; it is changed only inside the synchronized createSubscriptionId.
     */
    @Volatile
    private var subscriptionSeed: Long = 0L

    @Volatile
    private var traceSeed: Long = 0L

    @Volatile
    private var totalOnCount: Int = 0

    @Volatile
    private var totalOffCount: Int = 0

    @Volatile
    /** 累计“整键移除”次数（off(key) 且 subscriptionId 为空）。 */
    private var totalOffAllCount: Int = 0

    @Volatile
    private var totalFireCount: Int = 0

    @Volatile
    private var totalOnceCount: Int = 0

    @Volatile
    private var totalCallbackErrorCount: Int = 0

    /** 事件 key -> (subscriptionId -> 回调)。 */
    private val callbacks = ConcurrentHashMap<String, ConcurrentHashMap<String, (Any?) -> Unit>>()
    /** 每个事件 key 的观测聚合数据，只保留最新状态。 */
    private val observeRecords = ConcurrentHashMap<String, EventObserveRecord>()
    /** 每个事件 key 待消费的粘性载荷。 */
    private val pendingPayloads = ConcurrentHashMap<String, PendingEventPayload>()

    /**
     * Builds ids of the form sub_<key>_<millis>_<seed>, e.g. sub_login_1700000000000_3 for key
     * login; off treats the last two underscore parts as millis and seed, so keys may themselves
     * contain underscores.
     */
    @Synchronized
    private fun createSubscriptionId(key: String): String {
        subscriptionSeed += 1L
        return "${SUBSCRIPTION_PREFIX}_${key}_${System.currentTimeMillis()}_$subscriptionSeed"
    }

    private fun createTraceId(key: String): String {
        traceSeed += 1L
        return "${TRACE_PREFIX}_${key}_${System.currentTimeMillis()}_$traceSeed"
    }

    /**
     * Creates the record on first use, so fire and once leave a record even for a key nobody
     * subscribed to; records stay until resetObserveStats.
     */
    private fun ensureObserveRecord(key: String): EventObserveRecord {
        return observeRecords.getOrPut(key) { EventObserveRecord(key = key) }
    }

    private fun getActiveSubscriptionCount(): Int {
        return callbacks.values.sumOf { it.size }
    }

    private fun observeInfo(message: String, data: Any? = null) {
        // 关闭 observeVerbose 时仅更新聚合统计，不输出逐次日志。
        if (!observeVerbose) return
        logger.info("EventUtil $message", data)
    }

    /**
     * The switch itself is logged through the logger directly, so this message appears whether
     * verbose is turned on or off.
     */
    fun setObserveVerbose(enabled: Boolean) {
        observeVerbose = enabled
        logger.info("EventUtil [OBSERVE] verbose=" + if (enabled) "on" else "off")
    }

    /**
     * Clears statistics only: subscriptions and sticky payloads survive, so activeKeyCount and
     * activeSubscriptionCount are unchanged by a reset.
     */
    fun resetObserveStats() {
        observeRecords.clear()
        totalOnCount = 0
        totalOffCount = 0
        totalOffAllCount = 0
        totalFireCount = 0
        totalOnceCount = 0
        totalCallbackErrorCount = 0
        observeInfo("[OBSERVE] stats reset", null)
    }

    fun getObserveSnapshot(): EventObserveSnapshot {
        // Copies each record so the returned snapshot does not change when later calls mutate the
        // live records.
        val records = observeRecords.values.map { it.copy() }
        return EventObserveSnapshot(
            activeKeyCount = callbacks.size,
            observedKeyCount = observeRecords.size,
            activeSubscriptionCount = getActiveSubscriptionCount(),
            totalOnCount = totalOnCount,
            totalOffCount = totalOffCount,
            totalOffAllCount = totalOffAllCount,
            totalFireCount = totalFireCount,
            totalOnceCount = totalOnceCount,
            totalCallbackErrorCount = totalCallbackErrorCount,
            records = records
        )
    }

    /**
     * on：绑定订阅
     * 回调抛出的异常会被记录，不会中断后续订阅者。
     *
     * @param key 事件 key（建议按业务收敛，便于 fire/once 统一管理）
     * @param callback 事件回调（data 需要自行做类型断言）
     * @return subscriptionId：用于 off(key, subscriptionId) 精确解绑
     */
    fun on(key: String, callback: (Any?) -> Unit): String {
        // on：同一 key 下允许存在多个订阅者，返回 subscriptionId 供 off 精确解绑
        val subscriptionId = createSubscriptionId(key)
        // compute creates the key's map and inserts the callback as one atomic step, so the
        // empty-map cleanup in off cannot drop the map in between; the lambda never returns null,
        // hence the !!.
        val listeners = callbacks.compute(key) { _, m -> (m ?: ConcurrentHashMap()).also { it[subscriptionId] = callback } }!!

        val record = ensureObserveRecord(key)
        record.onCount += 1
        record.listenerCount = listeners.size
        record.lastSubscriptionId = subscriptionId
        totalOnCount += 1

        observeInfo("[OBSERVE] on", record)

        return subscriptionId
    }

    /**
     * hasListeners：判断指定事件 key 当前是否有活跃多播订阅者。
     */
    fun hasListeners(key: String): Boolean {
        val listeners = callbacks[key]
        return !listeners.isNullOrEmpty()
    }

    /**
     * off：移除订阅
     * - subscriptionId 为空：移除该 key 下的所有订阅
     * - subscriptionId 非空：仅移除对应订阅
     */
    fun off(key: String, subscriptionId: String? = null) {
        // Most callers pass only the id that on() returned: its key sits between the prefix and the last two parts.
        if (subscriptionId == null && key.startsWith("${SUBSCRIPTION_PREFIX}_") && key.count { it == '_' } >= 3) {
            // For off("sub_order_list_1700000000000_7") the prefix is dropped and the last two
            // parts are cut away, giving key order_list, and the whole string is passed on as the
            // subscription id.
            return off(key.removePrefix("${SUBSCRIPTION_PREFIX}_").substringBeforeLast('_').substringBeforeLast('_'), key)
        }
        val listeners = callbacks[key] ?: return

        // 订阅级隔离：无 subscriptionId 时清空整个 key，有 subscriptionId 时精确解绑
        val record = ensureObserveRecord(key)
        // A blank id also takes the whole-key path; with 3 listeners, offAllCount and
        // totalOffAllCount rise by 1 while offCount and totalOffCount rise by 3.
        if (subscriptionId.isNullOrBlank()) {
            val beforeCount = listeners.size
            record.listenerCount = 0
            record.offAllCount += 1
            record.offCount += beforeCount
            totalOffAllCount += 1
            totalOffCount += beforeCount

            observeInfo("[OBSERVE] off-all", record)

            callbacks.remove(key)
            return
        }

        val removed = listeners.remove(subscriptionId)
        if (removed != null) {
            record.offCount += 1
            record.listenerCount = listeners.size
            totalOffCount += 1

            observeInfo("[OBSERVE] off-one", record)
        }

        if (listeners.isEmpty()) {
            // computeIfPresent re-checks emptiness atomically, so a subscription that a concurrent
            // on adds after the isEmpty check keeps its map.
            callbacks.computeIfPresent(key) { _, m -> if (m.isEmpty()) null else m }
        }
    }

    /**
     * fire：广播事件（fire 不主动清除订阅）
     * 回调异常会被捕获并记录，不影响其他订阅者。
     *
     * @param key 事件 key
     * @param data 事件载荷（可为空）
     */
    fun fire(key: String, data: Any?) {
        // Counting happens before the listener check, so firing a key with no subscribers still
        // raises fireCount and totalFireCount.
        val record = ensureObserveRecord(key)
        val traceId = createTraceId(key)
        record.fireCount += 1
        record.lastFireAt = System.currentTimeMillis()
        record.lastTraceId = traceId
        totalFireCount += 1

        // 活跃订阅路径：回调异常只记录错误，避免影响同一事件下其他订阅者
        val listeners = callbacks[key]
        if (listeners.isNullOrEmpty()) {
            record.lastFireListenerCount = 0
            observeInfo("[OBSERVE] fire-empty", record)
            return
        }
        // Works on a copy, so subscriptions that a callback adds or removes during this loop only
        // take effect on the next fire.
        val snapshot = listeners.values.toList()
        record.lastFireListenerCount = snapshot.size

        observeInfo("[OBSERVE] fire", record)

        // Only Exception is caught and only its message is logged with the key and trace id; the
        // loop then moves on to the next callback.
        snapshot.forEach { fn ->
            try { fn(data) } catch (e: Exception) {
                record.callbackErrorCount += 1
                totalCallbackErrorCount += 1
                logger.error("EventUtil [OBSERVE] callback error key=$key traceId=$traceId", e.message)
            }
        }
    }

    /**
     * fireSticky：广播事件，并在无监听时保留一次粘性数据。
     *
     * - 当前有监听：清掉已有粘性载荷，再分发。
     * - 当前无监听：缓存最近一次载荷，等待 `consumeSticky` 读取。
     */
    fun fireSticky(key: String, data: Any?) {
        // Checked before fire: with no listener this payload replaces any earlier one, so only the
        // latest is kept; with listeners any pending payload is dropped.
        if (callbacks[key].isNullOrEmpty()) {
            pendingPayloads[key] = PendingEventPayload(data = data)
        } else {
            pendingPayloads.remove(key)
        }
        fire(key, data)
    }

    /**
     * fireStickyRetained：广播事件，并始终缓存本次载荷。
     */
    fun fireStickyRetained(key: String, data: Any?) {
        // Stored even when subscribers receive it, so a later consumeSticky still returns it.
        pendingPayloads[key] = PendingEventPayload(data = data)
        fire(key, data)
    }

    /**
     * consumeSticky：消费当前 key 的粘性事件载荷，读取后移除；无缓存时返回 null。
     */
    fun consumeSticky(key: String): Any? {
        // remove hands a payload to at most one caller; a cached null payload and no payload both
        // give null.
        return pendingPayloads.remove(key)?.data
    }

    /**
     * once：触发一次事件后移除该 key 下的全部订阅。
     *
     * @param key 事件 key
     * @param data 事件载荷（可为空）
     */
    fun once(key: String, data: Any?) {
        // Counted before dispatch, so the once counters rise even when the key has no subscribers.
        val record = ensureObserveRecord(key)
        record.onceCount += 1
        totalOnceCount += 1

        observeInfo("[OBSERVE] once", record)

        // once 直接复用 fire，随后清空该 key 的所有订阅。
        fire(key, data)
        // Removes every subscription of the key after dispatch, including ones that callbacks
        // registered during this fire.
        off(key)
    }
}
