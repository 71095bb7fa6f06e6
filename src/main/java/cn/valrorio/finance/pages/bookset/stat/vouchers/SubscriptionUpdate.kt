/*
 * Adapts an event callback to onVoucherUpdate: it passes the user id, logger, book set id state,
 * filter state and list state through unchanged, and moves the event payload to the last argument.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

internal suspend fun subscriptionUpdate(data: Any?, uid: Long, logger: Logger, bsId: MutableLongState, param: MutableState<VoucherParam>, dataList: MutableState<List<VoucherItemData>>) =
    onVoucherUpdate(
        uid, logger, bsId, param, dataList, data
    )
