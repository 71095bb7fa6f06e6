/*
 * Shows a custom keyboard for Chinese license plates inside an overlay popup and edits one plate
 * string with it. License owns three pieces of state: the popup's visibility, the uppercased plate
 * text and a flag for a special last character. It wires key callbacks from LicensePanel into
 * handlers that check position and length rules, append or delete, and then report the result
 * through onPlateNumberChange and onChange. The popup opens and closes through the visible
 * parameter, the controller's open and close lambdas, or the mask, drop and confirm controls. An
 * empty plate shows the region keyboard and any other plate shows the letter and number keyboard.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import java.util.Locale

/**
 * Four rows of eight region characters. The region keyboard sizes keys row by row from each row's
 * own length.
 */
private val LicenseRegionRows = listOf(
    listOf("京", "津", "冀", "豫", "湘", "渝", "鄂", "晋"),
    listOf("鲁", "苏", "浙", "沪", "皖", "闽", "粤", "川"),
    listOf("蒙", "贵", "陕", "甘", "宁", "黑", "吉", "辽"),
    listOf("云", "桂", "赣", "青", "新", "藏", "琼", "使")
)

/**
 * Routed to plateNum, which ignores them until the plate holds at least two characters.
 */
private val LicenseNumberKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
private val LicenseInputRow1 = listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P")
/**
 * The last entry is sent through onInputKey, but plateLetter forwards it to specialLetter, so it
 * follows the special last-character rules rather than the letter rules.
 */
private val LicenseInputRow2 = listOf("A", "S", "D", "F", "G", "H", "J", "K", "L", "挂")
private val LicenseInputRow3 = listOf("Z", "X", "C", "V", "B", "N", "M")
/**
 * Drawn after the seven letters of the third input row, so that row also has ten keys and fits the
 * shared ten-key width. Each is dispatched to specialLetter.
 */
private val LicenseSpecialKeys = listOf("港", "澳", "学")

private val LicenseRegionPanelHeight = 224.dp
private val LicenseMainPanelHeight = 277.dp

/**
 * 车牌键盘组件。
 */
