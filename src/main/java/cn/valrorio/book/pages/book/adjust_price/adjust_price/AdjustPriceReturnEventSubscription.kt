/*
 * Pairs an event name with the listener id needed to detach it.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

internal data class AdjustPriceReturnEventSubscription(
    val eventKey: String,
    val subscriptionId: String
)
