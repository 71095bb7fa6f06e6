/*
 * Implements a calculator screen in Compose: a scrolling list of past records and the current
 * formula sit above a tap keyboard, and tapping a record opens a bottom-sheet action menu. Each
 * key press goes from KeyboardKey through onKey into Calculator.handleKey, which asks
 * buildNextFormula for the next formula text. When '=' is pressed, the text is evaluated by
 * calcExpression, formatted by formatCalcNumber and appended as a record. Records and the formula
 * are held in Calculator's state and mirrored to StorageUtil as a JSON array and a plain string.
 * They are loaded once on entry, and the formula is saved again on dispose. Arithmetic runs on
 * Double, with digit-shifting helpers that reduce binary rounding error, and formulaDisplayText
 * adds thousands separators only when the text is shown.
 */
package cn.valrorio.discover.pages.discover.calculator.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.audioService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R

import java.math.BigDecimal

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * How long, in milliseconds, a key keeps its pressed colour after a tap, measured from the most
 * recent tap on that key.
 */
private const val CALCULATOR_TAP_FEEDBACK_DURATION_MS = 100L
/**
 * Storage key for the record list, which is kept as the JSON text built by recordsToJson.
 */
private const val CALC_RECORD_STORAGE_KEY = "calc-records"
/**
 * Storage key for the unfinished formula, which is kept as raw text without separators.
 */
private const val CALC_FORMULA_STORAGE_KEY = "calc-formula"

