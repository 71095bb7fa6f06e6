/*
 * Builds the Compose screen for configuring a prize draw tied to likes, plus the JSON and
 * value-conversion helpers that go with it. PrizeLike keeps one remembered PrizeLikeState and
 * passes its values down to stateless row composables. Each tap or edit goes back into that state
 * through its open…, patch… or openRate… methods. PrizeLikeControllerEffect attaches the state's
 * getData, submit, share and preview actions to an outside PrizeLikeController, and detaches a
 * phone callback on dispose. The top-level helpers turn loosely typed response values (maps,
 * JSONObject/JSONArray, JSON strings, numbers) into Kotlin values, and serialise the prize list
 * back to a JSON array string.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.displayService
import androidx.compose.runtime.key
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val LIKE_PERSON_ROUTE = "pages/shop/prize/like_person/like_person"
private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"
private const val WEBPAGE_ROUTE = "pages/common/webpage/webpage"

@Composable
fun ShopPrizeComponentsPrizeLikePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Gives no controller or parent share drawer, so PrizeLike uses its own remembered controller
    // and draws its own ShareDrawer; the keyboard-pan modifier goes on PrizeLike's root Box.
    PrizeLike(
        onBack = onBack,
        onNavigate = onNavigate,
        modifier = Modifier.customKeyboardPan(),
    )
}

// Prize-by-likes settings page: like count, participants, draw times, prize list, end time and remarks.
// The share drawer is only drawn here when no parent share drawer controller is given.
@Composable
fun PrizeLike(
    controller: PrizeLikeController = remember { PrizeLikeController() },
    onSaved: () -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    parentShareDrawerController: ShareDrawerController? = null,
    parentShareScope: CoroutineScope? = null,
    modifier: Modifier = Modifier
) {
    // One state object lives as long as this composable is in the composition; every row reads
    // from it and every callback writes back into it.
    val state = remember { PrizeLikeState() }
    val selfShareScope = rememberCoroutineScope()
    // A parent scope, when given, runs the share action, so the share can outlive this screen's
    // own scope; getData, submit and preview always use the local scope.
    val shareScope = parentShareScope ?: selfShareScope
    val focusManager = LocalFocusManager.current
    val keyboardController = remember { KeyboardController() }
    val dateTimePickerController = remember { DateTimePickerController() }
    val selfControllerShareDrawerController = remember { ShareDrawerController() }
    // Both the share action and the ShareDrawer drawn below use the same controller, whichever one
    // was picked here.
    val shareDrawerController = parentShareDrawerController ?: selfControllerShareDrawerController
    // Remembered against focusManager, so each row gets the same lambda instance between
    // recompositions; it only clears focus and does not touch the custom Keyboard.
    val hideKeyboard = remember(focusManager) { { focusManager.clearFocus() } }

    // Keyed on Unit, so initData runs once when the screen first composes and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        state.initData()
    }

    PrizeLikeControllerEffect(
        state = state,
        controller = controller,
        scope = selfShareScope,
        onBack = onBack,
        onSubmitted = onSaved,
        shareScope = shareScope,
        shareDrawerController = shareDrawerController,
        navigateTo = onNavigate
    )

    // The Box stacks children in order, so the pickers and drawer declared after the form Column
    // are drawn above it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f, true) makes the scrolling column take all height left inside the outer
            // Column, so the scroll area is bounded and verticalScroll can measure it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, true)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(id = R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The keyboard opens with the current count; the state writes the typed value back.
                PrizeLikeCountRow(
                    value = state.myForm.likeCount,
                    onClick = { state.openLikeCountKeyboard(keyboardController, hideKeyboard) }
                )
                PrizeLikeDivider()
                PrizeLikePersonRow(
                    personType = state.myForm.personType,
                    phoneCount = state.myForm.phoneList.size,
                    onClick = { state.openLikeSetting(onNavigate, hideKeyboard) }
                )
                PrizeLikeDivider()
                PrizeLikeTimesRow(
                    value = state.myForm.prizeTimes,
                    onClick = { state.openTimesKeyboard(keyboardController, hideKeyboard) }
                )
                PrizeLikeSpacer(5)
                PrizeLikePrizeHeader(rateText = state.rateText)
                // formDataVersion goes to the list so its rows can be keyed by it; see
                // PrizeLikeSettingList.
                PrizeLikeSettingList(
                    settings = state.myForm.settingList,
                    formDataVersion = state.formDataVersion,
                    onPrizeNameChange = { index, value ->
                        state.patchSettingItem(index, PrizeLikeSettingItemPatch(attributeValue = value))
                    },
                    onRateClick = { index -> state.openRateKeyboard(index, keyboardController, hideKeyboard) }
                )
                PrizeLikeSpacer(5)
                PrizeLikeEndTimeRow(
                    followDate = state.followDate,
                    onClick = { state.openDatePicker(dateTimePickerController, hideKeyboard) }
                )
                PrizeLikeSpacer(5)
                PrizeLikeRemarks(
                    remarks = state.myForm.remarks,
                    onRemarksChange = { value -> state.patchForm(PrizeLikeFormPatch(remarks = value)) }
                )
                PrizeLikeTips()
                // Leaves 200dp of empty, scrollable space under the tips at the end of the form.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .background(colorResource(id = R.color.color_F0F0F0))
                )
            }
        }
        // Picker, keyboard and drawer come after the form, so they overlay it; each is shown or
        // hidden through its controller, not by these lines.
        DateTimePicker(controller = dateTimePickerController)
        Keyboard(controller = keyboardController)
        // When a parent drawer controller is given, this screen draws no drawer, and the share
        // goes through the parent's drawer.
        if (parentShareDrawerController == null) {
            ShareDrawer(controller = shareDrawerController)
        }
    }
}

@Composable
private fun PrizeLikeCountRow(
    value: String,
    onClick: () -> Unit,
) {
    // The whole 55dp row is one click target; the value pill on the right only displays the count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "设置点赞达标数",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "注:点赞数达标之后才能抽奖",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // A fixed 110dp grey pill holds the centred value and a unit label, so long values are cut
        // with an ellipsis rather than widening the row.
        Row(
            modifier = Modifier
                .width(110.dp)
                .height(35.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "个赞",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
            )
        }
    }
}

// Binds the phone callback, registers the controller actions and
// releases the bound callback code on dispose.
@Composable
private fun PrizeLikeControllerEffect(
    state: PrizeLikeState,
    controller: PrizeLikeController,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
    shareScope: CoroutineScope,
    shareDrawerController: ShareDrawerController,
    navigateTo: (String, Map<String, Any?>) -> Unit,
) {
    // Keyed on Unit, so setup runs once per entry into the composition, and the lambdas below keep
    // the onBack, onSubmitted, navigateTo, scopes and drawer controller from that first
    // composition; later changes to those arguments are not picked up.
    DisposableEffect(Unit) {
        // Binding comes before consuming the pending selection. The returned code is kept so that
        // the same binding is released in onDispose.
        val phoneCallbackCode = state.bindPersonPhoneCallback()
        state.consumePendingPersonPhoneSelection()
        controller.getData = {
            scope.launch { state.getData() }
        }
        // Submission runs in the local scope, so leaving the screen cancels it. The outside
        // caller's callback goes to submitPrizeLike together with onSubmitted and onBack.
        controller.handleSubmit = { callback ->
            scope.launch { submitPrizeLike(state, callback, onSubmitted, onBack) }
        }
        // Unlike the other actions, share runs in shareScope, which may belong to the parent.
        controller.handleShare = {
            state.handleShare(shareScope, shareDrawerController, navigateTo)
        }
        controller.preview = {
            state.preview(scope, navigateTo)
        }
        // Releases the binding made above using the code from that same run, so a later re-entry
        // binds again with a fresh code.
        onDispose {
            state.unbindPersonPhoneCallback(phoneCallbackCode)
        }
    }
}

// Row for choosing who may draw: a label, the current setting (bold when set) and an arrow;
// calls onClick when tapped.
@Composable
internal fun PrizeLikePersonRow(personType: Int, phoneCount: Int, onClick: () -> Unit) {
    // Only types 1 and 2 count as set; any other value, including 0 or an unknown code, shows the
    // grey prompt. Example: personType 2 with phoneCount 3 shows the "3 people specified" text in
    // bold black.
    val shouldHighlight = personType == 1 || personType == 2
    val tip = when (personType) {
        1 -> "不限"
        2 -> "已指定${phoneCount}人"
        else -> "设置抽奖人"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "设置抽奖人登录手机号",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The current setting and a rotated arrow sit together at the end; the label before them
        // takes the rest of the width and ellipsises first.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = tip,
                color = colorResource(if (shouldHighlight) R.color.color_000000 else R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = if (shouldHighlight) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // The drawable is turned -90 degrees so that it points sideways as a row disclosure
            // arrow.
            Image(
                painter = painterResource(R.drawable.arrow_black),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .width(11.dp)
                    .height(7.dp)
                    .rotate(-90f)
            )
        }
    }
}

@Composable
internal fun PrizeLikeTimesRow(
    value: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "设置每个抽奖人抽奖次数",
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Same 110dp pill as the like-count row, but the value is end-aligned so it sits right
        // next to the per-person unit label.
        Row(
            modifier = Modifier
                .width(110.dp)
                .height(35.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "次/人",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun PrizeLikePrizeHeader(rateText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 65dp matches the label column of each setting row (15dp start padding + 45dp width + 5dp
        // end padding), so the header text lines up over the prize name fields.
        Spacer(modifier = Modifier.width(65.dp))
        Text(
            text = "奖品名称",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 1
        )
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "中奖概率",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
            // rateText is put inside brackets before a percent sign, so a state value of "100"
            // shows as "(100%)".
            Text(
                text = "($rateText%)",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun PrizeLikeSettingList(
    settings: List<PrizeLikeSettingItem>,
    formDataVersion: Int,
    onPrizeNameChange: (Int, String) -> Unit,
    onRateClick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(end = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row callback captures its own index, so edits and rate taps reach the state as
        // (index, value) pairs.
        settings.forEachIndexed { index, item ->
            // Rows are keyed by form version so a new form data version recreates them
            key("${formDataVersion}_${index}") {
                PrizeLikeSettingRow(
                    item = item,
                    onPrizeNameChange = { onPrizeNameChange(index, it) },
                    onRateClick = {
                        onRateClick(index)
                    },
                )
            }
        }
    }
}

// Placeholder shown while no prize name has been entered, under the editable text.
@Composable
private fun prizeLikeSettingRowDecoration(item: PrizeLikeSettingItem, innerTextField: @Composable () -> Unit) {
    // The placeholder goes first and the inner field after, so typed text and cursor draw on top;
    // the placeholder follows item.attributeValue from state, not the field's own buffer.
    Box(modifier = Modifier.fillMaxWidth()) {
        if (item.attributeValue.isEmpty()) {
            Text(
                text = "设置奖品名称",
                color = colorResource(R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(16f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        innerTextField()
    }
}

/**
 * 特征奖品Compose组件
 */
