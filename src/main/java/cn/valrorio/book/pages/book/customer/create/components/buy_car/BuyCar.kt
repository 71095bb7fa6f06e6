/*
 * Draws the customer-details part of the new-customer form as a scrolling column of fixed-height
 * labelled rows, each followed by a divider. The caller owns every value and receives every edit
 * through its callbacks; nothing is kept here. Text rows edit their value in place, and the two
 * switches decide whether their extra input row is composed at all. The status, source and
 * follow-person rows only report taps, so the caller has to open its own pickers and pass the
 * chosen text back in.
 */
package cn.valrorio.book.pages.book.customer.create.components.buy_car

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * The customer's own data of the customer form: name, phone, sex, WeChat, introducer, level,
 * status (customerTip), source and follow person. Values and callbacks belong to the caller;
 * showForm = false draws nothing.
 */
@Composable
fun BuyCar(
    modifier: Modifier = Modifier,
    showForm: Boolean = true,
    name: String = "",
    phone: String = "",
    sex: String = "男",
    hadWx: Boolean = false,
    wxCode: String = "",
    fromIntroducer: Boolean = false,
    introducer: String = "",
    level: Int = 0,
    customerTip: String = "",
    customerSource: String = "",
    followPersonName: String = "",
    followPersonPortrait: String = "",
    onNameChange: (String) -> Unit = {},
    onPhoneChange: (String) -> Unit = {},
    onSexChange: (String) -> Unit = {},
    onHadWxChange: (Boolean) -> Unit = {},
    onWxCodeChange: (String) -> Unit = {},
    onFromIntroducerChange: (Boolean) -> Unit = {},
    onIntroducerChange: (String) -> Unit = {},
    onLevelChange: (Int) -> Unit = {},
    onCustomerTipClick: () -> Unit = {},
    onCustomerSourceClick: () -> Unit = {},
    onFollowPersonClick: () -> Unit = {},
) {
    // Returns before emitting anything, so a hidden form adds no rows, dividers or scroll state to
    // the layout.
    if (!showForm) return
    // Scrolling is applied before the white background, so the background scrolls along with the
    // rows.
    Column(modifier = modifier.verticalScroll(rememberScrollState()).background(colorResource(R.color.color_FFFFFF))) {
        BuyCarInputRow("客户姓名", name, onNameChange)
        // Only the keyboard changes to the phone layout; the value is passed through unfiltered,
        // so any text the caller accepts is kept.
        BuyCarInputRow("手机号", phone, onPhoneChange, KeyboardType.Phone)
        // Only the chip whose text equals sex is highlighted; a sex matching neither option
        // highlights none.
        BuyCarRow("性别") {
            listOf("男", "女").forEach { option ->
                BuyCarChip(option, option == sex) { onSexChange(option) }
            }
        }
        BuyCarRow("加了微信") { Switch(checked = hadWx, onCheckedChange = onHadWxChange) }
        // While hadWx is false the row is removed, not cleared, so wxCode keeps whatever the
        // caller holds and reappears when the switch is turned back on.
        if (hadWx) BuyCarInputRow("微信号", wxCode, onWxCodeChange)
        BuyCarRow("转介绍") { Switch(checked = fromIntroducer, onCheckedChange = onFromIntroducerChange) }
        if (fromIntroducer) BuyCarInputRow("介绍人", introducer, onIntroducerChange)
        // Stars up to level are filled and tapping the current level clears it. Example: at level
        // 3, tapping star 3 sends 0 and tapping star 5 sends 5. Chips pass selected = false, so
        // stars keep the unselected colour.
        BuyCarRow("客户级别") {
            (1..5).forEach { star ->
                BuyCarChip(if (star <= level) "★" else "☆", false) { onLevelChange(if (star == level) 0 else star) }
            }
        }
        // These rows are tappable along their whole width and show the caller's text, or a grey
        // placeholder while it is blank.
        BuyCarRow("客户状态", onCustomerTipClick) { BuyCarValue(customerTip) }
        BuyCarRow("客户来源", onCustomerSourceClick) { BuyCarValue(customerSource) }
        BuyCarRow("跟进人", onFollowPersonClick) { BuyCarValue(followPersonName) }
    }
}

/**
 * Lays out one 55dp row with a 90dp label on the left and the content in the remaining width, then
 * a divider; onClick = null leaves the row untappable.
 */
@Composable
private fun BuyCarRow(label: String, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(90.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp
        )
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { content() }
    }
    // Emitted after the Row into the caller's Column, so each row brings its own divider
    // underneath it.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Wraps a single-line, right-aligned text field in a labelled row; every keystroke goes straight
 * to onValueChange, and the field shows only what the caller passes back.
 */
@Composable
private fun BuyCarInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    BuyCarRow(label) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            textStyle = TextStyle(
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            )
        )
    }
}

/**
 * A blank text, including one of spaces only, shows the placeholder in grey; any other text is
 * shown as given in the normal colour.
 */
@Composable
private fun BuyCarValue(text: String) {
    Text(
        text = text.ifBlank { "请选择" },
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(if (text.isBlank()) R.color.color_A9A9A9 else R.color.color_272727),
        fontSize = displayService.getFontSize(15f).sp,
        textAlign = TextAlign.End
    )
}

/**
 * Tappable text with a small padded tap area, drawn red when selected and grey otherwise.
 */
@Composable
private fun BuyCarChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        color = colorResource(if (selected) R.color.color_C40000 else R.color.color_606060),
        fontSize = displayService.getFontSize(15f).sp
    )
}