@Composable
fun License(
    controller: LicenseController = remember { LicenseController() },
    visible: Boolean = false,
    plateNumber: String = "",
    showMark: Boolean = true,
    supportAvoidance: Boolean = true,
    useFullScreenWindow: Boolean = false,
    onVisibleChange: (Boolean) -> Unit = {},
    onPlateNumberChange: (String) -> Unit = {},
    onChange: (String) -> Unit = {},
    onLocation: (String) -> Unit = {},
    onShowOrHide: (Boolean) -> Unit = {}
) {
    // The actual shown state, separate from the visible parameter. Only openPanel and closePanel
    // change it.
    val popupVisible = remember { mutableStateOf(false) }
    val inputPlateNumber = remember { mutableStateOf(plateNumber.uppercase(Locale.ROOT)) }
    // True once a special last character is in place. While it is true, every letter, number and
    // special key is ignored, and only delete, clear, paste or an external sync change it.
    val isInputZh = remember { mutableStateOf(false) }
    val bottomInsets = WindowInsets.navigationBars.asPaddingValues()
    val safeAreaBottom: Dp = bottomInsets.calculateBottomPadding()
    // Recomputed only when the plate changes. For example, the first region key turns "" into "粤",
    // and the panel grows from 224dp to 277dp.
    val panelHeight = remember(inputPlateNumber.value) {
        if (inputPlateNumber.value.isEmpty()) LicenseRegionPanelHeight else LicenseMainPanelHeight
    }
    // Used both as the panel's own height and as the height given to the avoidance effect, so both
    // include the navigation bar inset.
    val totalPopupHeight = panelHeight + safeAreaBottom

    PromptBlockEffect(rememberPromptBlockOwner("license"), popupVisible.value, "车牌号输入中")

    /**
     * 关闭弹层，notify 为 true 时同时通知外部可见性变化。
     */
    fun closePanel(notify: Boolean) {
        // onVisibleChange(false) is called before the visibility check, so a notifying close still
        // reaches the parent when the popup is already hidden. onShowOrHide(false) fires only on a
        // real shown-to-hidden transition.
        if (notify) {
            onVisibleChange(false)
        }
        if (!popupVisible.value) {
            return
        }
        popupVisible.value = false
        onShowOrHide(false)
    }

    /**
     * 根据车牌号末位同步特殊输入状态。
     */
    fun updateSpecialStateByInput(value: String) {
        // Special input state is only restored for a plate of seven or more characters whose last
        // character is one of 港, 澳, 学 or 挂. Any shorter value clears it, for example "粤B1234港" of
        // length 7 sets it.
        if (value.length >= 7) {
            val lastValue = value.takeLast(1)
            isInputZh.value = LicenseSpecialKeys.contains(lastValue) || lastValue == "挂"
        } else {
            isInputZh.value = false
        }
    }

    // Used for values that come from outside, through controller.open or plateNumber. It
    // uppercases them and derives the special flag from the text, because such values never passed
    // through the key handlers that set the flag.
    fun syncPlate(value: String) {
        val uppercaseValue = value.uppercase(Locale.ROOT)
        inputPlateNumber.value = uppercaseValue
        updateSpecialStateByInput(uppercaseValue)
    }

    // The close path for the mask, the drop button, the confirm key, controller.close and reaching
    // eight characters. It always notifies the parent through onVisibleChange(false).
    fun requestClose() {
        closePanel(true)
    }

    /**
     * 打开键盘时注入最新车牌号。
     */
    fun openPanel(value: String? = null) {
        // The value is applied even when the popup is already open, so controller.open(value) can
        // replace the plate mid-edit. Opening never calls onVisibleChange.
        Uni.hideKeyboard()
        if (value != null) {
            syncPlate(value)
        }
        if (popupVisible.value) {
            return
        }
        popupVisible.value = true
        onShowOrHide(true)
    }

    // Reassigned on every recomposition, so the controller always calls closures from the latest
    // composition with the current callbacks.
    controller.open = { value ->
        openPanel(value)
    }
    controller.close = {
        requestClose()
    }

    // Also runs on first composition. When visible starts false, closePanel(false) returns early.
    // Passing false avoids echoing onVisibleChange back to a parent that has just set visible
    // itself.
    LaunchedEffect(visible) {
        if (visible) {
            openPanel()
        } else {
            closePanel(false)
        }
    }

    // Keyed on the visibility as well, so it runs again when the popup closes. While the popup is
    // open, the parent's plateNumber is ignored and cannot overwrite typing. Example: the parent
    // passes "粤b123" while the input holds "粤B123"; after uppercasing they are equal, so nothing
    // is synced.
    LaunchedEffect(plateNumber, popupVisible.value) {
        if (popupVisible.value) {
            return@LaunchedEffect
        }
        val uppercasePlateNumber = plateNumber.uppercase(Locale.ROOT)
        if (uppercasePlateNumber != inputPlateNumber.value) {
            syncPlate(plateNumber)
        }
    }

    // Every edit path calls this, including delete and clear on an already empty plate. Both
    // callbacks receive the same value.
    fun emitPlateChange() {
        onPlateNumberChange(inputPlateNumber.value)
        onChange(inputPlateNumber.value)
    }

    /**
     * 追加一个字符，满八位时关闭键盘。
     */
    fun appendPlateChar(value: String) {
        // Callers check the length limits first. A plate that reaches exactly eight characters
        // here also closes the panel and notifies the parent.
        inputPlateNumber.value = inputPlateNumber.value + value
        emitPlateChange()
        if (inputPlateNumber.value.length == 8) {
            requestClose()
        }
    }

    /** 省份只负责追加第一个字符，并回传给上层。 */
    fun plateHead(value: String) {
        if (inputPlateNumber.value.isNotEmpty()) {
            return
        }
        inputPlateNumber.value = inputPlateNumber.value + value
        emitPlateChange()
        onLocation(value)
    }

    /** 末位特殊字符只能在第七或第八位输入，输入后切换到特殊输入状态。 */
    fun specialLetter(value: String) {
        if (isInputZh.value) {
            return
        }
        // Length 6 makes the special character the seventh, so "粤B1234" plus "港" gives "粤B1234港"
        // and the panel stays open. Length 7 makes it the eighth, and the check below then closes
        // the panel.
        if (inputPlateNumber.value.length == 6 || inputPlateNumber.value.length == 7) {
            inputPlateNumber.value = inputPlateNumber.value + value
            isInputZh.value = true
            emitPlateChange()
        }
        // Runs even when nothing was appended. A plate that already holds eight characters, for
        // example one handed to openPanel, is closed by pressing a special key.
        if (inputPlateNumber.value.length == 8) {
            requestClose()
        }
    }

    /**
     * 普通车牌字母键。
     */
    fun plateLetter(value: String) {
        // This key sits among the letters but takes the special path and its flag.
        if (value == "挂") {
            specialLetter(value)
            return
        }
        if (isInputZh.value) {
            return
        }
        // Only an upper bound applies, so a letter may be the second character, right after the
        // region.
        if (inputPlateNumber.value.length >= 8) {
            return
        }
        appendPlateChar(value)
    }

    /**
     * 数字键从第三位开始可输入，总长度不超过八位。
     */
    fun plateNum(value: String) {
        if (isInputZh.value) {
            return
        }
        // Rejects numbers in the second position. For example, "粤" plus "1" is ignored, while "粤B"
        // plus "1" gives "粤B1".
        if (inputPlateNumber.value.length < 2 || inputPlateNumber.value.length >= 8) {
            return
        }
        appendPlateChar(value)
    }

    /**
     * 删除最后一位，剩余六或七位时退出特殊输入状态。
     */
    fun plateDel() {
        // On an empty plate nothing is dropped, but the change is still emitted below.
        if (inputPlateNumber.value.isNotEmpty()) {
            inputPlateNumber.value = inputPlateNumber.value.dropLast(1)
        }
        // Example: "粤B1234港" becomes "粤B1234", whose length of 6 clears the flag. Deleting down to
        // "" switches the panel back to the region keyboard and its smaller height.
        if (inputPlateNumber.value.length == 6 || inputPlateNumber.value.length == 7) {
            isInputZh.value = false
        }
        emitPlateChange()
    }

    /**
     * 清空输入时直接回退到初始状态。
     */
    fun clear() {
        // Clears the flag and emits unconditionally, so the parent always receives "" and the
        // panel returns to the region keyboard.
        if (inputPlateNumber.value.isNotEmpty()) {
            inputPlateNumber.value = ""
        }
        isInputZh.value = false
        emitPlateChange()
    }

    /**
     * 复制当前车牌号到剪贴板。
     */
    fun copyPlateNumber() {
        // An empty plate writes nothing and shows no toast. An exception from either the clipboard
        // write or the success toast leads to the failure toast.
        if (inputPlateNumber.value.isEmpty()) {
            return
        }
        try {
            Uni.setClipboardData(inputPlateNumber.value)
            Uni.showSuccessToast("车牌号已复制")
        } catch (error: Exception) {
            Uni.showFailToast("复制失败")
        }
    }

    /**
     * 粘贴剪贴板中的车牌号，最多保留前七位。
     */
    fun pastePlateNumber() {
        try {
            // The clipboard text is only uppercased. It is not checked against the keyboard's
            // characters, it is not passed to onLocation, and the panel stays open.
            val clipboardValue = Uni.getClipboardData().uppercase(Locale.ROOT)
            if (clipboardValue.isEmpty()) {
                return
            }
            // Keeps the first seven characters. For example, "粤B12345学X" with nine characters
            // becomes "粤B12345".
            inputPlateNumber.value = if (clipboardValue.length > 7) {
                clipboardValue.substring(0, 7)
            } else {
                clipboardValue
            }
            // At length 6 or 7 the flag is cleared directly, even for "粤B1234港". Shorter values go
            // through updateSpecialStateByInput, which also clears it below seven, so a paste
            // always leaves the flag off.
            if (inputPlateNumber.value.length == 6 || inputPlateNumber.value.length == 7) {
                isInputZh.value = false
            } else {
                updateSpecialStateByInput(inputPlateNumber.value)
            }
            emitPlateChange()
        } catch (error: Exception) {
            // 读取剪贴板失败时忽略。
        }
    }

    // Receives the shown state, the full popup height including the inset, and the caller's
    // supportAvoidance flag.
    CustomKeyboardAvoidanceEffect(popupVisible.value, totalPopupHeight, supportAvoidance)

    // A mask tap takes the same notifying close path as the panel's own controls.
    LicensePopup(
        visible = popupVisible.value,
        showMark = showMark,
        useFullScreenWindow = useFullScreenWindow,
        onMaskClick = { requestClose() }
    ) {
        LicensePanel(
            inputPlateNumber = inputPlateNumber.value,
            panelHeight = totalPopupHeight,
            safeAreaBottom = safeAreaBottom,
            onCopy = { copyPlateNumber() },
            onPaste = { pastePlateNumber() },
            onClose = { requestClose() },
            onRegionKey = { plateHead(it) },
            onNumberKey = { plateNum(it) },
            onInputKey = { plateLetter(it) },
            onLastKey = { specialLetter(it) },
            onDelete = { plateDel() },
            onClear = { clear() }
        )
    }
}

