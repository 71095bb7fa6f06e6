/*
 * Shows a screen for choosing who may draw and, for the listed-customers case, editing phone
 * entries, with all data and decisions held in PrizeLikePersonState. On first composition the
 * screen state is filled from the params, and the page closes if that fails. Type rows, phone
 * fields, delete and add links each pass their event, with the row index where one applies,
 * straight to the state. Focus clearing serves as keyboard dismissal and is handed to every state
 * action that may need it. Confirming clears focus first and then leaves the rest, including going
 * back, to the state.
 */
package cn.valrorio.shop.pages.shop.prize.like_person

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.shop.services.asMap

/**
 * Picks who may draw: anyone (1) or the listed phone numbers (2); the choice goes back on the
 * caller's "event".
 */
@Composable
fun ShopPrizeLikePersonPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val state = remember { PrizeLikePersonState() }
    // Clearing focus also ends editing in any focused phone field, so its onFocusChanged blur
    // handler fires.
    val hideKeyboard = { focusManager.clearFocus() }

    // Keyed on Unit, so it runs once per entry into composition. A false result from initPage
    // leaves the page at once.
    LaunchedEffect(Unit) {
        if (!state.initPage(params)) onBack()
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        NavBar(title = "设置抽奖人", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            TypeRow("不限", state.personType == 1) { state.onTypeClick(1, hideKeyboard) }
            TypeRow("指定客户", state.personType == 2) { state.onTypeClick(2, hideKeyboard) }
            // The phone rows and the add link are composed only for type 2. Choosing type 1 hides
            // them and does not remove them from state.
            if (state.personType == 2) {
                // Rows are identified by list position, so the same index goes to the change, blur
                // and delete handlers.
                state.phoneList.forEachIndexed { index, item ->
                    Row(modifier = Modifier.padding(top = 1.dp).fillMaxWidth().background(Color.White).padding(16.dp)) {
                        Text("手机号")
                        BasicTextField(
                            value = item.phone,
                            onValueChange = { state.onPhoneChange(index, it) },
                            singleLine = true,
                            modifier = Modifier
                                .padding(horizontal = 15.dp)
                                .weight(1f)
                                .onFocusChanged { if (!it.isFocused) state.phoneItemBlur(index) },
                        )
                        // The first row never gets a delete link.
                        if (index > 0) {
                            Text("删除", color = Color(0xFFC40000), modifier = Modifier.clickable { state.handleDel(index, hideKeyboard) })
                        }
                    }
                }
                Text(
                    "添加手机号",
                    color = Color(0xFFC40000),
                    modifier = Modifier.fillMaxWidth().clickable { state.handleAdd(hideKeyboard) }.padding(16.dp),
                )
            }
        }
        Text(
            "确定",
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
                .background(Color(0xFFC40000))
                .clickable {
                    // Focus is cleared before onConfirm, so a phone field still being edited gets
                    // its blur callback first.
                    hideKeyboard()
                    state.onConfirm(onBack)
                }
                .padding(12.dp),
        )
    }
}

@Composable
private fun TypeRow(title: String, checked: Boolean, onClick: () -> Unit) {
    // The 1 dp top padding sits outside the white background, so the grey page shows through as a
    // separator line. Clickable comes before the inner padding, so the whole padded row responds
    // to taps.
    Row(modifier = Modifier.padding(top = 1.dp).fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(16.dp)) {
        Text(title, modifier = Modifier.weight(1f))
        // An unchecked row shows empty text, so both rows keep the same layout.
        Text(if (checked) "✓" else "", color = Color(0xFFC40000))
    }
}

/**
 * The caller's params (or a map under "data"): the event to answer on, the person type and the phone
 * list; null when they are not a map.
 */
internal fun parseInitData(value: Any?): PrizeLikePersonInitData? {
    val map = value.asMap() ?: return null
    // A missing or non-numeric personType falls back to 2. For example, "abc" gives 2 and "1"
    // gives 1. A missing event becomes an empty string.
    return PrizeLikePersonInitData(
        event = map["event"]?.toString().orEmpty(),
        personType = map["personType"]?.toString()?.toIntOrNull() ?: 2,
        phoneList = map["phoneList"].asMapListOrNull().orEmpty().map {
            // A missing phone or name becomes an empty string, so every entry still yields one
            // item.
            PrizePhoneItem(phone = it["phone"]?.toString().orEmpty(), name = it["name"]?.toString().orEmpty())
        },
    )
}
