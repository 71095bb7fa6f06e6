/*
 * Sends the second button's submit action to onApplyClick, passing the same state holders in the
 * same order as the first button's function, so the two buttons behave the same when submitting.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Because submitting is a single shared MutableState, a submission started from either button
 * shows in the flag the other one reads.
 */
private suspend fun submitApplyCarsFromSecondButton(
    submitting: MutableState<Boolean>, // Shared submission flag
    targetCarId: MutableLongState,
    floorPrice: MutableState<String>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    token: MutableState<String>,
    customer: MutableState<Map<String, Any>>,
    targetType: MutableState<String>,
    bill: MutableState<Map<String, Any>>,
    latestOnBack: State<() -> Unit>
) = onApplyClick(
    submitting,
    targetCarId,
    floorPrice,
    contactName,
    contactPhone,
    token,
    customer,
    targetType,
    bill,
    latestOnBack
)
