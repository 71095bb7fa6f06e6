/*
 * Shows a custom keyboard panel for entering a motor number, with keys for digits and uppercase
 * Latin letters, a length limit, and copy, paste, close and confirm actions in a header.
 * MotorNumber owns all the state: visibility, the typed text and the key being previewed. The
 * private composables below only render that state and report taps back through callbacks.
 * Visibility is driven by the visible parameter, by the controller's open and close lambdas, and
 * by taps on the mask, the close button or the confirm key. Each edit made by a key, delete or
 * paste is reported to onMotorNumberChange, onInput and onChange in that order. Values that arrive
 * from the motorNumber parameter or from controller.open are only truncated and stored, never
 * echoed back.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Panel height for the default header. MotorNumber replaces the default header height with the
 * caller's headerHeight and adds the bottom safe area.
 */
private val MotorNumberPanelHeight = 279.dp
private val MotorNumberHeaderHeight = 70.dp
private val MotorNumberKeyHeight = 40.dp
/**
 * Key rows from top to bottom, holding 10, 10, 9 and 7 keys. The last row also gets delete and
 * confirm keys.
 */
private val MotorNumberKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
private val MotorNumberInputRow1 = listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P")
private val MotorNumberInputRow2 = listOf("A", "S", "D", "F", "G", "H", "J", "K", "L")
private val MotorNumberInputRow3 = listOf("Z", "X", "C", "V", "B", "N", "M")

