/*
 * Holds on to one event payload per owner and event key until the page reads it. prepare drops any
 * old listener and stored payload, then registers a listener that stores the next non-null payload
 * in PageReturnStateStore and removes itself. Its id is kept in the subscriptions map, which is
 * guarded by synchronized on this object. consume cancels the listener and takes the payload, and
 * clear resets both price events for an owner.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore

internal object AdjustPriceReturnEventBridge {
    private const val PAYLOAD_KEY_PREFIX = "adjust-price.return-event"

    private val subscriptions = mutableMapOf<String, AdjustPriceReturnEventSubscription>()

    fun prepare(ownerKey: String, eventKey: String) {
        // Cancelling first means a repeated prepare never leaves two listeners on one key.
        cancel(ownerKey, eventKey)
        PageReturnStateStore.remove(payloadKey(ownerKey, eventKey))
        val subscriptionKey = subscriptionKey(ownerKey, eventKey)
        lateinit var subscriptionId: String
        // 只接收一次事件，收到后即取消订阅
        subscriptionId = EventUtil.on(eventKey) { payload ->
            if (payload != null) {
                // A null payload stores nothing but still ends the subscription below.
                PageReturnStateStore.put(payloadKey(ownerKey, eventKey), payload)
            }
            EventUtil.off(eventKey, subscriptionId)
            synchronized(this) {
                // The id check stops a stale listener from removing a newer entry that a later
                // prepare registered under the same key.
                if (subscriptions[subscriptionKey]?.subscriptionId == subscriptionId) {
                    subscriptions.remove(subscriptionKey)
                }
            }
        }
        synchronized(this) {
            subscriptions[subscriptionKey] =
                AdjustPriceReturnEventSubscription(eventKey = eventKey, subscriptionId = subscriptionId)
        }
    }

    fun consume(ownerKey: String, eventKey: String): Any? {
        cancel(ownerKey, eventKey)
        return PageReturnStateStore.take(payloadKey(ownerKey, eventKey))
    }

    fun cancel(ownerKey: String, eventKey: String) {
        val subscription = synchronized(this) {
            subscriptions.remove(subscriptionKey(ownerKey, eventKey))
        }
        if (subscription != null) {
            EventUtil.off(subscription.eventKey, subscription.subscriptionId)
        }
    }

    fun clear(ownerKey: String) {
        listOf("adjust-price.cost", "adjust-price.sale").forEach { eventKey ->
            cancel(ownerKey, eventKey)
            PageReturnStateStore.remove(payloadKey(ownerKey, eventKey))
        }
    }

    private fun subscriptionKey(ownerKey: String, eventKey: String): String =
        "$ownerKey|$eventKey"

    private fun payloadKey(ownerKey: String, eventKey: String): String =
        "$PAYLOAD_KEY_PREFIX|$ownerKey|$eventKey"
}
