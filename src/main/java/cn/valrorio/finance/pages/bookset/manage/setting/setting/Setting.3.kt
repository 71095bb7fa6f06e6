package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/** 更新账套的 sname 字段。 */
private fun onBooksetNameChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { sname = v }
}

/** 在 0 和 1 之间切换账套类型。 */
private fun onTypeToggle(state: MutableState<Bookset>) {
    // Any type other than 0 becomes 0, so only the values 0 and 1 really alternate. A stored 2,
    // for example, is set to 0.
    settingPageUpdateBookset(state) { type = if (type == 0) 1 else 0 }
}

/** 切换 isAppr 标记。 */
private fun onApprToggle(state: MutableState<Bookset>) {
    settingPageUpdateBookset(state) { isAppr = !isAppr }
}

/** 账户名变更。 */
private fun onAccountNameChange(state: MutableState<Bookset>, v: String) {
    // copy changes only accountName and keeps every other account field. The other account and
    // corp handlers follow the same rule.
    settingPageUpdateBookset(state) { account = account.copy(accountName = v) }
}

/** 账号变更。 */
private fun onAccountNoChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { account = account.copy(accountNo = v) }
}

/** 开户行变更。 */
private fun onBankNameChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { account = account.copy(bankName = v) }
}

/** 联行号变更。 */
private fun onBankNoChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { account = account.copy(bankNo = v) }
}

/** 开户支行变更。 */
private fun onBankBranchChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { account = account.copy(bankBranch = v) }
}

/** 账户持有人变更。 */
private fun onHolderChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { account = account.copy(holderName = v) }
}

/** 单位名变更。 */
private fun onCorpNameChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpName = v) }
}

/** 单位代码变更。 */
private fun onCorpCodeChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpCode = v) }
}

/** 税号变更。 */
private fun onTaxNoChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(taxNo = v) }
}

/** 地址变更。 */
private fun onCorpAddressChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(address = v) }
}

/** 电话变更。 */
private fun onCorpPhoneChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(phone = v) }
}

/** 单位开户行变更。 */
private fun onCorpBankChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpBank = v) }
}

/** 单位联行号变更。 */
private fun onCorpBankNoChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpBankNo = v) }
}

@Composable
/** 顶部栏保存按钮，按下时显示高亮背景。 */
private fun NavSaveButton(enabled: Boolean, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition. Otherwise the pressed state would
    // reset while the finger is down.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication = null there is no default ripple, so this pressed state is the only touch
    // feedback.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Background and clickable come before padding, so both the highlight and the tap area cover
    // the whole 44dp-high text with its padding. When enabled is false, no press is tracked, so
    // the highlight never shows.
    Text(
        "保存",
        modifier = Modifier.height(44.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ).padding(horizontal = 15.dp, vertical = 12.dp),
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}
