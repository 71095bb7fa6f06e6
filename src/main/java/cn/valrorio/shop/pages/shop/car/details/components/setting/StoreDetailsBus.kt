/*
 * Passes price-type results to subscribers by event key, with one channel for the online price
 * type and one for the hall price type. observeSticky first delivers any waiting sticky result,
 * then subscribes through EventUtil and keeps the returned handle per key so removeObserver can
 * unsubscribe.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 车源设置页的价格类型结果通道：线上价格类型与展厅价格类型，各自按事件 key 订阅。
 */
object StoreDetailsBus {
    val resultType = StoreDetailsResultChannel()
    val resultHallPriceType = StoreDetailsResultChannel()
}

class StoreDetailsResultChannel {
    private val subscriptions = mutableMapOf<String, String>()

    /** 先交付已缓存的粘性结果，再订阅之后的结果；once 为 true 时收到一次即解绑。 */
    fun observeSticky(scope: CoroutineScope, key: String, once: Boolean, callback: (Any?) -> Unit) {
        EventUtil.consumeSticky(key)?.let { data ->
            scope.launch { callback(data) }
            // With once set, a delivered sticky result means no live subscription is made.
            if (once) return
        }
        subscriptions[key] = EventUtil.on(key) { data ->
            if (once) removeObserver(key)
            scope.launch { callback(data) }
        }
    }

    fun removeStickyObserver(key: String) {
        // The consumed result is dropped, which clears the sticky value for this key.
        EventUtil.consumeSticky(key)
    }

    fun removeObserver(key: String) {
        // An unknown key does nothing.
        subscriptions.remove(key)?.let { EventUtil.off(key, it) }
    }
}
