/*
 * Draws a six-digit passcode panel and runs a small flow that verifies, sets, closes or changes a
 * passcode, depending on the mode. CommandPanel keeps the remembered state: the typed digits, the
 * title text and colour, the first SET entry, and the MODIFY step and entries. It re-seeds that
 * state when the mode or the passed digits change, then lays out a logo, a masked title and a
 * keypad. Each key release goes from CommandKeyButton through CommandKeyboard to handleInput,
 * which edits the digit list and calls verifyPassword on the sixth digit. verifyPassword compares
 * the entry, updates the prompt through changeTitle, resets the digits through clearInput and
 * reports each change through the optional callbacks.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService

/** 口令面板。 */
@Composable
fun CommandPanel(
    mode: CommandMode = CommandMode.VERIFY,
    password: String = "",
    inputPwd: List<String> = emptyList(),
    onSuccess: ((String) -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onInputChange: ((List<String>) -> Unit)? = null,
    onTitleChange: ((String, String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // textColor is also the success colour passed to handleInput, and the colour the title returns
    // to when the mode changes.
    val textColor = colorResource(id = R.color.color_000000)
    val keyColor = colorResource(id = R.color.color_606060)
    val cameraPanelColor = colorResource(id = R.color.color_FFFFFF)
    // dangerColor both colours error prompts and fills and outlines the pressed key.
    val dangerColor = Color(0xFFC40000)
    // A value of -1 means no key is highlighted; because this is one shared value, at most one key
    // shows as pressed at a time.
    var pressedKey by remember { mutableIntStateOf(-1) }
    // These states are remembered without keys, so they survive recomposition, and only the
    // LaunchedEffect on mode resets them.
    val title = remember { mutableStateOf(initialCommandTitle(mode)) }
    val titleColor = remember { mutableStateOf(textColor) }
    // The panel's own copy of the typed digits, which handleInput mutates directly; since it is a
    // snapshot state list, each add or remove recomposes the masked title.
    val currentInputPwd = remember { mutableStateListOf<String>() }
    // Holds the first SET entry, and an empty string means no first entry yet; modifyStep 0
    // expects the old passcode, 1 the new one, and any higher value the confirmation.
    val setFirstPwd = remember { mutableStateOf("") }
    val modifyOldPwd = remember { mutableStateOf("") }
    val modifyNewPwd = remember { mutableStateOf("") }
    val modifyStep = remember { mutableIntStateOf(0) }

    // Runs on first composition and whenever mode changes, so switching modes drops any pending
    // SET or MODIFY entry and seeds the digits from inputPwd.
    LaunchedEffect(mode) {
        setFirstPwd.value = ""
        modifyOldPwd.value = ""
        modifyNewPwd.value = ""
        modifyStep.intValue = 0
        currentInputPwd.clear()
        currentInputPwd.addAll(inputPwd)
        title.value = initialCommandTitle(mode)
        titleColor.value = textColor
    }
    // Effect keys compare with equals, so this reruns only when the passed list's contents change;
    // the inner check then skips the copy when the local digits already match, for example when
    // the parent stores what onInputChange reported.
    LaunchedEffect(inputPwd) {
        if (currentInputPwd != inputPwd) {
            currentInputPwd.clear()
            currentInputPwd.addAll(inputPwd)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(cameraPanelColor)
    ) {
        // Sizes are plain floats in dp; with a radius of 32 and a margin of 28, keyboardSize is
        // 32*2*4+28 = 284 and mainContentSize is 364.
        val logoHeight = 50f
        val keyRadius = 32f
        val cycleMargin = 28f
        // 四行按键，三处行间距合计为 cycleMargin
        val keyboardSize = keyRadius * 2f * 4f + cycleMargin
        val mainContentSize = 80f + keyboardSize
        val contentPadding = 12f
        // maxHeight is the Dp height the box is allowed to take, read as a float.
        val maxHeight = maxHeight.value
        // This shrinks the vertical paddings on short screens, with the ratio clamped to 0.35 to
        // 1. At 500dp, (500-364-12)/280 ≈ 0.443, giving paddings of about 57.6, 53.1 and 13.3dp.
        // At 700dp the ratio reaches 1.157 and is clamped to 1.
        val compactRatio = ((maxHeight - mainContentSize - contentPadding) / 280f).coerceIn(0.35f, 1f)
        val logoTopPadding = (130f * compactRatio).dp
        val titleTopPadding = (120f * compactRatio).dp
        val titleBottomPadding = (30f * compactRatio).dp

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column all the height left in the outer column, and its
            // content stacks from the top.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.valrorio),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = logoTopPadding)
                        .size(150.dp, logoHeight.dp)
                )
                // Once any digit is typed, the title line shows masked stars instead of the
                // prompt.
                Text(
                    text = commandDisplayTitle(currentInputPwd, title.value),
                    modifier = Modifier
                        .padding(top = titleTopPadding, bottom = titleBottomPadding)
                        .height(30.dp),
                    color = titleColor.value,
                    fontSize = if (currentInputPwd.isEmpty()) {
                        // The prompt size goes through the display service, while the star mask
                        // keeps a fixed 30sp.
                        getDisplayService().getFontSize(16f).sp
                    } else {
                        30.sp
                    },
                    textAlign = TextAlign.Center
                )
                // The keyboard holds no state of its own. A release first clears the highlight and
                // then hands the key to handleInput, together with the panel state objects that
                // handleInput mutates.
                CommandKeyboard(
                    cycleRadius = keyRadius,
                    cycleMargin = cycleMargin,
                    pressedKey = pressedKey,
                    mode = mode,
                    keyColor = keyColor,
                    dangerColor = dangerColor,
                    onPressDown = { pressedKey = it },
                    onPressUp = {
                        pressedKey = -1
                        handleInput(
                            key = it,
                            inputPwd = currentInputPwd,
                            mode = mode,
                            osPwd = password,
                            successColor = textColor,
                            errorColor = dangerColor,
                            onSuccess = onSuccess,
                            onCancel = onCancel,
                            onInputChange = onInputChange,
                            onTitleChange = onTitleChange,
                            title = title,
                            titleColor = titleColor,
                            setFirstPwd = setFirstPwd,
                            modifyStep = modifyStep,
                            modifyOldPwd = modifyOldPwd,
                            modifyNewPwd = modifyNewPwd
                        )
                    },
                    onPressCancel = { pressedKey = -1 }
                )
            }
        }
    }
}

/** 按模式处理用户输入。 */
private fun handleInput(
    key: Int,
    inputPwd: MutableList<String>,
    mode: CommandMode,
    osPwd: String,
    successColor: Color,
    errorColor: Color,
    setFirstPwd: MutableState<String>,
    modifyStep: MutableIntState,
    modifyOldPwd: MutableState<String>,
    modifyNewPwd: MutableState<String>,
    title: MutableState<String>,
    titleColor: MutableState<Color>,
    onSuccess: ((String) -> Unit)?,
    onCancel: (() -> Unit)?,
    onInputChange: ((List<String>) -> Unit)?,
    onTitleChange: ((String, String) -> Unit)?
) {
    // 10：左下功能键，12：退格键
    when (key) {
        // The function key only invokes onCancel; it does not clear the typed digits.
        10 -> onCancel?.invoke()
        12 -> {
            // Backspace on an empty entry does nothing and reports nothing.
            if (inputPwd.isNotEmpty()) {
                inputPwd.removeAt(inputPwd.size - 1)
                onInputChange?.invoke(inputPwd.toList())
            }
        }

        else -> {
            // Digits past six are ignored. After a VERIFY, CLOSE or final SET/MODIFY success the
            // six digits are not cleared, so further digits stop here until the mode or inputPwd
            // re-seeds the list.
            if (inputPwd.size >= 6) return
            inputPwd.add(key.toString())
            // Callbacks get a copy, so later clears of the live list do not change what they
            // received.
            val changed = inputPwd.toList()
            onInputChange?.invoke(changed)
            // Only the sixth digit triggers a check; with five digits typed, pressing 7 adds it
            // and verifies at once.
            if (changed.size == 6) {
                verifyPassword(
                    key = changed,
                    currentInputPwd = inputPwd,
                    mode = mode,
                    osPwd = osPwd,
                    successColor = successColor,
                    errorColor = errorColor,
                    setFirstPwd = setFirstPwd,
                    modifyStep = modifyStep,
                    modifyOldPwd = modifyOldPwd,
                    modifyNewPwd = modifyNewPwd,
                    title = title,
                    titleColor = titleColor,
                    onSuccess = onSuccess,
                    onInputChange = onInputChange,
                    onTitleChange = onTitleChange
                )
            }
        }
    }
}

/** 根据输入结果执行具体业务回调。 */
private fun verifyPassword(
    key: List<String>,
    currentInputPwd: MutableList<String>,
    mode: CommandMode,
    osPwd: String,
    successColor: Color,
    errorColor: Color,
    setFirstPwd: MutableState<String>,
    modifyStep: MutableIntState,
    modifyOldPwd: MutableState<String>,
    modifyNewPwd: MutableState<String>,
    title: MutableState<String>,
    titleColor: MutableState<Color>,
    onSuccess: ((String) -> Unit)?,
    onInputChange: ((List<String>) -> Unit)?,
    onTitleChange: ((String, String) -> Unit)?
) {
    // For example, ["1","2","3","4","5","6"] becomes "123456", which is compared as a string with
    // osPwd or the stored entries.
    val inputPwd = key.joinToString("")
    when (mode) {
        // On success the digits stay in place and onSuccess gets the literal "success" rather than
        // the entry; on failure the entry is cleared for a retry.
        CommandMode.VERIFY -> if (inputPwd == osPwd) {
            changeTitle(onTitleChange, title, titleColor, "验证成功", successColor)
            onSuccess?.invoke("success")
        } else {
            changeTitle(onTitleChange, title, titleColor, "密码验证失败，请重新输入", errorColor)
            clearInput(onInputChange, currentInputPwd)
        }
        // SET takes two passes. A first 111111 is stored and the user is asked again; 111111 then
        // calls onSuccess("111111"). A different entry such as 222222 empties the stored value, so
        // the next entry counts as a new first entry.
        CommandMode.SET -> if (setFirstPwd.value.isEmpty()) {
            setFirstPwd.value = inputPwd
            changeTitle(onTitleChange, title, titleColor, "请再次输入6位口令密码", successColor)
            clearInput(onInputChange, currentInputPwd)
        } else if (inputPwd == setFirstPwd.value) {
            changeTitle(onTitleChange, title, titleColor, "设置成功", successColor)
            onSuccess?.invoke(inputPwd)
        } else {
            setFirstPwd.value = ""
            changeTitle(onTitleChange, title, titleColor, "密码验证失败，请重新输入", errorColor)
            clearInput(onInputChange, currentInputPwd)
        }
        // CLOSE checks against osPwd exactly as VERIFY does; only the success prompt differs.
        CommandMode.CLOSE -> if (inputPwd == osPwd) {
            changeTitle(onTitleChange, title, titleColor, "关闭成功", successColor)
            onSuccess?.invoke("success")
        } else {
            changeTitle(onTitleChange, title, titleColor, "密码验证失败，请重新输入", errorColor)
            clearInput(onInputChange, currentInputPwd)
        }
        // MODIFY moves through steps: 0 checks the old passcode, 1 takes the new one, and later
        // steps confirm it.
        CommandMode.MODIFY -> when (modifyStep.intValue) {
            0 -> {
                // A wrong old passcode leaves modifyStep at 0, so the user must retry the old
                // passcode.
                if (inputPwd == osPwd) {
                    modifyOldPwd.value = inputPwd
                    modifyStep.intValue = 1
                    changeTitle(onTitleChange, title, titleColor, "请输入新6位口令密码", successColor)
                } else {
                    changeTitle(onTitleChange, title, titleColor, "密码验证失败，请重新输入原密码", errorColor)
                }
                // The entry is cleared in both branches, so each step starts from empty digits.
                clearInput(onInputChange, currentInputPwd)
            }
            1 -> {
                // Any six digits are accepted here as the new passcode.
                modifyNewPwd.value = inputPwd
                modifyStep.intValue = 2
                changeTitle(onTitleChange, title, titleColor, "再次输入", successColor)
                clearInput(onInputChange, currentInputPwd)
            }
            else -> if (inputPwd == modifyNewPwd.value) {
                changeTitle(onTitleChange, title, titleColor, "修改成功", successColor)
                // onSuccess receives the new passcode itself, not "success".
                onSuccess?.invoke(modifyNewPwd.value)
            } else {
                // A mismatched confirmation returns to step 1, so the user enters the new passcode
                // again rather than the old one.
                modifyNewPwd.value = ""
                modifyStep.intValue = 1
                changeTitle(onTitleChange, title, titleColor, "密码错误，请重新输入新密码", errorColor)
                clearInput(onInputChange, currentInputPwd)
            }
        }
    }
}

/** 清空当前输入。 */
private fun clearInput(onInputChange: ((List<String>) -> Unit)?, inputPwd: MutableList<String>) {
    // The live list is cleared before the empty list is reported, so local state and the caller
    // agree.
    inputPwd.clear()
    onInputChange?.invoke(emptyList())
}

/** 更新提示文案和颜色。 */
private fun changeTitle(
    onTitleChange: ((String, String) -> Unit)?,
    title: MutableState<String>,
    titleColor: MutableState<Color>,
    text: String,
    color: Color
) {
    // The local state drives the title on screen, and the callback always receives an empty string
    // as its second argument.
    title.value = text
    titleColor.value = color
    onTitleChange?.invoke(text, "")
}

/**
 * The when has no else, so every CommandMode value needs a branch here.
 */
private fun initialCommandTitle(mode: CommandMode): String = when (mode) {
    CommandMode.VERIFY -> "请输入6位口令密码"
    CommandMode.SET -> "请设置6位口令密码"
    CommandMode.CLOSE -> "请输入6位口令密码"
    CommandMode.MODIFY -> "请输入原6位口令密码"
}

/** 展示时已输入内容用掩码替代。 */
private fun commandDisplayTitle(inputPwd: List<String>, title: String): String {
    // Three digits give "* * * ", with a trailing space after each star.
    if (inputPwd.isEmpty()) return title
    return buildString {
        repeat(inputPwd.size) { append("* ") }
    }
}

/** 绘制口令面板数字键盘。 */
@Composable
private fun CommandKeyboard(
    cycleRadius: Float,
    cycleMargin: Float,
    pressedKey: Int,
    mode: CommandMode,
    keyColor: Color,
    dangerColor: Color,
    onPressDown: (Int) -> Unit,
    onPressUp: (Int) -> Unit,
    onPressCancel: () -> Unit
) {
    // Key 10 is the bottom-left function key and 12 is backspace, and handleInput relies on these
    // same values, so changing them here means changing both places.
    val rows = listOf(
        listOf(1, 2, 3),
        listOf(4, 5, 6),
        listOf(7, 8, 9),
        listOf(10, 0, 12)
    )
    // Rows are spaced by a third of the margin, so the three gaps add up to it (28/3 ≈ 9.33dp
    // each), while keys in a row are spaced by the full 28dp.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy((cycleMargin / 3f).dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(cycleMargin.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Each button gets closures bound to its own key, so the shared callbacks know
                // which key fired.
                row.forEach { key ->
                    CommandKeyButton(
                        key = key,
                        radius = cycleRadius,
                        pressedKey = pressedKey,
                        mode = mode,
                        keyColor = keyColor,
                        dangerColor = dangerColor,
                        onPressDown = { onPressDown(key) },
                        onPressUp = { onPressUp(key) },
                        onPressCancel = onPressCancel
                    )
                }
            }
        }
    }
}