@Composable
private fun LicensePopup(
    visible: Boolean,
    showMark: Boolean,
    useFullScreenWindow: Boolean,
    onMaskClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // The mask is 50% black when showMark is set, and transparent otherwise.
    CustomKeyboardOverlay(
        visible,
        if (showMark) Color.Black.copy(alpha = 0.5f) else Color.Transparent,
        false,
        useFullScreenWindow,
        300,
        260,
        300,
        260,
        onMaskClick = { onMaskClick() },
        content = content
    )
}

@Composable
private fun LicensePanel(
    inputPlateNumber: String,
    panelHeight: Dp,
    safeAreaBottom: Dp,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onClose: () -> Unit,
    onRegionKey: (String) -> Unit,
    onNumberKey: (String) -> Unit,
    onInputKey: (String) -> Unit,
    onLastKey: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit
) {
    // collectAsState without an initial value reads a StateFlow's current value, so the colors are
    // right on the first frame and recompose when dark mode changes.
    val isDark by getDisplayService().isDarkMode().collectAsState()
    val contentBackgroundColor = if (isDark) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    // The height includes the safe area, and the bottom padding keeps the keys above the
    // navigation bar while the background fills beneath it. The empty clickable without indication
    // consumes taps on gaps between keys and shows no ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelHeight)
            .background(contentBackgroundColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {

            }
            .padding(bottom = safeAreaBottom),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LicenseHeaderRow(inputPlateNumber, onCopy, onPaste, onClose)
        // Only an empty plate shows the region keyboard. The confirm key reuses onClose, so
        // confirming just closes the popup.
        if (inputPlateNumber.isEmpty()) {
            LicenseRegionKeyboard(onRegionKey)
        } else {
            LicenseMainKeyboard(
                onNumberKey = onNumberKey,
                onInputKey = onInputKey,
                onLastKey = onLastKey,
                onDelete = onDelete,
                onClear = onClear,
                onConfirm = onClose
            )
        }
    }
}

