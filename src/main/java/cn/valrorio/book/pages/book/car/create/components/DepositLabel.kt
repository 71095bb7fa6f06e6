/*
 * Renders and edits a bill's sales status label, its visibility toggle and, for some labels, the
 * person linked to it. DepositLabel reads its defaults from BillService and keeps local Compose
 * state that follows those inputs through keyed remember and LaunchedEffect. Each user action
 * first passes canEdit. When billId is positive, the change goes to BillService first and is
 * applied locally only on success; otherwise it is applied locally at once. The person is picked
 * on a selector page, whose result comes back through a one-shot EventUtil listener. The private
 * helpers map the label's display and stored forms and read loosely typed selector payloads.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Default arguments are evaluated on every call, so each recomposition reads the current bill. The
 * default change handlers write into billService.bill and call markModified only when the value
 * actually differs. Re-applying the same label or person therefore does not flag the bill as
 * modified.
 */
@Composable
fun DepositLabel(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    depositLabel: String = billService.bill.depositLabel,
    showDepositLabel: Boolean = billService.bill.showDepositLabel,
    depositPerson: String = billService.bill.depositPerson,
    depositPersonId: Long = billService.bill.depositPersonId,
    depositPersonPortrait: String = "",
    isSellCar: Boolean = false,
    billId: Long = billService.bill.billId,
    bookId: Long = billService.routeParams["bookId"].asDepositLong(bookService.bookId),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onDepositLabelChange: (String) -> Unit = { value ->
        if (billService.bill.depositLabel != value) {
            billService.bill.depositLabel = value
            billService.markModified()
        }
    },
    onShowDepositLabelChange: (Boolean) -> Unit = { value ->
        if (billService.bill.showDepositLabel != value) {
            billService.bill.showDepositLabel = value
            billService.markModified()
        }
    },
    onDepositPersonChange: (String, Long, String) -> Unit = { name, userId, _ ->
        if (billService.bill.depositPerson != name || billService.bill.depositPersonId != userId) {
            // The default person handler compares only name and id and ignores the portrait
            // argument, so a portrait-only change does not mark the bill modified.
            billService.bill.depositPerson = name
            billService.bill.depositPersonId = userId
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = billService::showReadonlyTip
) {
    val scope = rememberCoroutineScope()
    // The handlers below run later, inside coroutines or EventUtil callbacks. rememberUpdatedState
    // makes them call the newest lambdas passed by the caller, not the ones captured at the first
    // composition.
    val nextOnNavigate by rememberUpdatedState(onNavigate)
    val nextOnDepositLabelChange by rememberUpdatedState(onDepositLabelChange)
    val nextOnShowDepositLabelChange by rememberUpdatedState(onShowDepositLabelChange)
    val nextOnDepositPersonChange by rememberUpdatedState(onDepositPersonChange)
    val nextOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // This one controller is shared: handleRowClick opens the picker through it, and the
    // SelectSingle at the bottom of the layout reports the confirmed choice back.
    val controller = remember { SelectSingleController() }

    // salePersonId is held as a string; a blank or non-numeric id becomes 0, which never matches a
    // real person id.
    val salePersonIdLong = billService.bill.salePersonId.toLongOrNull() ?: 0L
    // With no portrait passed in, the sale person's portrait is reused when the deposit person is
    // that same user. Example: depositPersonId 12 and salePersonId "12" give
    // bill.portrait.salePerson; depositPersonId 0 gives "".
    val normalizedDepositPersonPortrait = depositPersonPortrait.ifBlank {
        if (depositPersonId > 0L && depositPersonId == salePersonIdLong) {
            billService.bill.portrait.salePerson
        } else {
            ""
        }
    }
    // The key resets this state whenever the caller passes a different label. Between such
    // changes, local edits survive recomposition.
    var currentDepositLabel by remember(depositLabel) { mutableStateOf(depositLabel) }
    var currentShowDepositLabel by remember(showDepositLabel) { mutableStateOf(showDepositLabel) }
    // Keyed on all three person inputs, so a change to any of them rebuilds the state from the
    // inputs.
    var currentDepositPerson by remember(depositPerson, depositPersonId, normalizedDepositPersonPortrait) { 
        mutableStateOf(DepositPersonState(depositPerson, depositPersonId, normalizedDepositPersonPortrait)) 
    }

    // Editing needs all three permissions; if any one is false, every handler below stops in
    // canEdit.
    val isDepositLabelDisabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    LaunchedEffect(depositLabel) {
        currentDepositLabel = depositLabel
    }
    LaunchedEffect(showDepositLabel) {
        currentShowDepositLabel = showDepositLabel
    }
    // Resyncs person state after the inputs change. If the new inputs carry no portrait but keep
    // the same user id, the portrait already shown (for example one fetched by the effect below)
    // is kept instead of being blanked.
    LaunchedEffect(depositPerson, depositPersonId, normalizedDepositPersonPortrait) {
        val portrait = normalizedDepositPersonPortrait.ifBlank {
            if (currentDepositPerson.userId == depositPersonId) {
                currentDepositPerson.portrait
            } else {
                ""
            }
        }
        currentDepositPerson = DepositPersonState(depositPerson, depositPersonId, portrait)
    }

    // Fills in a missing portrait (and name) of the current person from the book's member info.
    LaunchedEffect(bookId, currentDepositPerson.userId, currentDepositPerson.portrait) {
        // This snapshot is taken before the suspending lookup, so that the result can be matched
        // against the person who was current when the lookup started.
        val person = currentDepositPerson
        // The lookup is skipped when there is no user or a portrait is already known, so it runs
        // once per user and does not loop after it sets a portrait.
        if (person.userId <= 0L || person.portrait.isNotBlank()) {
            return@LaunchedEffect
        }
        val memberInfo = bookService.getMemberInfo(
            bookId,
            BookService.BookUserInfo(
                userId = person.userId,
                name = person.name,
                portrait = person.portrait
            )
        )
        if (memberInfo.portrait.isBlank()) {
            return@LaunchedEffect
        }
        // The user may have picked someone else while getMemberInfo was suspended. A stale answer
        // must not overwrite the newer person.
        if (currentDepositPerson.userId != person.userId) {
            return@LaunchedEffect
        }
        // The fetched name only fills a blank name; a name already set is kept and only the
        // portrait is replaced.
        currentDepositPerson = currentDepositPerson.copy(
            name = currentDepositPerson.name.ifBlank { memberInfo.name },
            portrait = memberInfo.portrait
        )
    }

    // On denial it calls the caller's denial callback (by default the readonly tip) and returns
    // false, so each handler can just return.
    fun canEdit(): Boolean {
        if (!isDepositLabelDisabled) {
            return true
        }
        nextOnPermissionDenied()
        return false
    }

    fun applyDepositPerson(person: DepositPersonState) {
        // A selector result without a portrait, for the user already shown, keeps the portrait
        // already known instead of clearing the avatar.
        val normalized = if (person.portrait.isBlank() && person.userId > 0L && person.userId == currentDepositPerson.userId) {
            person.copy(portrait = currentDepositPerson.portrait)
        } else {
            person
        }
        currentDepositPerson = normalized
        nextOnDepositPersonChange(normalized.name, normalized.userId, normalized.portrait)
    }

    // The label is written before the person, so label and person handlers run in that order for
    // one change.
    fun applyDepositLabelState(nextLabel: String, nextPerson: DepositPersonState) {
        currentDepositLabel = nextLabel
        nextOnDepositLabelChange(nextLabel)
        applyDepositPerson(nextPerson)
    }

    fun confirmSelectedDepositLabel(label: String) {
        // The picker returns the display text, which is trimmed and then mapped to the stored
        // value. "不标记" is not blank, so it passes this check and maps to "", which also clears the
        // person in resolveDepositPersonForLabel.
        val label = label.trim()
        if (label.isBlank()) {
            return
        }
        // Example: choosing "已定" stores "标记已定". If no person is set yet, the sale person, or else
        // the logged-in user, becomes the candidate.
        val mappedValue = label.mapDepositLabelDisplayToValue()
        val candidate = resolveDepositPersonForLabel(mappedValue, currentDepositPerson, billService)
        // A saved bill is updated on the server first, with label and person together, and the
        // local state is applied only on success; on failure the toast is shown and nothing
        // changes locally.
        if (billId > 0L) {
            scope.launch {
                val success = billService.submitDeposit(
                    depositLabel = mappedValue,
                    depositPerson = candidate.name,
                    depositPersonId = candidate.userId,
                    billId = billId
                )
                if (!success) {
                    Uni.showFailToast("修改失败")
                    return@launch
                }
                applyDepositLabelState(mappedValue, candidate)
            }
            return
        }
        // A bill with no positive id is only changed locally; the default callbacks mark it
        // modified.
        applyDepositLabelState(mappedValue, candidate)
    }

    fun handleRowClick() {
        if (!canEdit()) {
            return
        }
        // The picker opens preselected with the display form, so a stored "" shows as "不标记" and
        // "标记已定" as "已定".
        controller.open.invoke(
            SelectSingleOpenParams(
                value = currentDepositLabel.mapDepositLabelValueToDisplay(),
                tip = "销售状态标签",
                options = DepositLabelOptions
            )
        )
    }

    fun handleToggleClick() {
        if (!canEdit()) {
            return
        }
        // The new value is computed before the launch. modifyDepositLabelStatus receives only the
        // bill id, and the local flag flips to this value only if that call succeeds.
        val nextValue = !currentShowDepositLabel
        if (billId > 0L) {
            scope.launch {
                val success = billService.modifyDepositLabelStatus(billId)
                if (!success) {
                    Uni.showFailToast("设置失败")
                    return@launch
                }
                currentShowDepositLabel = nextValue
                nextOnShowDepositLabelChange(nextValue)
                Uni.showSuccessToast(if (nextValue) "已开启" else "已关闭")
            }
            return
        }
        currentShowDepositLabel = nextValue
        nextOnShowDepositLabelChange(nextValue)
    }

    fun handleDepositPersonClick() {
        if (!canEdit()) {
            return
        }
        // The timestamp suffix gives each click its own event name, so a listener left from an
        // earlier click does not receive this result.
        val event = "car_create_depositPerson_cb_" + System.currentTimeMillis()
        // callbackId is declared first so the listener body can refer to it when it unregisters
        // itself.
        var callbackId = ""
        callbackId = EventUtil.on(event) { data ->
            val map = data.asDepositPersonMap()
            // Selector pages may return the portrait under different keys. The first non-blank of
            // portrait, portraitUrl, avatar and headImg is used.
            val selected = DepositPersonState(
                name = map["name"].asDepositString(),
                userId = map["userId"].asDepositLong(),
                portrait = map["portrait"].asDepositString(
                    fallback = map["portraitUrl"].asDepositString(
                        fallback = map["avatar"].asDepositString(
                            fallback = map["headImg"].asDepositString()
                        )
                    )
                )
            )
            // A payload with no name, id or portrait is ignored and the current person stays. In
            // both cases the listener is removed below, so it handles at most one result.
            if (selected.name.isNotBlank() || selected.userId > 0L || selected.portrait.isNotBlank()) {
                applyDepositPerson(selected)
                // The local person is already applied before this submit; its result is not
                // checked here.
                if (billId > 0L) {
                    scope.launch {
                        billService.submitDeposit(
                            depositLabel = currentDepositLabel,
                            depositPerson = selected.name,
                            depositPersonId = selected.userId,
                            billId = billId
                        )
                    }
                }
            }
            EventUtil.off(event, callbackId)
        }
        // The current person is passed as "item" so the selector can show it preselected;
        // "callbackId" carries the event name.
        nextOnNavigate(
            DepositPersonSelectorRoute,
            mapOf(
                "title" to "选择定金收款人",
                "event" to event,
                "callbackId" to event,
                "item" to mapOf(
                    "name" to currentDepositPerson.name,
                    "userId" to currentDepositPerson.userId,
                    "portrait" to currentDepositPerson.portrait
                ),
                "bookId" to bookId,
                "isCustom" to true
            )
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        DepositLabelMainRow(
            depositLabel = currentDepositLabel,
            showDepositLabel = currentShowDepositLabel,
            isSellCar = isSellCar,
            onRowClick = ::handleRowClick,
            onToggleClick = ::handleToggleClick
        )

        // The person row appears only for "约看" and "标记已定"; other labels get a plain divider.
        if (currentDepositLabel.showDepositDetail()) {
            DepositLabelPersonRow(
                depositLabel = currentDepositLabel,
                person = currentDepositPerson,
                onClick = ::handleDepositPersonClick
            )
        } else {
            DepositLabelDivider()
        }

        // Hosts the picker dialog opened through the shared controller; its confirm result goes
        // through confirmSelectedDepositLabel.
        SelectSingle(
            controller = controller,
            onConfirm = { result ->
                confirmSelectedDepositLabel(result.label)
            }
        )
    }
}

/**
 * Removing "标记" makes the stored "标记已定" show as "已定". An empty result shows the grey "不标记" hint in
 * normal weight; any other label is shown in bold black.
 */
@Composable
private fun DepositLabelMainRow(
    depositLabel: String,
    showDepositLabel: Boolean,
    isSellCar: Boolean,
    onRowClick: () -> Unit,
    onToggleClick: () -> Unit
) {
    val rowInteractionSource = remember { MutableInteractionSource() }
    val rowPressed by rowInteractionSource.collectIsPressedWithQuickTapAsState()
    val strippedLabel = depositLabel.replace("标记", "")
    val displayLabel = strippedLabel.ifBlank { "不标记" }
    val showHint = strippedLabel.isBlank()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The Box stacks the row and the toggle column at its centre. Taps inside the toggle area
        // go to its own clickable, not to onRowClick.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    if (rowPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
                )
                .clickable(
                    interactionSource = rowInteractionSource,
                    indication = null,
                    onClick = onRowClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "销售状态标签",
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    color = colorResource(R.color.color_000000)
                )
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    text = displayLabel,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (showHint) FontWeight.Normal else FontWeight.Bold,
                    color = colorResource(if (showHint) R.color.color_A9A9A9 else R.color.color_000000),
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
                Icon(
                    modifier = Modifier.padding(start = 6.dp),
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B)
                )
            }

            // The toggle is shown only when a label is set, so visibility cannot be switched for
            // an unmarked bill.
            if (depositLabel.isNotBlank()) {
                val toggleInteractionSource = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .clickable(
                            interactionSource = toggleInteractionSource,
                            indication = null,
                            onClick = onToggleClick
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(if (showDepositLabel) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier
                            .width(30.dp)
                            .height(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    // The "同步店铺" caption is hidden when isSellCar is true; only the switch image
                    // remains.
                    if (!isSellCar) {
                        Text(
                            modifier = Modifier.padding(top = 1.dp),
                            text = "同步店铺",
                            fontSize = displayService.getFontSize(9f).sp,
                            lineHeight = displayService.getFontSize(9f).sp,
                            color = colorResource(R.color.color_C4C4C4)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The avatar appears only when both a trimmed name and a trimmed portrait exist. With an avatar,
 * the name's maximum width drops from 190dp to 170dp. A whitespace-only name counts as missing and
 * shows "未选择" in grey.
 */
@Composable
private fun DepositLabelPersonRow(
    depositLabel: String,
    person: DepositPersonState,
    onClick: () -> Unit
) {
    val pressSource = remember { MutableInteractionSource() }
    val pressed by pressSource.collectIsPressedWithQuickTapAsState()
    val normalizedName = person.name.trim()
    val normalizedPortrait = person.portrait.trim()
    val hasName = normalizedName.isNotBlank()
    val showPortrait = hasName && normalizedPortrait.isNotBlank()
    val displayName = person.name
    val infoMaxWidth = if (showPortrait) 170.dp else 190.dp
    // The caption depends on the label: "约看" gets the sales-person caption, and any other label
    // that shows this row gets the payee caption.
    val labelText = if (depositLabel == "约看") "约看销售人" else "已定收款人"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(32f).dp)
            .background(
                if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_F0F0F0)
            )
            .clickable(
                interactionSource = pressSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 45.dp, end = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.heightIn(min = displayService.getFontSize(31f).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = labelText,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal,
                color = colorResource(R.color.color_8B8B8B)
            )
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .height(32.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showPortrait) {
                AsyncImage(
                    model = person.portrait,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .border(2.dp, colorResource(R.color.color_F0F0F0), CircleShape),
                    placeholder = painterResource(R.drawable.portrait),
                    error = painterResource(R.drawable.portrait),
                    fallback = painterResource(R.drawable.portrait),
                    contentScale = ContentScale.Crop
                )
            }
            Text(
                modifier = Modifier.widthIn(max = infoMaxWidth),
                text = displayName.ifBlank { "未选择" },
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (hasName) FontWeight.Bold else FontWeight.Normal,
                color = colorResource(if (hasName) R.color.color_000000 else R.color.color_A9A9A9),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                modifier = Modifier.padding(start = 5.dp),
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B)
            )
        }
    }
}

/**
 * Thin line inset 15dp on both sides, used in place of the person row.
 */
@Composable
private fun DepositLabelDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp)
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_F0F0F0))
        )
    }
}