@Composable
private fun PrizeLikeSettingRow(
    item: PrizeLikeSettingItem,
    onPrizeNameChange: (String) -> Unit,
    onRateClick: () -> Unit
) {
    // 奖品行样式
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 属性名称
        Text(
            text = item.attributeName,
            fontSize = getDisplayService().getFontSize(14F).sp,
            color = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier
                .padding(start = 15.dp, end = 5.dp)
                .width(45.dp),
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // 属性值
        Box(
            modifier = Modifier
                .weight(1F)
                .height(40.dp)
                .padding(end = 7.5.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(start = 10.dp, end = 4.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // A controlled field: the text shown is always item.attributeValue, so typing only
            // appears after the state applies the patch from onPrizeNameChange and recomposes.
            BasicTextField(
                value = item.attributeValue,
                onValueChange = onPrizeNameChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16F).sp
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    prizeLikeSettingRowDecoration(item, innerTextField)
                }
            )
        }
        // The rate box is only clickable, not editable; rates change through the custom keyboard
        // opened by onRateClick. Padding before background leaves a 5dp gap outside the grey box.
        Row(
            modifier = Modifier
                .width(65.dp)
                .height(40.dp)
                .padding(end = 5.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onRateClick)
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ){
            // 属性占比
            Text(
                text = item.attributeRate,
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14F).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(35.dp),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "%",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(16F).sp,
                modifier = Modifier
                    .padding(start = 5.dp),
                maxLines = 1
            )
        }

    }
}

