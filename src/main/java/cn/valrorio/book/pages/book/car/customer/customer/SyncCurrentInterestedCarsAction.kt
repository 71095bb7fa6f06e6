/*
 * Binds the customer state, the bound-customer state and a logger to syncCurrentInterestedCars as
 * a suspend operator, so callers run it as action() inside a coroutine.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class SyncCurrentInterestedCarsAction(
    private val customer: MutableState<Map<String, Any?>>,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val logger: Logger
) {
    suspend operator fun invoke() = syncCurrentInterestedCars(
        customer = customer,
        boundCustomer = boundCustomer,
        logger = logger
    )
}