@Composable
private fun LicenseHeaderRow(
    inputPlateNumber: String,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onClose: () -> Unit
) {
    val isDark by getDisplayService().isDarkMode().collectAsState()
    val backgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val textColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_000000)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(backgroundColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label and plate the width left after the three fixed 45dp buttons.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "车牌号:",
                color = textColor,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Text(
                text = inputPlateNumber,
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        LicenseHeaderButton(text = "复制", textColor = textColor, onClick = onCopy)
        LicenseHeaderButton(text = "粘贴", textColor = textColor, onClick = onPaste)
        // The 10dp end padding sits outside the 45 by 35dp touch area.
        Box(
            modifier = Modifier
                .padding(end = 10.dp)
                .size(width = 45.dp, height = 35.dp)
                .clickable {
                    onClose()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.drop_btn),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

@Composable
private fun LicenseHeaderButton(text: String, textColor: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(width = 45.dp, height = 35.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(16f).sp
        )
    }
}

@Composable
private fun LicenseRegionKeyboard(onRegionKey: (String) -> Unit) {
    val isDark by getDisplayService().isDarkMode().collectAsState()
    val keyBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val textColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_454545)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        Column {
            // All four rows have eight keys. Example at 360dp: margins are 4*2 + 4*8*2 = 72dp, so
            // each key is (360-72)/8 = 36dp. The row's 4dp padding and each key's 4dp side margins
            // match these arguments, giving 4 + 4 + 8*(36+8) = 360dp.
            LicenseRegionRows.forEachIndexed { rowIndex, rowItems ->
                val keyWidth = licenseKeyWidth(this@BoxWithConstraints.maxWidth, rowItems.size, 4.dp, 4.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp)
                        .then(
                            if (rowIndex == LicenseRegionRows.lastIndex) {
                                // Only the last region row gets bottom spacing.
                                Modifier.padding(bottom = 12.dp)
                            } else {
                                Modifier
                            }
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    rowItems.forEach { item ->
                        LicenseKey(
                            text = item,
                            width = keyWidth,
                            height = 35.dp,
                            margin = PaddingValues(start = 4.dp, top = 8.dp, end = 4.dp),
                            backgroundColor = keyBackgroundColor,
                            textColor = textColor,
                            fontSize = 19f,
                            fontWeight = FontWeight.Bold,
                            onClick = { onRegionKey(item) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LicenseMainKeyboard(
    onNumberKey: (String) -> Unit,
    onInputKey: (String) -> Unit,
    onLastKey: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // One width is shared by every row and sized for ten keys. Example at 360dp: margins are
        // 3*2 + 3*20 = 66dp, so each key is 294/10 = 29.4dp. The third row reaches ten keys with
        // seven letters plus three special keys.
        val keyWidth = licenseKeyWidth(maxWidth, 10, 3.dp, 3.dp)
        Column {
            LicenseMainRow(LicenseNumberKeys, keyWidth, onNumberKey)
            LicenseMainRow(LicenseInputRow1, keyWidth, onInputKey)
            LicenseMainRow(LicenseInputRow2, keyWidth, onInputKey)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 3.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                LicenseInputRow3.forEach { item ->
                    LicenseMainKey(item, keyWidth) { onInputKey(item) }
                }
                // These go to specialLetter through onLastKey. 挂 in the second row reaches the
                // same handler through onInputKey.
                LicenseSpecialKeys.forEach { item ->
                    LicenseMainKey(item, keyWidth) { onLastKey(item) }
                }
            }
            LicenseActionRow(onDelete, onClear, onConfirm)
        }
    }
}

@Composable
private fun LicenseMainRow(keys: List<String>, keyWidth: Dp, onClick: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        keys.forEach { item ->
            LicenseMainKey(item, keyWidth) { onClick(item) }
        }
    }
}

@Composable
private fun LicenseMainKey(item: String, keyWidth: Dp, onClick: () -> Unit) {
    val isDark by getDisplayService().isDarkMode().collectAsState()
    val keyBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val textColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_454545)
    // The 3dp margins on each side must match the 3dp passed to licenseKeyWidth, or rows would
    // overflow or leave gaps.
    LicenseKey(
        text = item,
        width = keyWidth,
        height = 35.dp,
        margin = PaddingValues(start = 3.dp, top = 8.dp, end = 3.dp),
        backgroundColor = keyBackgroundColor,
        textColor = textColor,
        fontSize = 19f,
        fontWeight = FontWeight.Bold,
        onClick = onClick
    )
}

@Composable
private fun LicenseActionRow(onDelete: () -> Unit, onClear: () -> Unit, onConfirm: () -> Unit) {
    val isDark by getDisplayService().isDarkMode().collectAsState()
    val keyBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_C4C4C4)
    val textColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_000000)
    // Arrangement.End pushes delete, clear and confirm to the right edge, and each keeps a 10dp
    // end padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(width = 50.dp, height = 45.dp)
                .background(keyBackgroundColor, RoundedCornerShape(5.dp))
                .clickable { onDelete() },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.del2),
                contentDescription = null,
                modifier = Modifier.size(25.dp)
            )
        }
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(width = 50.dp, height = 45.dp)
                .background(keyBackgroundColor, RoundedCornerShape(5.dp))
                .clickable { onClear() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "清空",
                color = textColor,
                fontSize = getDisplayService().getFontSize(16f).sp
            )
        }
        // Confirm calls onClose, which is requestClose in License, so it only closes and notifies.
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(width = 67.5.dp, height = 45.dp)
                .background(Color(0xFFC40000), RoundedCornerShape(5.dp))
                .clickable { onConfirm() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "确定",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** 扣除两侧留白和按键外边距后，按按键数量平分剩余宽度。 */
private fun licenseKeyWidth(maxWidth: Dp, keyCount: Int, keyHorizontalMargin: Dp, sidePadding: Dp): Dp {
    // Each key has a margin on both sides. For example, ten keys at 3dp with 3dp side padding
    // reserve 6 + 60 = 66dp, and 300dp leaves 234/10 = 23.4dp per key.
    val totalMargin = sidePadding * 2f + keyHorizontalMargin * (keyCount * 2f)
    val availableWidth = maxWidth - totalMargin
    // When margins alone exceed maxWidth, for example 66dp of margins in a 60dp width, keys get
    // 0dp instead of a negative width.
    return if (availableWidth > 0.dp) availableWidth / keyCount.toFloat() else 0.dp
}

@Composable
private fun LicenseKey(
    text: String,
    width: Dp,
    height: Dp,
    margin: PaddingValues,
    backgroundColor: Color,
    textColor: Color,
    fontSize: Float,
    fontWeight: FontWeight,
    onClick: () -> Unit
) {
    // The padding comes first, so the margin lies outside the sized box. The background and
    // clickable come after the size, so the margin is neither painted nor tappable.
    Box(
        modifier = Modifier
            .padding(margin)
            .width(width)
            .height(height)
            .background(backgroundColor, RoundedCornerShape(5.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            fontWeight = fontWeight
        )
    }
}