/**
 * Remarks section: a title with an internal-only note, and a text field
 * that shows a hint while it is empty.
 */
@Composable
internal fun PrizeLikeRemarks(
    remarks: String,
    onRemarksChange: (String) -> Unit
) {
    // Full-width white block: a title line, then a grey multi-line input with a 50dp minimum
    // height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start
    ) {
        // 活动备注标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    top = 10.dp,
                    bottom = 7.5f.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "活动备注",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "(仅内部查看)",
                modifier = Modifier.padding(start = 7.5f.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        
        // 备注输入框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                .background(
                    colorResource(id = R.color.color_F0F0F0),
                    RoundedCornerShape(2.5f.dp)
                )
                .padding(8.dp)
                .heightIn(min = 50.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Controlled like the prize name field: the shown text is always the remarks argument,
            // and it has no singleLine flag, so it grows past 50dp as lines are added.
            BasicTextField(
                value = remarks,
                onValueChange = onRemarksChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = displayService.getFontSize(15f).sp
                ),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The hint depends on the remarks argument, so it disappears as soon as
                        // the state holds any character.
                        if (remarks.isEmpty()) {
                            Text(
                                text = "填写备注",
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(13f).sp,
                                lineHeight = displayService.getFontSize(15f).sp
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}

@Composable
internal fun PrizeLikeTips() {
    // The tips block has a fixed 75dp height on the grey page background, with 15dp sides matching
    // the rows above.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp)
    ) {
        Text(
            text = "\u6e29\u99a8\u63d0\u793a\uff1a\u5206\u4eab\u7ed9\u53c2\u4e0e\u6d3b\u52a8\u7684\u62bd\u5956\u4eba\uff0c\u62bd\u5956\u4eba\u6253\u5f00\u62bd\u5956\u94fe\u63a5\u767b\u5f55\u624b\u673a\u53f7\u5373\u53ef\u62bd\u5956\u3002",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(18f).sp
        )
    }
}

@Composable
internal fun PrizeLikeDivider() {
    // The 15dp start indent matches the rows' horizontal padding, so dividers begin under the row
    // text, not at the screen edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 15.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

@Composable
internal fun PrizeLikeSpacer(height: Int) {
    // Turns an Int into dp and fills with the page grey, giving a visible gap between white
    // sections.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

/**
 * Gives eight rows, each at rate "12.5", so the rates add up to exactly 100. Only the first row
 * starts with a non-empty prize value, so the name placeholder shows on the other seven.
 */
internal fun defaultPrizeLikeSettingList(): List<PrizeLikeSettingItem> {
    return listOf(
        PrizeLikeSettingItem("\u5956\u54c1\u4e00", "\u8c22\u8c22\u53c2\u4e0e", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e8c", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e09", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u56db", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e94", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u516d", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u4e03", "", "12.5"),
        PrizeLikeSettingItem("\u5956\u54c1\u516b", "", "12.5")
    )
}

/**
 * Strictly later: equal times give false. If either side fails to parse, the result is false
 * instead of an exception.
 */
internal fun isAfterDateTime(left: String, right: String): Boolean {
    val leftTime = parseDateTime(left)?.time ?: return false
    val rightTime = parseDateTime(right)?.time ?: return false
    return leftTime > rightTime
}

// Accepts "/" or "-" as date separator and tries the most precise pattern first.
private fun parseDateTime(value: String): Date? {
    // Trims and turns every "/" into "-", so slash and dash dates are read by the same patterns;
    // an empty or blank input stops here with null.
    val normalized = value.trim().replace("/", "-")
    if (normalized.isEmpty()) {
        return null
    }
    // The order matters because SimpleDateFormat.parse(String) can stop before the end of the
    // text. A value with hours and minutes but no seconds fails the first pattern and matches the
    // second; if the date-only pattern came first, it would accept that value and lose the time.
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        try {
            // A new formatter is made for each attempt, so no SimpleDateFormat instance is shared
            // between calls or threads.
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            // Strict parsing rejects out-of-range fields such as month 13, instead of rolling them
            // over into the next year.
            format.isLenient = false
            // A parse failure throws, the empty catch moves on to the next pattern, and null is
            // returned only after all three fail.
            return format.parse(normalized)
        } catch (e: Exception) {
        }
    }
    return null
}

internal fun Map<String, Any?>.responseCode(): Int {
    // Example: a map holding only "status" = "200" has no "code", so asInt falls back to the
    // status value, 200; with neither key present the result is 0.
    return get("code").asInt(get("status").asInt())
}

// Unwraps nested "data" fields, at most four levels deep.
internal fun Any?.extractDataNode(): Any? {
    var current = this
    for (i in 0 until 4) {
        // Each level may be a map, a JSONObject or a JSON object string; asMap handles all three,
        // so a "data" field holding a JSON string is read at the next pass.
        val map = current.parseJsonValue().asMap()
        // Stops at the first node with no "data" key; any other node, such as a list or a plain
        // number, stops the unwrapping too.
        if (map == null || !map.containsKey("data")) {
            break
        }
        current = map["data"]
    }
    // The returned node is the raw value found: a "data" holding a JSON string comes back as that
    // string unless a later pass parsed it, so callers go through asMap or asValueList again.
    return current
}

// Turns a JSON object or array string into JSONObject / JSONArray; anything else is returned unchanged.
internal fun Any?.parseJsonValue(): Any? {
    if (this is String) {
        val text = trim()
        if (text.isEmpty()) {
            return this
        }
        // Only text starting with a brace or bracket is tried as JSON, so plain strings, numbers
        // and other objects pass through untouched.
        if (text.startsWith("{") || text.startsWith("[")) {
            return try {
                if (text.startsWith("{")) {
                    JSONObject(text)
                } else {
                    JSONArray(text)
                }
            } catch (e: Exception) {
                // On a JSON parse error, the original untrimmed string comes back, not the trimmed
                // copy.
                this
            }
        }
    }
    return this
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
    val value = parseJsonValue()
    if (value is Map<*, *>) {
        // The cast is unchecked: a map with non-String keys is passed through as is.
        return value as Map<String, Any?>
    }
    if (value is JSONObject) {
        val map: MutableMap<String, Any?> = LinkedHashMap()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt keeps JSON null as JSONObject.NULL instead of Kotlin null, which is why asString
            // checks for JSONObject.NULL.
            map[key] = value.opt(key)
        }
        return map
    }
    return null
}

internal fun Any?.asValueList(): List<Any?> {
    val value = parseJsonValue()
    if (value is List<*>) {
        return value
    }
    if (value is JSONArray) {
        // Uses opt by index, so JSON nulls appear as JSONObject.NULL entries. A map, a number,
        // null or an unparseable string all give an empty list.
        return (0 until value.length()).map { value.opt(it) }
    }
    return emptyList()
}

internal fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) {
            return this
        }
        if (this is Number) {
            // A Double prints in Kotlin's form, so 12.0 becomes "12.0" and not "12". Maps, lists
            // and JSON objects fall through to defaultValue.
            return toString()
        }
        if (this is Boolean) {
            return if (this) "true" else "false"
        }
    }
    return defaultValue
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> toInt()
        is Double -> toInt()
        is Float -> toInt()
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Int -> toLong()
        is Long -> this
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Int -> toDouble()
        is Long -> toDouble()
        is Double -> this
        is Float -> toDouble()
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "\u662f" -> true
            "0", "false", "no", "n", "\u5426" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