/** 绘制单个口令键。 */
@Composable
private fun CommandKeyButton(
    key: Int,
    radius: Float,
    pressedKey: Int,
    mode: CommandMode,
    keyColor: Color,
    dangerColor: Color,
    onPressDown: () -> Unit,
    onPressUp: () -> Unit,
    onPressCancel: () -> Unit
) {
    // The highlight comes from the panel's shared pressedKey rather than from local state.
    val isPressed = pressedKey == key
    // The gesture below restarts only with the key, so a release calls the newest onPressUp, with
    // the panel's current mode and password.
    val currentOnPressUp by rememberUpdatedState(onPressUp)
    // A pressed key shrinks to 92% over 100ms and grows back when released.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1f,
        animationSpec = tween(durationMillis = 100),
        label = "command_key_scale"
    )
    val backgroundColor = if (isPressed) dangerColor else Color.Transparent
    val borderColor = if (isPressed) dangerColor else keyColor
    val contentColor = if (isPressed) Color.White else keyColor
    // Size comes before scale, so the key keeps its layout size and only its drawing shrinks; the
    // border is drawn after clipping to the circle.
    Box(
        modifier = Modifier
            .size((radius * 2).dp)
            .scale(scale)
            .clip(CircleShape)
            .background(backgroundColor)
            .border(2.dp, borderColor, CircleShape)
            .pointerInput(key) {
                // A press highlights the key at once. tryAwaitRelease returns true on a normal
                // release, which sends the input. It returns false when the gesture is cancelled,
                // which only clears the highlight, so no digit is entered.
                detectTapGestures(
                    onPress = {
                        onPressDown()
                        if (tryAwaitRelease()) {
                            currentOnPressUp()
                        } else {
                            onPressCancel()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Keys 10 and 12 get a label or an icon, and every other key shows its digit.
        when (key) {
            10 -> {
                // Only the label depends on the mode; this key always goes to onCancel whatever it
                // shows.
                val text = when (mode) {
                    CommandMode.VERIFY, CommandMode.CLOSE -> {
                        "短信\n登录"
                    }

                    else -> "返回"
                }
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.Center
                )
            }

            12 -> {
                // The backspace icon is sized to the radius, so it spans half the key's diameter.
                Icon(
                    painter = painterResource(id = R.drawable.back_btn),
                    contentDescription = null,
                    modifier = Modifier.size(radius.dp),
                    tint = contentColor
                )
            }

            else -> {
                // Digit labels use a fixed 28sp instead of the display service scaling used by the
                // function key label.
                Text(
                    text = key.toString(),
                    color = contentColor,
                    fontSize = 28.sp
                )
            }
        }
    }
}