/**
 * Owns all calculator state and wires the display, keyboard and record menu together.
 * onKeyboardTouchLockChange receives true while any key is held down and false when it is
 * released; it is also forced to false on dispose, so a caller is never left locked after the
 * screen goes away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Calculator(
    modifier: Modifier = Modifier,
    onKeyboardTouchLockChange: (Boolean) -> Unit = {},
) {
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the same storage instance serves every recomposition.
    val storageUtil = remember { StorageUtil.getInstance() }
    val recordListState = rememberLazyListState()
    val formulaScrollState = rememberScrollState()
    // Records are stored as an immutable list and replaced whole on each change, so a new list
    // reference is what drives recomposition of the display.
    var recordList by remember { mutableStateOf(emptyList<CalculatorRecord>()) }
    var currentFormula by remember { mutableStateOf("") }
    // True right after '=' produced a result; while it is set, the next digit starts a fresh
    // formula instead of appending to the result.
    var isCurrentResult by remember { mutableStateOf(false) }
    // -1 means no record is selected. This index is what delete uses, while selectedRecord is what
    // the copy actions read.
    var selectedRecordIndex by remember { mutableIntStateOf(-1) }
    var selectedRecord by remember { mutableStateOf<CalculatorRecord?>(null) }
    var showRecordMenu by remember { mutableStateOf(false) }
    // The onDispose block below is created only once, so it reads the formula through this holder
    // to save the latest text rather than the text from the first composition.
    val latestCurrentFormula = rememberUpdatedState(currentFormula)

    // Runs once per entry into the composition. Missing or non-string stored values fall back to
    // empty, which yields no records and an empty formula.
    LaunchedEffect(Unit) {
        recordList = parseRecords(storageUtil.getSync(CALC_RECORD_STORAGE_KEY, "") as? String ?: "")
        currentFormula = storageUtil.getSync(CALC_FORMULA_STORAGE_KEY, "") as? String ?: ""
        if (recordList.isNotEmpty()) {
            // Jumps to the newest record so that the list starts at the bottom, next to the
            // formula.
            recordListState.scrollToItem(recordList.lastIndex)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            onKeyboardTouchLockChange(false)
            storageUtil.put(CALC_FORMULA_STORAGE_KEY, latestCurrentFormula.value)
        }
    }

    fun closeRecordMenu() {
        showRecordMenu = false
        selectedRecordIndex = -1
        selectedRecord = null
    }

    // setClipboardData is the only guarded call; a success toast is shown when it returns, and a
    // fail toast when it throws.
    fun copyToClipboard(content: String) {
        try {
            Uni.setClipboardData(content)
            Uni.showSuccessToast("")
        } catch (_: Exception) {
            Uni.showFailToast("")
        }
    }

    // Launched in the screen's scope so the animation can run after the state change that
    // lengthened the formula has been applied.
    fun scrollFormulaToEnd() {
        coroutineScope.launch {
            formulaScrollState.animateScrollTo(formulaScrollState.maxValue)
        }
    }

    // Plays click feedback first, even when buildNextFormula rejects the key and the method
    // returns without changing anything.
    fun handleKey(value: String) {
        playCalculatorKeyClick()
        val nextFormula = buildNextFormula(
            sourceFormula = currentFormula,
            input = value,
            isCurrentResult = isCurrentResult,
            records = recordList,
            onRecordsChange = {
                recordList = it
                storageUtil.put(CALC_RECORD_STORAGE_KEY, recordsToJson(it))
                coroutineScope.launch {
                    // Scrolls so the record just appended is visible at the bottom.
                    recordListState.scrollToItem(it.lastIndex)
                }
            }
        ) ?: return
        // Result mode is set by '=', and otherwise carries over only for the one key compared on
        // the next line; any other accepted key ends it.
        val resultMode = value == "="
        currentFormula = nextFormula
        isCurrentResult = resultMode || isCurrentResult && value == ""
        // The formula is persisted on every accepted key, not only on dispose, so a process kill
        // loses at most the current keystroke.
        storageUtil.put(CALC_FORMULA_STORAGE_KEY, nextFormula)
        // Typing 0 onto a formula that is just "0" leaves the text unchanged, so no scroll is
        // started in that case.
        if (!value.shouldKeepLeadingZeroVisible(nextFormula)) {
            scrollFormulaToEnd()
        }
    }

    // Out-of-range indices are ignored, so a stale selection cannot remove the wrong row or throw.
    fun deleteRecord(index: Int) {
        if (index in recordList.indices) {
            val nextRecords = recordList.toMutableList().apply {
                removeAt(index)
            }
            recordList = nextRecords
            storageUtil.put(CALC_RECORD_STORAGE_KEY, recordsToJson(nextRecords))
        }
    }

    fun clearRecords() {
        recordList = emptyList()
        // An empty list is written as an empty JSON array, which parseRecords reads back as no
        // records.
        storageUtil.put(CALC_RECORD_STORAGE_KEY, recordsToJson(emptyList()))
    }

    if (showRecordMenu) {
        // The sheet has a transparent container and zero insets, so only RecordActionMenu's
        // rounded groups are visible; the menu adds its own navigation-bar padding.
        ModalBottomSheet(
            onDismissRequest = { closeRecordMenu() },
            containerColor = Color.Transparent,
            contentWindowInsets = {
                WindowInsets(0.dp)
            },
        ) {
            RecordActionMenu(
                record = selectedRecord,
                list = recordList,
                onCopyExpression = {
                    selectedRecord?.let { copyToClipboard(it.exp.formulaDisplayText()) }
                    closeRecordMenu()
                },
                onCopyResult = {
                    selectedRecord?.let { copyToClipboard(it.result.formulaDisplayText()) }
                    closeRecordMenu()
                },
                onDelete = {
                    val selectedIndex = selectedRecordIndex
                    if (selectedIndex >= 0 && selectedIndex < recordList.size) {
                        // The bounds are checked again here because the list may have changed
                        // since the record was tapped.
                        deleteRecord(selectedIndex)
                    }
                    closeRecordMenu()
                },
                onClearAll = {
                    clearRecords()
                    closeRecordMenu()
                },
                onCancel = ::closeRecordMenu,
            )
        }
    }

    // The display takes all height that the fixed-height keyboard leaves free.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CalculatorPanelBg)
    ) {
        // Tapping a record stores both its index and its value, then opens the menu.
        CalculatorDisplay(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            records = recordList,
            formula = currentFormula,
            listState = recordListState,
            formulaScrollState = formulaScrollState,
            onRecordClick = { index, record ->
                selectedRecordIndex = index
                selectedRecord = record
                showRecordMenu = true
            }
        )

        Keyboard(
            onKey = ::handleKey,
            onTouchStateChange = onKeyboardTouchLockChange,
        )
    }
}

/**
 * Lays out the record history above the current formula, with both right-aligned. The formula row
 * scrolls horizontally instead of wrapping, which is why Calculator scrolls it to the end after
 * input.
 */