@Composable
fun MotorNumber(
    controller: MotorNumberController = remember { MotorNumberController() },
    visible: Boolean = false,
    motorNumber: String = "",
    maxLength: Int = 30,
    showMark: Boolean = true,
    supportAvoidance: Boolean = true,
    allowBackgroundInteraction: Boolean = true,
    useFullScreenWindow: Boolean = false,
    headerHeight: Dp = MotorNumberHeaderHeight,
    onVisibleChange: (Boolean) -> Unit = {},
    onMotorNumberChange: (String) -> Unit = {},
    onInput: (String) -> Unit = {},
    onChange: (String) -> Unit = {},
    onConfirm: (String) -> Unit = {},
    onShowOrHide: (Boolean) -> Unit = {},
) {
    // A local copy of visibility. The visible parameter only reaches it through the keyed effect
    // below, so after a mask tap it can differ from the parameter until the caller reacts to
    // onVisibleChange.
    val visibleState = remember { mutableStateOf(false) }
    // The text being edited. It is overwritten from motorNumber only when that parameter or the
    // limit changes.
    val inputMotorNumber = remember { mutableStateOf("") }
    // Text of the key whose enlarged bubble is shown, or empty when none is shown. It is shared by
    // all key cells.
    val previewText = remember { mutableStateOf("") }

    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Example: with headerHeight 50dp and a 20dp safe area, the height is 279 - 70 + 50 + 20 =
    // 279dp.
    val panelHeight = MotorNumberPanelHeight - MotorNumberHeaderHeight + headerHeight + safeAreaBottom
    // A maxLength of zero or less falls back to 30, so maxLength = 0 behaves like 30.
    val safeMaxLength = if (maxLength > 0) maxLength else 30

    // Stores a value cut to safeMaxLength without firing any change callback. Example: with a
    // limit of 5, "ABCDEFG" is stored as "ABCDE".
    fun syncMotorNumber(nextMotorNumber: String) {
        inputMotorNumber.value = nextMotorNumber.take(safeMaxLength)
    }

    fun emitInputAndChange() {
        onMotorNumberChange(inputMotorNumber.value)
        onInput(inputMotorNumber.value)
        onChange(inputMotorNumber.value)
    }

    // onVisibleChange(false) is sent before the visibility check, so a close request while already
    // hidden still notifies the caller. The rest runs only on a real visible-to-hidden change and
    // clears the preview, so no bubble is left over when the panel next opens.
    fun closePopup(emitVisible: Boolean) {
        if (emitVisible) onVisibleChange(false)
        if (!visibleState.value) return
        previewText.value = ""
        visibleState.value = false
        onShowOrHide(false)
    }

    // Syncs the given text even when the panel is already open. Only a hidden-to-visible change
    // flips the state and reports onShowOrHide(true). Unlike closePopup, it never calls
    // onVisibleChange.
    fun openPopup(nextMotorNumber: String? = null) {
        Uni.hideKeyboard()
        nextMotorNumber?.let { syncMotorNumber(it) }
        if (visibleState.value) return
        visibleState.value = true
        onShowOrHide(true)
    }

    // At the limit the toast is shown and nothing is appended. Example: with maxLength 3 and text
    // "AB1", pressing "C" leaves "AB1" and fires no callbacks.
    fun inputKey(key: String) {
        if (inputMotorNumber.value.length >= safeMaxLength) {
            Uni.showToast("最多${safeMaxLength}个字")
            return
        }
        inputMotorNumber.value += key
        emitInputAndChange()
    }

    // Empty text is left alone and fires no callbacks.
    fun deleteKey() {
        if (inputMotorNumber.value.isEmpty()) return
        inputMotorNumber.value = inputMotorNumber.value.dropLast(1)
        emitInputAndChange()
    }

    // Empty text copies nothing and shows no toast. A thrown exception turns into the failure
    // toast.
    fun copyMotorNumber() {
        if (inputMotorNumber.value.isEmpty()) return
        try {
            Uni.setClipboardData(inputMotorNumber.value)
            Uni.showSuccessToast("发动机号已复制")
        } catch (_: Exception) {
            Uni.showFailToast("复制失败")
        }
    }

    // Replaces the whole text rather than inserting at the end. The clipboard text is truncated
    // but not filtered to the key set. An empty result changes nothing, and exceptions are ignored
    // without a toast. Example: with a limit of 5, clipboard "12345678" becomes "12345".
    fun pasteMotorNumber() {
        try {
            val nextMotorNumber = Uni.getClipboardData().take(safeMaxLength)
            if (nextMotorNumber.isEmpty()) return
            inputMotorNumber.value = nextMotorNumber
            emitInputAndChange()
        } catch (_: Exception) {
        }
    }

    // The blocked flag follows visibleState, so the block under the "motor-number" owner goes on
    // and off with every open and close.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("motor-number"),
        blocked = visibleState.value,
        reason = "发动机号输入中",
    )

    // These lambdas are reassigned on every recomposition, so the controller calls the closures of
    // the latest composition. close behaves like a mask tap and reports onVisibleChange(false).
    controller.open = { nextMotorNumber -> openPopup(nextMotorNumber) }
    controller.close = { closePopup(true) }

    // Seeds the text once. The keyed effect below also runs on the first composition, sees the
    // same value and returns.
    LaunchedEffect(Unit) {
        syncMotorNumber(motorNumber)
    }

    // On the first composition with visible false, this calls closePopup(false), which returns at
    // once because the panel starts hidden.
    LaunchedEffect(visible) {
        if (visible) openPopup()
        else closePopup(false)
    }

    // The equality check lets a caller feed back a value it received from onChange without a
    // resync. If only the limit drops while motorNumber equals the text, the early return leaves
    // the text uncut.
    LaunchedEffect(motorNumber, safeMaxLength) {
        if (motorNumber == inputMotorNumber.value) return@LaunchedEffect
        syncMotorNumber(motorNumber)
    }

    // Avoidance uses the same panelHeight as the panel, safe area included.
    CustomKeyboardAvoidanceEffect(
        visible = visibleState.value,
        panelHeight = panelHeight,
        supportAvoidance = supportAvoidance,
    )

    MotorNumberPopup(
        visible = visibleState.value,
        showMark = showMark,
        allowBackgroundInteraction = allowBackgroundInteraction,
        useFullScreenWindow = useFullScreenWindow,
        onMaskClick = { closePopup(true) },
    ) {
        // onConfirm closes the panel first and then passes the text. Closing does not clear
        // inputMotorNumber, so the final text is what gets reported.
        MotorNumberPanel(
            inputMotorNumber = inputMotorNumber.value,
            panelHeight = panelHeight,
            headerHeight = headerHeight,
            safeAreaBottom = safeAreaBottom,
            previewText = previewText.value,
            onPreviewChange = { previewText.value = it },
            onCopy = { copyMotorNumber() },
            onPaste = { pasteMotorNumber() },
            onClose = { closePopup(true) },
            onInputKey = { inputKey(it) },
            onDelete = { deleteKey() },
            onConfirm = {
                closePopup(true)
                onConfirm(inputMotorNumber.value)
            },
        )
    }
}

/**
 * The mask is black at half alpha when showMark is set and transparent otherwise. The four
 * positional numbers are passed to CustomKeyboardOverlay unchanged.
 */
@Composable
private fun MotorNumberPopup(
    visible: Boolean,
    showMark: Boolean,
    allowBackgroundInteraction: Boolean,
    useFullScreenWindow: Boolean,
    onMaskClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = if (showMark) Color.Black.copy(alpha = 0.5f) else Color.Transparent,
        allowBackgroundInteraction = allowBackgroundInteraction,
        useFullScreenWindow = useFullScreenWindow,
        300,
        260,
        300,
        260,
        onMaskClick = onMaskClick,
        content = content,
    )
}

