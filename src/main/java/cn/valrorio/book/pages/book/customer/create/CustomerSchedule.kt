/*
 * Suspending entry point for sending a customer's schedule. It hands the sending flag, customer,
 * book id and share drawer controller to sendCustomerSchedule.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

suspend fun customerSchedule(
    logger: Logger,
    sendingCustomerSchedule: MutableState<Boolean>,
    customer: MutableState<Map<String, Any>?>,
    bookId: MutableState<Long>,
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
) {
    // All six parameters pass through in declaration order, unchanged.
    sendCustomerSchedule(
        logger,
        sendingCustomerSchedule,
        customer,
        bookId,
        shareDrawerController,
        scope
    )
}
