package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleBottomActions
import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleCarCard
import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleUserCard
import cn.valrorio.discover.pages.discover.wholesale.common.whMap
import cn.valrorio.discover.pages.discover.wholesale.common.whText
import cn.valrorio.discover.pages.discover.wholesale.common.wholesaleRed
import kotlinx.coroutines.CoroutineScope

/**
 * Order page body for one wholesale trade. Each screen field lives in a MutableState that is
 * passed in, so edits and the agreement checkbox belong to the caller and outlive recomposition of
 * this function. isSeller picks the role-specific texts, and it picks which bottom actions appear.
 */
@Composable
private fun WholesaleOrderPageContent(orderStatus: String,
    status: MutableState<String>,
    isSeller: Boolean,
    sellerInfo: Map<String, Any>,
    onOrderAction: (orderId: Any?, stage: Any?) -> Unit,
    carInfo: MutableState<Map<String, Any>>,
    carDetail: MutableState<Map<String, Any>>,
    isFinished: Boolean,
    isLocked: Boolean,
    scope: CoroutineScope,
    orderId: Long,
    orderInfo: MutableState<Map<String, Any>>,
    loading: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    remark: MutableState<String>,
    phone: MutableState<String>,
    extra: MutableState<String>,
    disputeNote: MutableState<String>,
    secondStatus: String,
    onCancel: () -> Unit,
    showRejectDialog: MutableState<Boolean>) {
    Box(modifier = Modifier.fillMaxSize().customKeyboardPan(), contentAlignment = Alignment.TopStart) {
        // Leave room at the bottom for the floating action bar when it is shown
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = if (status.value.hasBottomActions(orderStatus)) 126.dp else 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The spinner shows only on the first load, while orderInfo is still empty. A reload
            // keeps the old content on screen with no spinner. The banner and progress below are
            // drawn even while the map is empty.
            if (loading.value && orderInfo.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = wholesaleRed, strokeWidth = 2.dp)
                }
            }
            WholesaleOrderStatusBanner(orderInfo.value, isSeller)
            WholesaleOrderProgress(orderInfo.value, isSeller, status.value)
            Spacer(modifier = Modifier.height(10.dp))
            // The badge text shown on the user card depends on the viewer's role.
            val roleText: String
            if (isSeller) {
                roleText = "靠谱"
            }
            else {
                roleText = "诚信服务"
            }
            WholesaleUserCard(info = sellerInfo, status = roleText, onClick = { openUserCard(isSeller, onOrderAction, sellerInfo) })
            Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text(text = "聊天", fontSize = 13.sp, color = wholesaleRed, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(colorResource(R.color.color_F0F0F0)).clickable(onClick = {
                    contactSeller(onOrderAction, sellerInfo, carInfo) }).padding(vertical = 9.dp))
                Text(text = "电话联系", fontSize = 13.sp, color = wholesaleRed, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(colorResource(R.color.color_F0F0F0)).clickable(onClick = {
                    whCallPhone(sellerInfo) }).padding(vertical = 9.dp))
            }
            Spacer(modifier = Modifier.height(10.dp))
            val carSource: Map<String, Any> = carInfo.value
            // Fall back to the car info embedded in the detail when none was passed in
            val carMap: Map<String, Any>
            // An empty carInfo means no car was handed to the page. The car map is then read from
            // the "carInfo" key of carDetail. The card's click still passes the original carInfo,
            // which may be empty.
            if (carSource.isEmpty()) {
                carMap = whMap(carDetail.value, "carInfo")
            }
            else {
                carMap = carSource
            }
            // The car card gets deposit = true for every status except the application stage "申请".
            val carIsNotApply = status.value != "申请"
            WholesaleCarCard(item = carMap, deposit = carIsNotApply, onClick = { openCarDetail(onOrderAction, carInfo) })
            Spacer(modifier = Modifier.height(10.dp))
            // The contract row, the contract title in the bottom bar and every "签合同" button call
            // openContract with the same arguments. Any change to that list has to be made in all
            // of these places.
            Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable(onClick = {
                openContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote) }).padding(horizontal = 15.dp, vertical = 17.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "合同详情", fontSize = 14.sp, color = colorResource(R.color.color_606060), modifier = Modifier.weight(1f))
                Text(text = "《车辆交易合同》  ›", fontSize = 14.sp, color = wholesaleRed, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The form stays editable until the trade is completed, rejected or cancelled
            val canShowActions: Boolean
            // Editing is blocked in three cases: the local status is "完成", isFinished is set, or
            // the server orderStatus is one of the two terminal texts. Any one of them is enough
            // to lock the form.
            if (status.value != "完成" && !isFinished && !setOf("已拒绝", "已取消").contains(orderStatus)) {
                canShowActions = true
            }
            else {
                canShowActions = false
            }
            // The onValueChange guard repeats the enabled flag. Programmatic or late input
            // therefore cannot change remark after the form locks.
            OutlinedTextField(value = remark.value, onValueChange = {
                if (canShowActions) {
                    remark.value = it
                }
            }, enabled = canShowActions, singleLine = true, label = { Text("备注") }, modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 7.dp))

            OutlinedTextField(value = phone.value, onValueChange = {
                if (canShowActions) {
                    phone.value = it
                }
            }, enabled = canShowActions, singleLine = true, label = { Text("联系电话") }, placeholder = { Text("请输入") }, modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 7.dp))
            OutlinedTextField(value = disputeNote.value, onValueChange = {
                if (canShowActions) {
                    disputeNote.value = it
                }
            }, enabled = canShowActions, minLines = 4, label = { Text("备注说明") }, modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp))
            Text(text = "注意：请与对方仔细核对车况，并把特殊情况填写在备注说明中；备注可作为争议处理的重要依据。", fontSize = 12.sp, color = colorResource(R.color.color_969696), lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().padding(15.dp))
        }
        // Uses the same hasBottomActions check as the column's bottom padding. The two must stay
        // in step, or the floating bar covers the last field or leaves a gap.
        if (status.value.hasBottomActions(orderStatus)) {
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Tapping anywhere on the row toggles the agreement, as the checkbox does. The
                // contract title inside it opens the contract and leaves the agreement unchanged.
                Row(modifier = Modifier.fillMaxWidth().clickable(onClick = {
                    agreed.value = !agreed.value
                }).padding(horizontal = 15.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed.value, onCheckedChange = {
                        agreed.value = it
                    }, colors = CheckboxDefaults.colors(checkedColor = wholesaleRed))
                    Text(text = "本人已认真阅读并完全同意", fontSize = 12.sp, color = colorResource(R.color.color_606060))
                    Text(text = "《车辆交易合同》", fontSize = 12.sp, color = wholesaleRed, modifier = Modifier.clickable(onClick = {
                        openContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote) }))
                }
                // Branch order matters. The "申请" status wins over every role check, and the last
                // branch is the fallback for any state not matched above. That includes sellers
                // whose secondStatus is not "未完成".
                if (status.value == "申请") {
                    WholesaleBottomActions(primary = "签合同", onPrimary = {
                        openContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote) })
                }
                else if (isSeller && secondStatus == "未完成") {
                    // Sellers can reject from here. This only raises showRejectDialog, and the
                    // rejection itself is handled wherever that flag is observed.
                    WholesaleBottomActions(primary = "签合同", onPrimary = {
                        openContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote) }, secondary = "拒签", onSecondary = { showRejectDialog.value = true })
                }
                else if (!isSeller && orderInfo.value.whText("orderStatus2") == "未完成" && orderInfo.value.whText("orderStatus") == "进行中") {
                    WholesaleBottomActions(primary = "签合同", onPrimary = {
                        openContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote) }, secondary = "取消订单", onSecondary = { cancelOrder(orderId, orderInfo, scope, onCancel) })
                }
                else if (!isSeller && orderInfo.value.whText("orderStatus") == "未完成") {
                    WholesaleBottomActions(primary = "联系对方", onPrimary = { contactSeller(onOrderAction, sellerInfo, carInfo) }, secondary = "取消订单", onSecondary = { cancelOrder(orderId, orderInfo, scope, onCancel) })
                }
                else {
                    WholesaleBottomActions(primary = "完成交易", onPrimary = { completeTrade(onOrderAction, isSeller, orderInfo, carInfo) }, secondary = "终止交易", onSecondary = { terminateTrade(onOrderAction, isSeller, orderInfo, carInfo) })
                }
            }
        }
    }
}