@Composable
private fun MotorNumberPanel(
    inputMotorNumber: String,
    panelHeight: Dp,
    headerHeight: Dp,
    safeAreaBottom: Dp,
    previewText: String,
    onPreviewChange: (String) -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onClose: () -> Unit,
    onInputKey: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirm: () -> Unit,
) {
    val displayService = getDisplayService()
    // collectAsState() with no initial value works on a StateFlow. Each composable here collects
    // it on its own and recomposes when the theme flips.
    val isDark = displayService.isDarkMode().collectAsState()
    val keyboardBg = if (isDark.value) Color(0xFF333333) else colorResource(R.color.color_DCDCDC)
    // The height already includes safeAreaBottom. Because the bottom padding comes after clip and
    // background, the background fills the safe area while the rows stay above it. The clickable
    // has no indication and an empty action, so taps on gaps between keys are taken by the panel
    // itself.
    val modifier = Modifier
        .fillMaxWidth()
        .height(panelHeight)
        .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
        .background(keyboardBg)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { })
        .padding(bottom = safeAreaBottom)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MotorNumberHeaderRow(
            inputMotorNumber = inputMotorNumber,
            headerHeight = headerHeight,
            onCopy = onCopy,
            onPaste = onPaste,
            onClose = onClose,
        )
        MotorNumberKeyboard(
            previewText = previewText,
            onPreviewChange = onPreviewChange,
            onInputKey = onInputKey,
            onDelete = onDelete,
            onConfirm = onConfirm,
        )
    }
}

@Composable
private fun MotorNumberHeaderRow(
    inputMotorNumber: String,
    headerHeight: Dp,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onClose: () -> Unit,
) {
    val displayService = getDisplayService()
    val isDark = displayService.isDarkMode().collectAsState()
    val headerBg = if (isDark.value) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val textColor = if (isDark.value) Color(0xFFF0F0F0) else colorResource(R.color.color_000000)

    Row(
        modifier = Modifier.fillMaxWidth().height(headerHeight).background(headerBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width left over after the two text buttons and the close button. The value
        // Text is weighted again inside it, so long text wraps to three lines and then ends in an
        // ellipsis instead of pushing the buttons aside.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(headerHeight)
                .padding(start = 15.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "发动机号：",
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = inputMotorNumber,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        MotorNumberHeaderButton(text = "复制", onClick = onCopy)
        MotorNumberHeaderButton(text = "粘贴", onClick = onPaste)
        MotorNumberHeaderCloseButton(modifier = Modifier.padding(end = 10.dp), onClick = onClose)
    }
}

@Composable
private fun MotorNumberHeaderButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val displayService = getDisplayService()
    val isDark = displayService.isDarkMode().collectAsState()
    val textColor = if (isDark.value) Color(0xFFF0F0F0) else colorResource(R.color.color_000000)
    // Padding comes after clickable, so the 10dp horizontal margins are part of the touch area.
    Box(
        modifier = modifier
            .height(35.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textColor, fontSize = displayService.getFontSize(16f).sp)
    }
}

@Composable
private fun MotorNumberHeaderCloseButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val displayService = getDisplayService()
    val isDark = displayService.isDarkMode().collectAsState()
    // The light drawable is used on the dark theme and the dark drawable on the light theme.
    val iconResId = if (isDark.value) R.drawable.keyboard_arrowdown_light else R.drawable.keyboard_arrowdown_dark
    Box(
        modifier = modifier
            .width(40.dp)
            .height(35.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
    }
}

@Composable
private fun MotorNumberKeyboard(
    previewText: String,
    onPreviewChange: (String) -> Unit,
    onInputKey: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(start = 5.dp, end = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MotorNumberRow(
            keys = MotorNumberKeys,
            previewText = previewText,
            onPreviewChange = onPreviewChange,
            onInputKey = onInputKey,
        )
        MotorNumberRow(
            keys = MotorNumberInputRow1,
            previewText = previewText,
            onPreviewChange = onPreviewChange,
            onInputKey = onInputKey,
        )
        // The nine-key row is inset 16dp on each side while each key keeps weight 1.
        MotorNumberRow(
            keys = MotorNumberInputRow2,
            previewText = previewText,
            onPreviewChange = onPreviewChange,
            onInputKey = onInputKey,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Seven letters of weight 1, delete of weight 1 and confirm of weight 2 add up to ten
        // weight units, the same as the ten-key rows, but with 8 gaps instead of 9. Only this last
        // row has the 12dp bottom padding.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MotorNumberInputRow3.forEach { key ->
                MotorNumberKeyCell(
                    keyText = key,
                    previewText = previewText,
                    onPreviewChange = onPreviewChange,
                    onClick = { onInputKey(key) },
                    modifier = Modifier.weight(1f),
                )
            }
            MotorNumberDeleteKey(onClick = onDelete, modifier = Modifier.weight(1f))
            MotorNumberConfirmKey(onClick = onConfirm, modifier = Modifier.weight(2f))
        }
    }
}

