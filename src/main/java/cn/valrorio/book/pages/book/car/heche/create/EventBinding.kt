/*
 * Pairs a key with a subscription id as an immutable value compared by content.
 */
package cn.valrorio.book.pages.book.car.heche.create

data class EventBinding(
    val key: String,
    val subscriptionId: String
)