// Returns the first non-empty text among the given keys.
internal fun Map<String, Any?>.readTextByKeys(keys: List<String>, defaultValue: String = ""): String {
    for (key in keys) {
        // asString treats missing keys, JSON null and non-scalar values as empty, so these are
        // skipped just like blank-free empty text; whitespace-only text counts as non-empty and is
        // returned.
        val text = get(key).asString()
        if (text.isNotEmpty()) {
            return text
        }
    }
    return defaultValue
}

// Formats with two decimals and drops trailing zeros and a dangling point.
internal fun Double.formatClean(): String {
    // Locale.US keeps "." as the decimal mark, which the trims depend on. Examples: 12.5 formats
    // to "12.50" and trims to "12.5"; 10.0 goes "10.00" to "10." to "10", because zero-trimming
    // stops at the point and so keeps integer zeros; 33.336 rounds to "33.34".
    val text = String.format(Locale.US, "%.2f", this).trimEnd('0').trimEnd('.')
    // Falls back to "0" if the trims leave a blank string.
    return text.ifBlank { "0" }
}

@Throws(JSONException::class)
internal fun List<PrizeLikeSettingItem>.toJsonString(): String {
    val array = JSONArray()
    for (item in this) {
        array.put(
            JSONObject()
                .put("attributeName", item.attributeName)
                .put("attributeValue", item.attributeValue)
                .put("attributeRate", item.attributeRate)
        )
    }
    return array.toString()
}