@Composable
private fun MotorNumberRow(
    keys: List<String>,
    previewText: String,
    onPreviewChange: (String) -> Unit,
    onInputKey: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        keys.forEach { key ->
            MotorNumberKeyCell(
                keyText = key,
                previewText = previewText,
                onPreviewChange = onPreviewChange,
                onClick = { onInputKey(key) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun MotorNumberKeyCell(
    keyText: String,
    previewText: String,
    onPreviewChange: (String) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val displayService = getDisplayService()
    val isDark = displayService.isDarkMode().collectAsState()
    val keyBg = if (isDark.value) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val previewBg = if (isDark.value) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val previewTextColor = if (isDark.value) Color(0xFFF0F0F0) else colorResource(R.color.color_454545)
    val previewKeyColor = if (isDark.value) Color(0xFFF0F0F0) else colorResource(R.color.color_000000)
    // The gesture loop restarts only when keyText changes. rememberUpdatedState lets it call the
    // newest callbacks instead of the ones captured when it started.
    val currentOnPreviewChange = rememberUpdatedState(onPreviewChange)
    val currentOnClick = rememberUpdatedState(onClick)

    // pointerInput comes after the top padding and the height, so only the 40dp key body reacts to
    // touch.
    Box(
        modifier = modifier
            .padding(top = 8.dp)
            .height(MotorNumberKeyHeight)
            .pointerInput(keyText) {
                // Preview the key while it is pressed and input it on release.
                awaitPointerEventScope {
                    // Runs for the life of the pointerInput block and handles one press per
                    // iteration.
                    while (true) {
                        val firstEvent = awaitPointerEvent()
                        // Skips events that carry no new press, such as moves or the end of an
                        // earlier gesture.
                        if (firstEvent.changes.none { it.changedToDown() }) continue
                        currentOnPreviewChange.value(keyText)
                        // Waits until no pointer in the event is still pressed. Positions are not
                        // checked, so sliding off the key before lifting still enters it.
                        do {
                            val event = awaitPointerEvent()
                        } while (event.changes.any { it.pressed })
                        // The preview is cleared before the click. Example: pressing "Q" sets
                        // previewText to "Q", and releasing sets it to "" and then calls
                        // onInputKey("Q").
                        currentOnPreviewChange.value("")
                        currentOnClick.value()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(MotorNumberKeyHeight).background(keyBg, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = keyText,
                color = previewTextColor,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Only the cell whose text equals previewText draws the bubble. No key list has
        // duplicates, so at most one bubble shows.
        if (previewText == keyText) {
            // Enlarged preview bubble shown above the pressed key.
            Box(
                modifier = Modifier
                    .offset { IntOffset(0, -72.dp.roundToPx()) }
                    .width(60.dp)
                    .height(70.dp)
                    .shadow(2.dp, RoundedCornerShape(6.dp))
                    .background(previewBg, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = keyText,
                    color = previewKeyColor,
                    fontSize = displayService.getFontSize(34f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun MotorNumberDeleteKey(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val displayService = getDisplayService()
    val isDark = displayService.isDarkMode().collectAsState()
    val keyBg = if (isDark.value) Color(0xFF272727) else Color(0xFFF0F0F0)
    val iconTint = if (isDark.value) Color(0xFFF0F0F0) else colorResource(R.color.color_454545)
    // Delete uses a plain clickable and shows no bubble. Because clickable sits after the top
    // padding, only the 40dp body responds, as with the letter keys.
    Box(
        modifier = modifier
            .padding(top = 8.dp)
            .height(MotorNumberKeyHeight)
            .background(keyBg, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.del2),
            contentDescription = null,
            modifier = Modifier.size(25.dp),
            colorFilter = ColorFilter.tint(iconTint),
        )
    }
}

@Composable
private fun MotorNumberConfirmKey(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Confirm is laid out like delete, with its touch area limited to the 40dp body below the top
    // padding.
    Box(
        modifier = modifier
            .padding(top = 8.dp)
            .height(MotorNumberKeyHeight)
            .background(Color(0xFFC40000), RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "确定",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
