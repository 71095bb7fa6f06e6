package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

fun LazyListScope.settingSendCarItem(
    state: MutableState<SettingBill>,
    startingCallPage: (SettingShop, MutableState<SettingBill>) -> Unit,
    shop: SettingShop
) {
    item {
        SettingCard(
            10
        ) {
            // Keyed on all three captures so ArrowRow gets a stable click lambda across
            // recompositions.
            val callPage = remember(state, startingCallPage, shop) { { startingCallPage(shop, state) } }
            ArrowRow(title = "发送车辆", onClick = callPage)
        }
    }
}

/**
 * 货主信息小卡片
 */
fun LazyListScope.settingOwnerItem(
    state: MutableState<SettingBill>
) {
    item {
        val contract = settingBillOf(state)
        // The phone number is read again when the row is tapped rather than taken from contract,
        // so the lambda keyed only on state still dials the current bill's owner.
        val onClick = remember(state) { { settingMakePhoneCall(settingBillOf(state).fromPerson.phone) } }
        OwnerCard(bill = contract, onClick = onClick, modifier = Modifier.padding(top = 15.dp))
    }
}

fun LazyListScope.settingSecondSendCarItem(
    state: MutableState<SettingBill>,
    startingCallPage: (SettingShop, MutableState<SettingBill>) -> Unit,
    shop: SettingShop
) {
    item {
        SettingCard(
            10
        ) {
            val callPage = remember(state, startingCallPage, shop) { { startingCallPage(shop, state) } }
            ArrowRow(title = "发送车辆", onClick = callPage)
        }
    }
}

/**
 * 底部操作按钮
 */
fun LazyListScope.settingButtonsItem(
    canEnd: Boolean,
    canEdit: Boolean,
    shop: SettingShop,
    scope: CoroutineScope,
    state: MutableState<SettingBill>,
    refresh: () -> Unit
) {
    item {
        // Every captured value is a remember key, so a changed input rebuilds the handler instead
        // of leaving a stale one in place.
        val onFirst = remember(canEdit, shop, scope, state, refresh) {
            {
                refreshActions(
                    canEdit,
                    shop,
                    scope,
                    state,
                    refresh
                )
            }
        }

        val onSecond = remember(canEdit, shop, scope, state, refresh) {
            {
                settingRefreshCar(
                    canEdit, shop, scope, state, refresh, false
                )
            }
        }

        // Differs from onSecond only in passing true as the last argument to settingRefreshCar.
        val onThird = remember(canEdit, shop, scope, state, refresh) {
            {
                settingRefreshCar(
                    canEdit, shop, scope, state, refresh, true
                )
            }
        }
        ActionButtons(
            isEnd = canEnd,
            allowEdit = canEdit,
            onFirst = onFirst,
            onSecond = onSecond,
            onThird = onThird,
            modifier = Modifier.padding(top = 20.dp)
        )
    }
}

// ========================= 公共小组件 ========================= //

@Composable
private fun SettingCard(top: Int = 0, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip and background, so the top gap stays outside the white rounded
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
private fun SettingDivider(start: Int = 15) {
    // Horizontal padding is applied before the height and background, so the 0.5dp line is inset
    // by start on the left and 15dp on the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = start.dp, end = 15.dp)
            .height(0.5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}