@Composable
private fun CalculatorDisplay(
    modifier: Modifier,
    records: List<CalculatorRecord>,
    formula: String,
    listState: LazyListState,
    formulaScrollState: ScrollState,
    onRecordClick: (Int, CalculatorRecord) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.End
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(top = 6.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Items are keyed by position only, so deleting a row shifts the indices of every row
            // below it.
            items(records.size) { index ->
                val record = records[index]
                Text(
                    text = record.exp.formulaDisplayText(),
                    color = Color.White,
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRecordClick(index, record) }
                        .padding(vertical = 5.dp)
                )
            }
        }
        // The row has a fixed height of 64dp, so long formulas stay on one line and scroll instead
        // of growing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .horizontalScroll(formulaScrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            Text(
                text = formula.formulaDisplayText(),
                color = Color.White,
                fontSize = 30.sp,
                lineHeight = 38.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
    }
}

/**
 * Builds a five-row keypad whose height follows the width within a narrow band, plus the bottom
 * navigation inset. The bottom two rows are a three-column block (1-2-3, then 0 at double width
 * and '.'), with '=' spanning both rows in the fourth column.
 */
@Composable
private fun Keyboard(
    onKey: (String) -> Unit,
    onTouchStateChange: (Boolean) -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(CalculatorPanelBg)
    ) {
        // Example: a 600dp width gives 361.4dp, which is clamped to 360dp; a 500dp width gives
        // 301.2dp, which is raised to 350dp.
        val total = (maxWidth / 1.66f).coerceIn(350.dp, 360.dp)
        val gray = colorResource(R.color.color_DCDCDC)
        val black = colorResource(R.color.color_000000)
        // The inset is added to the height and then padded away at the bottom, so the keys keep
        // their full size above the navigation bar.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Every row is one fifth of the total; with 360dp that is 72dp per row.
        val cellHeight = total / 5f

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(bottomInset + total)
                .padding(bottom = bottomInset)
        ) {
            // The top row's keys send their value strings to onKey like the other keys. The last
            // key draws the calc_del drawable instead of a text label.
            KeyboardRow(
                height = cellHeight,
                keys = listOf(
                    CalculatorKeySpec("", "", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                    CalculatorKeySpec("", "", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                    CalculatorKeySpec("", "", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                    CalculatorKeySpec("", "", CalculatorOperatorBg, Color.White, fontSize = 27.sp, imageRes = R.drawable.calc_del),
                ),
                onKey = onKey,
                onTouchStateChange = onTouchStateChange,
            )
            KeyboardRow(
                height = cellHeight,
                keys = listOf(
                    CalculatorKeySpec("7", "7", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("8", "8", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("9", "9", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("-", "-", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                ),
                onKey = onKey,
                onTouchStateChange = onTouchStateChange,
            )
            KeyboardRow(
                height = cellHeight,
                keys = listOf(
                    CalculatorKeySpec("4", "4", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("5", "5", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("6", "6", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                    CalculatorKeySpec("+", "+", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                ),
                onKey = onKey,
                onTouchStateChange = onTouchStateChange,
            )
            // This row is two cells tall, so '=' on the right fills the height of both inner rows
            // on the left.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(total * 2f / 5f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A weight of 3 against the weight of 1 for '=' keeps these columns aligned with
                // the four equal columns above.
                Column(
                    modifier = Modifier
                        .weight(3f)
                        .fillMaxHeight()
                ) {
                    KeyboardRow(
                        height = cellHeight,
                        keys = listOf(
                            CalculatorKeySpec("1", "1", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                            CalculatorKeySpec("2", "2", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                            CalculatorKeySpec("3", "3", backgroundColor = gray, textColor = black, fontSize = 32.sp),
                        ),
                        onKey = onKey,
                        onTouchStateChange = onTouchStateChange,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellHeight),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A weight of 2 against 1 for '.' makes 0 span two of the three columns.
                        CalculatorKeySpec("0", "0", backgroundColor = gray, textColor = black, fontSize = 32.sp)
                            .also { key ->
                                KeyboardKey(
                                    key = key,
                                    modifier = Modifier
                                        .weight(2f)
                                        .fillMaxHeight(),
                                    onKey = onKey,
                                    onTouchStateChange = onTouchStateChange,
                                )
                            }
                        CalculatorKeySpec(".", ".", backgroundColor = gray, textColor = black, fontSize = 32.sp)
                            .also { key ->
                                KeyboardKey(
                                    key = key,
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    onKey = onKey,
                                    onTouchStateChange = onTouchStateChange,
                                )
                            }
                    }
                }
                KeyboardKey(
                    key = CalculatorKeySpec("=", "=", CalculatorOperatorBg, Color.White, fontSize = 27.sp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    onKey = onKey,
                    onTouchStateChange = onTouchStateChange,
                )
            }
        }
    }
}

/**
 * Splits one row's width equally among its keys; callers pass three or four keys.
 */
@Composable
private fun KeyboardRow(
    height: Dp,
    keys: List<CalculatorKeySpec>,
    onKey: (String) -> Unit,
    onTouchStateChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        keys.forEach { key ->
            KeyboardKey(
                key = key,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onKey = onKey,
                onTouchStateChange = onTouchStateChange,
            )
        }
    }
}

/**
 * A single key that swaps its background instead of showing a ripple. The pressed colour is shown
 * while the finger is down and for the feedback duration after each tap.
 */
@Composable
private fun KeyboardKey(
    key: CalculatorKeySpec,
    modifier: Modifier,
    onKey: (String) -> Unit,
    onTouchStateChange: (Boolean) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val coroutineScope = rememberCoroutineScope()
    // Tracks press-down and release through the same interaction source that is passed to
    // clickable.
    val isPressed by interactionSource.collectIsPressedAsState()
    var showTapFeedback by remember { mutableStateOf(false) }
    var feedbackTapCount by remember { mutableIntStateOf(0) }
    val backgroundColor = if (isPressed || showTapFeedback) CalculatorPressedBg else key.backgroundColor

    // Re-runs on every change of the press state and reports it upward; Calculator forwards this
    // as the keyboard touch lock.
    LaunchedEffect(isPressed) {
        onTouchStateChange(isPressed)
    }

    Box(
        modifier = modifier
            .background(backgroundColor)
            .drawBehind {
                // Draws only the top and right edges, so neighbouring keys share a single 0.5dp
                // line and there is no doubled border.
                val stroke = 0.5f.dp.toPx()
                drawLine(
                    color = CalculatorBorder,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = CalculatorBorder,
                    start = Offset(size.width, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = stroke,
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                // Each tap gets a sequence number, and the delayed reset below clears the
                // highlight only if no later tap has happened. Example: taps at 0ms and 60ms keep
                // the key highlighted until about 160ms, not 100ms.
                feedbackTapCount += 1
                val currentTapCount = feedbackTapCount
                showTapFeedback = true
                coroutineScope.launch {
                    delay(CALCULATOR_TAP_FEEDBACK_DURATION_MS)
                    if (feedbackTapCount == currentTapCount) {
                        showTapFeedback = false
                    }
                }
                // onKey runs after the feedback has been scheduled, so the highlight does not wait
                // for the formula work.
                onKey(key.value)
            },
        contentAlignment = Alignment.Center
    ) {
        if (key.imageRes != null) {
            // Keys with an image use their value as the accessibility description.
            Image(
                painter = painterResource(key.imageRes),
                contentDescription = key.value,
                modifier = Modifier.size(27.dp)
            )
        } else {
            Text(
                text = key.label,
                color = key.textColor,
                fontSize = key.fontSize,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Chooses the menu content from the selection. A tapped record shows four actions; with no record
 * but a non-empty history, only the clear-all action is shown; otherwise only the cancel group
 * remains.
 */
@Composable
private fun RecordActionMenu(
    record: CalculatorRecord?,
    list: List<CalculatorRecord>,
    onCopyExpression: () -> Unit,
    onCopyResult: () -> Unit,
    onDelete: () -> Unit,
    onClearAll: () -> Unit,
    onCancel: () -> Unit,
) {
    val sheetBg = colorResource(R.color.color_FFFFFF).copy(alpha = 0.9f)
    val divider = colorResource(R.color.color_DCDCDC)
    // Bottom padding includes the navigation bar because the hosting sheet is given zero window
    // insets.
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 10.dp + navigationBarPadding)
    ) {
        if (record != null) {
            ActionGroup(sheetBg) {
                ActionItem(
                    text = "\u590d\u5236\u6b64\u884c\u5168\u90e8",
                    onClick = onCopyExpression,
                )
                ActionDivider(divider)
                ActionItem(
                    text = "\u590d\u5236\u6b64\u884c\u7ed3\u679c",
                    onClick = onCopyResult,
                )
                ActionDivider(divider)
                ActionItem(
                    text = "",
                    onClick = onDelete,
                )
                ActionDivider(divider)
                ActionItem(
                    text = "",
                    onClick = onClearAll,
                )
            }
            Spacer(Modifier.height(10.dp))
        } else if (list.isNotEmpty()) {
            ActionGroup(sheetBg) {
                ActionItem(
                    text = "",
                    onClick = onClearAll,
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // The cancel group is always present, so the menu can always be dismissed from within.
        ActionGroup(sheetBg) {
            ActionItem(
                text = "",
                onClick = onCancel,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Clips its children to a rounded card so that dividers and item backgrounds follow the corners.
 */
@Composable
private fun ActionGroup(
    sheetBg: Color,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(sheetBg)
    ) {
        content()
    }
}

/**
 * A full-width, 56dp-tall tappable row with centred text in the menu colour.
 */
@Composable
private fun ActionItem(
    text: String,
    onClick: () -> Unit,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            fontSize = 17.sp,
            fontWeight = fontWeight,
            color = CalculatorMenuBlue,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A hairline separator drawn as a coloured 0.5dp spacer.
 */
@Composable
private fun ActionDivider(color: Color) {
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(0.5f.dp)
            .background(color)
    )
}

/**
 * Returns the formula that should follow the given input, or null when checkFormula rejects the
 * input, in which case the caller keeps everything as it was. onRecordsChange is called only on
 * '=' and only when the result differs from the text that was evaluated; for example, "2+3" gives
 * record "2+3=5" with result "5", while "5" gives no record.
 */
private fun buildNextFormula(
    sourceFormula: String,
    input: String,
    isCurrentResult: Boolean,
    records: List<CalculatorRecord>,
    onRecordsChange: (List<CalculatorRecord>) -> Unit,
): String? {
    if (input == "") return ""
    if (input == "") {
        if (isCurrentResult) return ""
        return sourceFormula.dropLast(1)
    }
    // Checked before any digit handling, so keys that are not allowed in the current position
    // never reach the rules below.
    if (!sourceFormula.checkFormula(input)) return null
    var formula = sourceFormula

    if (input == "=") {
        val exp = formula.trimEnd(*charArrayOf())
        // An empty expression evaluates to nothing, and the formula is returned unchanged.
        if (exp.isEmpty()) return formula
        // Unparseable operands make calcExpression return NaN, and formatCalcNumber turns that
        // into its own text, which then becomes the new formula.
        val result = exp.calcExpression().formatCalcNumber()
        if (result != exp) {
            onRecordsChange(records + CalculatorRecord(exp = exp + "=" + result, result = result))
        }
        return result
    }
    if (input.isDigitText()) {
        // A digit typed after a result starts a new formula instead of extending the result.
        if (isCurrentResult) formula = ""
        // A lone leading zero is replaced: "0" followed by 5 gives "5".
        if (formula == "0" && input != "0") return input
        if (formula.endsWith("0")) {
            // The last operand is the text after the final '+' or '-'. Example: "12+0" followed by
            // 5 gives "12+5", and "12+0" followed by 0 stays "12+0", which avoids operands like
            // "05" or "00".
            val last = formula.split('+', '-').lastOrNull() ?: ""
            if (last == "0" && input != "0") return formula.dropLast(1) + input
            if (last == "0" && input == "0") return formula
        }
    }
    return formula + input
}

/**
 * Accepts or rejects one input against the formula's current end. An empty formula accepts only a
 * single digit. Two operators from the set in a row are refused, as is a second dot in the same
 * number, a dot directly after an operator, or '=' directly after an operator.
 */
private fun String.checkFormula(input: String): Boolean {
    if (isEmpty()) return input.isDigitText()
    val last = last().toString()
    val operators = setOf("+", "-", "", "")
    if (input in operators && last in operators) return false
    if (input == ".") {
        // The current number is the text after the last '+', '-', '×' or '÷'; if it already has a
        // dot, such as "3×1.5", another dot is refused.
        val chunk = split('+', '-', '×', '÷').lastOrNull().orEmpty()
        if (chunk.contains(".")) return false
        if (last in operators) return false
    }
    return !(input == "=" && last in operators)
}

private fun String.calcExpression(): Double {
    // Removes thousands separators first so that operands parse as plain numbers.
    return replace(",", "").calcExpressionWithoutQuote()
}

// Multiplication and division are folded first, then addition and subtraction from left to right.
private fun String.calcExpressionWithoutQuote(): Double {
    // numbers always ends with one more entry than operators, so operator i sits between numbers i
    // and i+1. Example: "2+3×4-6÷2" gives numbers [2,3,4,6,2] and operators [+,×,-,÷].
    val numbers = mutableListOf<String>()
    val operators = mutableListOf<Char>()
    val current = StringBuilder()

    forEachIndexed { index, char ->
        if (char == '+' || char == '-' || char == '×' || char == '÷') {
            // A '-' in the first position is a sign, not an operator, so "-5+2" gives the numbers
            // [-5, 2].
            if (index == 0 && char == '-') {
                current.append(char)
            } else {
                numbers.add(current.toString())
                operators.add(char)
                current.clear()
            }
        } else {
            current.append(char)
        }
    }
    numbers.add(current.toString())

    var i = 0
    while (i < operators.size) {
        val operator = operators[i]
        // i only advances past '+' and '-', so a chain like 2×3÷4 keeps folding into the same
        // slot. Continuing the example: [2,12,6,2], then [2,12,3], with operators [+,-].
        if (operator == '×' || operator == '÷') {
            val a = numbers[i].toDoubleOrNull() ?: return Double.NaN
            val b = numbers[i + 1].toDoubleOrNull() ?: return Double.NaN
            val result = if (operator == '×') safeMultiply(a, b) else safeDivide(a, b)
            numbers[i] = result.toString()
            numbers.removeAt(i + 1)
            operators.removeAt(i)
        } else {
            i++
        }
    }

    // Only '+' and '-' remain here, folded left to right: 2+12 = 14, then 14-3 = 11.
    var result = numbers.firstOrNull()?.toDoubleOrNull() ?: return Double.NaN
    operators.forEachIndexed { index, operator ->
        val next = numbers.getOrNull(index + 1)?.toDoubleOrNull() ?: return Double.NaN
        result = if (operator == '+') safeAdd(result, next) else safeSubtract(result, next)
    }
    return result
}

/**
 * Both operands are scaled by 1e12 before adding and scaled back afterwards, so values with up to
 * twelve decimals are combined as whole-number-sized doubles.
 */
private fun safeAdd(left: Double, right: Double): Double {
    return (left * 1e12 + right * 1e12) / 1e12
}

/**
 * The same scaling as safeAdd, applied to subtraction.
 */
private fun safeSubtract(left: Double, right: Double): Double {
    return (left * 1e12 - right * 1e12) / 1e12
}

/**
 * Removes the dots so both operands become integers, multiplies those, and shifts back by the
 * total number of decimals. Example: 1.5 × 0.2 gives decimals 1+1 = 2, then 15 × 2 = 30, and 30 /
 * 100 = 0.3. Whole numbers print as "3.0", which adds a decimal to each side and cancels out in
 * the shift.
 */
private fun safeMultiply(left: Double, right: Double): Double {
    val length = left.getDecimalLength() + right.getDecimalLength()
    return left.toPlainText().replace(".", "").toDoubleOrNull()
        ?.let { leftValue ->
            right.toPlainText().replace(".", "").toDoubleOrNull()?.let { rightValue ->
                leftValue * rightValue / 10.0.pow(length)
            }
        } ?: Double.NaN
}

private fun safeDivide(left: Double, right: Double): Double {
    // Any zero divisor, including -0.0, returns positive infinity whatever the sign of the
    // dividend.
    if (right == 0.0) return Double.POSITIVE_INFINITY
    val leftLength = left.getDecimalLength()
    val rightLength = right.getDecimalLength()
    // Divides the dot-free integers and corrects by the difference in decimal counts. Example: 1.0
    // ÷ 0.25 gives "10" ÷ "025" = 0.4, times 10^(2-1), which is 4.
    return left.toPlainText().replace(".", "").toDoubleOrNull()
        ?.let { leftValue ->
            right.toPlainText().replace(".", "").toDoubleOrNull()?.let { rightValue ->
                leftValue / rightValue * 10.0.pow(rightLength - leftLength)
            }
        } ?: Double.NaN
}

/**
 * Counts the digits after the dot in the plain text. Example: 1.25 gives 4 - 1 - 1 = 2, and 3.0
 * gives 1.
 */
private fun Double.getDecimalLength(): Int {
    val text = toPlainText()
    val dotIndex = text.indexOf('.')
    return if (dotIndex >= 0) text.length - dotIndex - 1 else 0
}

// Digits without exponent notation (1.0E7 is 10000000), so the dot counts above hold for any size.
private fun Double.toPlainText(): String = if (isFinite()) BigDecimal.valueOf(this).toPlainString() else toString()

// Integer power by repeated multiplication; negative exponents give the reciprocal.
private fun Double.pow(exp: Int): Double {
    // Used with exponents that are differences of decimal counts, so a negative exponent divides
    // instead of multiplies.
    if (exp == 0) return 1.0
    var result = 1.0
    repeat(abs(exp)) {
        result *= this
    }
    return if (exp > 0) result else 1.0 / result
}

/**
 * Turns an evaluated Double into formula text. Infinities become the words returned below.
 */
private fun Double.formatCalcNumber(): String {
    return when {
        isNaN() -> ""
        this == Double.POSITIVE_INFINITY -> "Infinity"
        this == Double.NEGATIVE_INFINITY -> "-Infinity"
        else -> {
            // Results within 1e-10 of a whole number print as that integer. Example:
            // 2.9999999999999996 gives "3", while 2.5 goes to the BigDecimal branch and gives
            // "2.5".
            val rounded = toDouble().roundToLong()
            if (abs(this - rounded) < 0.0000000001) {
                rounded.toString()
            } else {
                // BigDecimal.valueOf uses the Double's shortest decimal form, and stripping zeros
                // with toPlainString avoids both trailing zeros and exponent notation.
                BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
            }
        }
    }
}

/**
 * Splits the raw formula at '+', '-', '=', '×' and '÷', formats each number between them and keeps
 * the operators as they are. Example: "1234.5+67" gives "1,234.5+67".
 */
private fun String.formulaDisplayText(): String {
    if (isEmpty()) return "0"

    val output = StringBuilder()
    val currentNumber = StringBuilder()
    forEachIndexed { _, char ->
        if (char == '+' || char == '-' || char == '=' || char == '×' || char == '÷') {
            output.appendFormattedNumber(currentNumber)
            output.append(char)
        } else {
            currentNumber.append(char)
        }
    }
    output.appendFormattedNumber(currentNumber)
    return output.toString()
}

/**
 * Flushes the pending number into the output and clears the buffer for the next operand; an empty
 * buffer, as between two operators, adds nothing.
 */
private fun StringBuilder.appendFormattedNumber(current: StringBuilder) {
    if (current.isEmpty()) return
    append(current.toString().formatFormulaNumber())
    current.clear()
}

private fun String.formatFormulaNumber(): String {
    val number = replace(",", "")
    // Text that is not purely digits and at most one dot, such as an infinity word, is returned
    // unchanged.
    if (number.isEmpty() || number.any { !it.isDigit() && it != '.' }) return this
    val dotCount = number.count { it == '.' }
    if (dotCount > 1) return this

    val dotIndex = number.indexOf('.')
    val integerPart = if (dotIndex >= 0) number.substring(0, dotIndex) else number
    // The decimal part keeps its leading dot, so a trailing dot typed by the user stays visible,
    // as in "12." becoming "12.".
    val decimalPart = if (dotIndex >= 0) number.substring(dotIndex) else ""
    // Groups the integer part in threes from the right: "1234567" reversed is "7654321", then
    // "765","432","1", joined as "765,432,1" and reversed back to "1,234,567". An empty integer
    // part becomes "0", so ".5" shows as "0.5".
    val formattedInteger = integerPart
        .ifEmpty { "0" }
        .reversed()
        .chunked(3)
        .joinToString(",")
        .reversed()
    return formattedInteger + decimalPart
}

/**
 * True only when typing 0 left the formula as the single "0".
 */
private fun String.shouldKeepLeadingZeroVisible(formula: String): Boolean {
    return this == "0" && formula == "0"
}

/**
 * Only a single character from 0 to 9 counts, so multi-character strings are never treated as
 * digits.
 */
private fun String.isDigitText(): Boolean {
    return length == 1 && this.first() in '0'..'9'
}

@Suppress("DEPRECATION")
private fun playCalculatorKeyClick() {
    // Falls back to a short vibration if the sound fails, and ignores failure of both, so key
    // handling never stops because of feedback.
    try {
        audioService.playShortClickFast()
    } catch (_: Exception) {
        try {
            Uni.vibrateShort()
        } catch (_: Exception) {
        }
    }
}

/**
 * Reads the JSON array written by recordsToJson. Blank text or malformed JSON gives an empty list.
 * An entry that is not an object still adds a record, with both fields set to optString's default
 * for missing keys.
 */
private fun parseRecords(raw: String): List<CalculatorRecord> {
    if (raw.isBlank()) return emptyList()
    return try {
        val array = JSONArray(raw)
        // The capacity hint matches the array length, since exactly one record is added per entry.
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: JSONObject()
                add(
                    CalculatorRecord(
                        exp = item.optString("exp"),
                        result = item.optString("result")
                    )
                )
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Writes records in list order as objects with "exp" and "result", the same keys that parseRecords
 * reads.
 */
private fun recordsToJson(records: List<CalculatorRecord>): String {
    val array = JSONArray()
    records.forEach { record ->
        array.put(
            JSONObject()
                .put("exp", record.exp)
                .put("result", record.result)
        )
    }
    return array.toString()
}

/**
 * Fixed colours shared by the panel, the operator keys, the tap highlight, the key borders and the
 * menu text.
 */
private val CalculatorPanelBg = Color(0xFF272727)
private val CalculatorOperatorBg = Color(0xFF8B0000)
private val CalculatorPressedBg = Color(0xFFFF9800)
private val CalculatorBorder = Color(0xFFBEBEBE)
private val CalculatorMenuBlue = Color(0xFF007DFF)