/**
 * Route passed to onNavigate when the person selector is opened.
 */
private const val DepositPersonSelectorRoute = "pages/book/common/selector/selector"
/**
 * Options are display forms; they are converted to and from stored values by the two mapping
 * functions below.
 */
private val DepositLabelOptions = listOf("不标记", "约看", "已定", "已售")

/**
 * Compares stored values, so "标记已定" matches but the display form "已定" does not.
 */
private fun String.showDepositDetail(): Boolean = this == "约看" || this == "标记已定"

/**
 * Stored value to display form; the next function does the reverse. The round trip keeps "约看" and
 * "已售" unchanged.
 */
private fun String.mapDepositLabelValueToDisplay(): String = when (this) {
    "" -> "不标记"
    "标记已定" -> "已定"
    else -> this
}

private fun String.mapDepositLabelDisplayToValue(): String = when (this) {
    "不标记" -> ""
    "已定" -> "标记已定"
    else -> this
}

/**
 * A numeric sale person id above zero makes the sale person the default owner; otherwise the
 * logged-in user is used.
 */
private fun resolveOwner(billService: BillService): DepositPersonState {
    val salePersonId = billService.bill.salePersonId.toLongOrNull() ?: 0L
    return if (salePersonId > 0L) {
        DepositPersonState(billService.bill.salePerson, salePersonId, billService.bill.portrait.salePerson)
    } else {
        DepositPersonState(userService.user.nickname, userService.user.userId, userService.user.portraitUrl)
    }
}

