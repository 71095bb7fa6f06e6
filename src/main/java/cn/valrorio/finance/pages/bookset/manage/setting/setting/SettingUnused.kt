// Kept out of the build (build/sources/finance.txt): declarations moved here from Setting.kt that nothing
// calls; they are written against another version of the page (names and arguments the rest of
// the package does not have) and would need more than small mends to compile.
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.size
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Passes a block that assigns value to name; inside the block, name and corp resolve against the
 * receiver that SettingPage_updateBookset gives it.
 */
private fun SettingPage_onNameInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        name = value
    }
}

/**
 * value is passed to copy positionally, so it fills copy's first parameter and the other fields of
 * corp are kept; the handlers below set one named field each instead.
 */
private fun SettingPage_onCorpInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        corp = corp.copy(value)
    }
}

/**
 * Hands the block's receiver itself (this) and the text to SettingPage_applyTextInput, so which
 * field changes is decided there.
 */
private fun SettingPage_onInput(
    bookset: MutableState<Bookset>,
    value: String
) {
    return SettingPage_updateBookset(bookset) {
        SettingPage_applyTextInput(value, this)
    }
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

/** 单位开户行变更。 */
private fun onCorpBankChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpBank = v) }
}

/** 单位联行号变更。 */
private fun onCorpBankNoChange(state: MutableState<Bookset>, v: String) {
    settingPageUpdateBookset(state) { corp = corp.copy(corpBankNo = v) }
}

/**
 * The checks run in a fixed order and the first failing one stops the call: a missing callback
 * returns silently, while not being logged in, a role below SettingRoleAdmin and the normal-role
 * level check each show a toast.
 */
private fun openAuthRestrictedSetting(target: Class<*>) {
    // Does nothing when no callback instance is registered.
    val callback = SettingRenderCallback.currentInstance ?: return
    if (!isAuthenticated) {
        callback.showToast("未登录，无法使用")
        return
    }
    // Roles are compared as ordered values, so any currentRole smaller than SettingRoleAdmin is
    // refused here.
    if (currentRole < SettingRoleAdmin) {
        callback.showToast("权限不足，无法使用")
        return
    }
    // This check runs after the admin check above, and also blocks a normal role whose level is 1
    // or higher.
    if (currentRole == SettingRoleNormal && currentLevel >= 1) {
        callback.showToast("权限不足，无法使用")
        return
    }
    // The target page opens only after every check passes, with the current role, level and user
    // fields in the param map; map keys are case-sensitive, so RoleLevel and Role are entries
    // separate from roleId and roleName.
    callback.openPage(
        target,
        mapOf(
            "roleId" to currentRole,
            "roleName" to currentUser.roleName,
            "booksetStatus" to currentUser.booksetStatus,
            "pwdStatus" to "",
            "pwdUptDate" to "",
            "RoleLevel" to currentLevel,
            "Role" to currentUser.role
        )
    )
}

private fun isAllInternalSettingsDisabled(): Boolean {
    // These two lists are the exclusions: entries equal to any of them are removed from the
    // combined collection before the emptiness test, and minus removes every occurrence, so
    // duplicates of an excluded entry do not count either.
    val public_uids = listOf(SETTING_UID_CAROWNER, SETTING_UID_APPROVERS, SETTING_UID_VOUCHER_APPROVERS)
    // Example: if SettingDisabled holds only SETTING_CAPTION_FEE_FLOW and uids holds only
    // SETTING_UID_CAROWNER, both are removed, nothing is left and the function returns false; one
    // more entry outside both lists would make it return true.
    val flowSettings = listOf(
        SETTING_CAPTION_FEE_FLOW,
        SETTING_CAPTION_FOREL_FLOW,
        SETTING_CAPTION_CERT_FLOW,
        SETTING_CAPTION_DUTY_FLOW,
        SETTING_CAPTION_FILE_FLOW
    )
    // True when at least one entry of SettingDisabled or uids is neither a public uid nor a flow
    // caption.
    return (SettingDisabled + uids - public_uids.toSet() - flowSettings.toSet()).isNotEmpty()
}
