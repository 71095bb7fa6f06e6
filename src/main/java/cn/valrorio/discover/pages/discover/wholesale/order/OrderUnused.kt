/*
 * Thin handlers, each of which forwards to one shared helper with some arguments fixed: openChat,
 * navigateContract, executeAction or openEvaluation. Five contract handlers pass the same fifteen
 * values and states to navigateContract and differ only in toContract: signing and agreeing pass
 * true, while declining, cancelling and rejecting pass false. The two cancel handlers share one
 * prompt and success text through executeAction, and the two evaluation handlers differ only in
 * their result label. No state is kept here. Every MutableState belongs to the caller, which
 * passes it in, so changes made by the helpers show up in the caller's UI.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.userService
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.resolveCitywideCar
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeGreen
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import kotlin.ranges.coerceIn

/**
 * This handler forwards the order state so the chat flow can read or update it.
 */
private fun onChatClick(onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: Map<String, Any?>, orderStatus: MutableState<Map<String, Any?>>) {
    // Here orderStatus holds the order map, while in the contract and cancel handlers below a
    // parameter with the same name holds a Boolean. The two states cannot be swapped between these
    // calls.
    openChat(onOpenChildPage, order, orderStatus)
}

/**
 * All arguments go to navigateContract by position. Several are MutableState<Boolean>
 * (showRejectDialog, orderStatus, isOwner, isSigned, isEvaluated, checked, showContract), so a
 * reordering here would still compile but would hand the wrong flag to the helper.
 */
private fun onSignContract(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = true)

/**
 * Agreeing shares the toContract = true path with signing, so both open the contract flow with
 * identical state.
 */
private fun onContractAgreed(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = true)

/**
 * Declining, cancelling and rejecting all reach the same navigation with toContract = false. They
 * differ only in which button calls them.
 */
private fun onContractDeclined(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

/**
 * The same body as onContractDeclined. isBuyer, isSeller and isAgreed are passed as values read
 * when the handler is called, not as states, so later changes to them are not seen by
 * navigateContract.
 */
private fun onContractCancelled(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

/**
 * showRejectDialog is passed through untouched. Whether a rejection prompt appears is left
 * entirely to navigateContract, and this handler only fixes toContract to false.
 */
private fun onContractRejected(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    isSeller: Boolean,
    isAgreed: Boolean,
    scope: CoroutineScope,
    showRejectDialog: MutableState<Boolean>,
    orderStatus: MutableState<Boolean>,
    isOwner: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    isSigned: MutableState<Boolean>,
    orderId: Long,
    isEvaluated: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    docName: MutableState<String>,
    showContract: MutableState<Boolean>
) = navigateContract(onOpenChildPage, isBuyer, isSeller, isAgreed, scope, showRejectDialog, orderStatus, isOwner, order, isSigned, orderId, isEvaluated, checked, docName, showContract, toContract = false)

/**
 * Both cancel paths use the same confirm prompt and success text. Only the action run after
 * confirmation differs.
 */
private fun onCancelOrder(orderId: Long, orderStatus: MutableState<Boolean>, scope: CoroutineScope, onBack: () -> Unit) =
    executeAction(scope, onBack, "确定取消此订单吗？", "已取消") {
        // orderStatus goes into the action so the action can update it. onBack goes to
        // executeAction itself, not to the action.
        cancelOrderAction(orderId, orderStatus)
    }

/**
 * Identical to onCancelOrder apart from the action, so the user sees the same prompt and the same
 * "已取消" text on both paths.
 */
private fun onCancelOrderConfirm(orderId: Long, orderStatus: MutableState<Boolean>, scope: CoroutineScope, onBack: () -> Unit) =
    executeAction(scope, onBack, "确定取消此订单吗？", "已取消") {
        // The only difference from onCancelOrder is that this calls cancelOrderConfirmAction with
        // the same orderId and orderStatus.
        cancelOrderConfirmAction(orderId, orderStatus)
    }

/**
 * Success and failure differ only in the result label passed to the evaluation page.
 */
private fun onEvaluationSuccess(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    order: MutableState<Map<String, Any?>>,
    isEvaluated: MutableState<Boolean>
) = openEvaluation(onOpenChildPage, isBuyer, order, isEvaluated, "成功")

/**
 * Passes "失败" where onEvaluationSuccess passes "成功". The order and isEvaluated states are passed
 * through unchanged to openEvaluation.
 */
private fun onEvaluationFailure(
    onOpenChildPage: (String, Map<String, Any?>) -> Unit,
    isBuyer: Boolean,
    order: MutableState<Map<String, Any?>>,
    isEvaluated: MutableState<Boolean>
) = openEvaluation(onOpenChildPage, isBuyer, order, isEvaluated, "失败")