/**
 * A blank label clears the person. A person with neither name nor positive id is replaced by the
 * owner. Anyone else already set is kept.
 */
private fun resolveDepositPersonForLabel(
    label: String,
    existingPerson: DepositPersonState,
    billService: BillService
): DepositPersonState {
    return when {
        label.isBlank() -> DepositPersonState()
        existingPerson.name.isBlank() && existingPerson.userId <= 0L -> resolveOwner(billService)
        else -> existingPerson
    }
}

/**
 * Looks for the person map under "item", then "data", then "value", and falls back to the
 * top-level map. If none is found, the first element of a collection or array is tried. Example:
 * {"data": {"name": "x"}} yields {"name": "x"}.
 */
private fun Any?.asDepositPersonMap(): Map<String, Any?> {
    val source = asDepositMap()
    val candidate = source["item"].asDepositMap().ifEmpty {
        source["data"].asDepositMap()
    }.ifEmpty {
        source["value"].asDepositMap()
    }
    return candidate.ifEmpty { source }.ifEmpty {
        when (this) {
            is Collection<*> -> this.firstOrNull().asDepositMap()
            is Array<*> -> this.firstOrNull().asDepositMap()
            else -> emptyMap()
        }
    }
}

/**
 * Map keys are turned into strings; JSONObject values are read with opt, which returns null for
 * missing keys. Any other type gives an empty map.
 */
private fun Any?.asDepositMap(): Map<String, Any?> {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        else -> emptyMap()
    }
}

/**
 * Blank strings also fall back, which lets the portrait key chain skip empty values. Numbers and
 * booleans are turned into text; other types give the fallback.
 */
private fun Any?.asDepositString(fallback: String = ""): String = when (this) {
    null -> fallback
    is String -> this.ifBlank { fallback }
    is Number, is Boolean -> this.toString()
    else -> fallback
}

/**
 * Numbers are converted with toLong, so 4.9 gives 4. Strings are trimmed and then parsed, so " 42
 * " gives 42, while "4.2" or a JSONObject.NULL value gives the fallback.
 */
private fun Any?.asDepositLong(fallback: Long = 0L): Long = when (this) {
    null -> fallback
    is Number -> toLong()
    is String -> this.trim().toLongOrNull() ?: fallback
    else -> fallback
}
