/*
 * Turns a loosely typed parameter map into the typed sale form and gathers the helpers around it:
 * a composition local for system input focus, an immutable SaleState of form selections, restart
 * helpers that call single rows again with adjusted change flags, an image grid wrapper, and bill
 * update helpers. Each update helper follows the same path. It reads the current bill from the
 * shared MutableState, copies it with one field replaced, and passes the copy to emit along with
 * the virtual-bill callbacks. JSON arrays are converted recursively into plain Kotlin lists, so
 * nested values can be read without org.json types.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalFocusManager
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.ApprFlowShowOptions
import cn.valrorio.common.services.userService
import cn.valrorio.common.components.DatePickerSingleResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.alpha
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.focusProperties
import kotlin.text.isBlank
import kotlin.text.take
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import cn.valrorio.common.components.ImageThumb
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import org.json.JSONArray
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import androidx.compose.runtime.State
import org.json.JSONObject
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Builds the sale form from a raw parameter map, converting each entry to its typed value.
@Composable
fun DailyCreateSaleForm(
    params: Map<String, Any?>,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
) {
    // Delegates to the typed overload. Several map keys differ from the parameter names:
    // "approvalRecords" feeds applyRecords, "flowRecords" feeds logRecords, "flows" feeds
    // applyFlows, "showBalance", "canModify", "overviewAuth" and "autoFocusAmount" feed the
    // longer-named flags, and "book" feeds userBook. A missing key reads as null and goes to the
    // converter unchanged. Only isCreate, canModifyCostRefundRate and hasOverviewAuthority are
    // given an explicit fallback of true.
    DailyCreateSaleForm(
        bill = toSaleBill(params["bill"]),
        isCreate = asBoolean(params["isCreate"], true),
        userBook = toSaleBook(params["book"]),
        isAppring = asBoolean(params["isAppring"]),
        isApprer = asBoolean(params["isApprer"]),
        applyRecords = asMapList(params["approvalRecords"]),
        logRecords = asMapList(params["flowRecords"]),
        applyFlows = toSaleApprovalFlows(params["flows"]),
        payTypes = toSalePayTypes(params["payTypes"]),
        showPayTypeBalance = asBoolean(params["showBalance"]),
        bindItems = toSaleBindItems(params["bindItems"]),
        subjects = toSaleSubjects(params["subjects"]),
        linkedBookset = toSaleBooksetOrNull(params["bookset"]),
        refundBill = toSaleBillOrNull(params["refundBill"]),
        canModifyCostRefundRate = asBoolean(params["canModify"], true),
        hasOverviewAuthority = asBoolean(params["overviewAuth"], true),
        autoFocusAmountDigital = asBoolean(params["autoFocusAmount"]),
        modifier = modifier,
        onNavigate = onNavigate,
        onBillChange = onBillChange,
    )
}

/**
 * Because the default is true, any composable that reads this outside a CompositionLocalProvider
 * sees system input focus as enabled. It is built with compositionLocalOf, so a provider that
 * changes the value recomposes the readers.
 */
internal val LocalSaleSystemInputFocusEnabled = compositionLocalOf { true }

/**
 * Immutable snapshot of the sale form's selections, changed through copy. Text fields start empty,
 * cancelFlag starts as the string "0", the three carReceipt Int fields start at 1, the numeric
 * amounts start at 0.0, and the single selections start as null. Each main selection (barn,
 * carrier, customer, goods) has a separate Drawer field, and the option lists have separate Drawer
 * lists, so the two can hold different values.
 */
data class SaleState(
    val customerName: String = "",
    val cancelFlag: String = "0",
    val customer: BaseDetailCustomer? = null,
    val customerOptions: List<BaseDetailCustomer> = listOf(),
    val customerOptionsDrawer: List<BaseDetailCustomer> = listOf(),
    val carrierName: String = "",
    val barn: Barn? = null,
    val barnOptions: List<Barn> = listOf(),
    val carReceiptBusiness: Int = 1,
    val carReceiptForm: Int = 1,
    val carReceiptPrice: Int = 1,
    val carReceiptNet: Double = 0.0,
    val carReceiptTare: Double = 0.0,
    val carrier: BaseDetailCarrier? = null,
    val carrierOptions: List<BaseDetailCarrier> = listOf(),
    val carrierOptionsDrawer: List<BaseDetailCarrier> = listOf(),
    val vehicleNumber: String = "",
    val vehicleNumberOptions: List<String> = listOf(),
    val freight: Double = 0.0,
    val goods: BaseDetailGoods? = null,
    val goodsOptions: List<BaseDetailGoods> = listOf(),
    val goodsOptionsDrawer: List<BaseDetailGoods> = listOf(),
    val saleRemarks: String = "",
    val editFreightDoNetFlag: Boolean = false,
    val enableByDeliverDoorFlag: Boolean = false,
    val audioRecorderState: AudioRecorderState = AudioRecorderState(),
    val requiredFocusHint: String = "",
    val barnDrawer: Barn? = null,
    val carrierDrawer: BaseDetailCarrier? = null,
    val customerDrawer: BaseDetailCustomer? = null,
    val goodsDrawer: BaseDetailGoods? = null
)

// Recomposition restart entry points: each one calls its row again with the
// "changed" flags forced, so the row is recomposed.
private fun restartSaleMoneyRow(
    title: String,
    subtitle: String,
    amount: Int,
    isLoss: Boolean,
    canManageIncome: Boolean,
    onEditIncome: () -> Unit,
    onToggleLoss: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    // Only the lowest bit is set on changed before it goes through updateChangedFlags; for example
    // changed = 6 (0b0110) becomes 7 (0b0111). The composer is passed ahead of the flags, matching
    // the row's parameter order.
    SaleMoneyRow(
        title,
        subtitle,
        amount,
        isLoss,
        canManageIncome,
        onEditIncome,
        onToggleLoss,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * trailing and content are taken as raw function types and passed through untouched, and height
 * arrives as a Float.
 */
private fun restartSalePanelRow(
    label: String,
    onClick: () -> Unit,
    loss: Boolean,
    height: Float,
    trailing: Function2<Any?, Any?, Unit>,
    content: Function3<*, Any?, Any?, Unit>,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    // default is forwarded unchanged after the adjusted flags, so rows that were given default
    // arguments keep that mask on restart.
    SalePanelRow_jIwJxvA(
        label,
        onClick,
        loss,
        height,
        trailing,
        content,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

/**
 * Same pattern for the person and date row: detail, both click callbacks and the preformatted
 * dateText are passed through as received.
 */
private fun restartSalePersonDateRow(
    detail: CostRefundDailyBillDetail,
    onPersonClick: () -> Unit,
    onDateClick: () -> Unit,
    dateText: String,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    // Only changed is modified here; default goes through as given.
    SalePersonDateRow(
        detail,
        onPersonClick,
        onDateClick,
        dateText,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

/**
 * The simplest variant, carrying only a label.
 */
private fun restartSaleReadonlyBox(
    label: String,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleReadonlyBox(
        label,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * Forwards the remarks text, the editing flag and both callbacks in their declared order.
 */
private fun restartSaleRemarksEditor(
    value: String,
    editing: Boolean,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleRemarksEditor(
        value,
        editing,
        onValueChange,
        onSave,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * Forwards label, value and click callback.
 */
private fun restartSaleSubjectRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleSubjectRow(
        label,
        value,
        onClick,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * selectedType, checked and hint are forwarded as received, with the default mask after the flags.
 */
private fun restartSaleToggleRow(
    selectedType: Int,
    label: String,
    checked: Boolean,
    hint: String,
    onSwitch: () -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleToggleRow(
        selectedType,
        label,
        checked,
        hint,
        onSwitch,
        composer,
        updateChangedFlags(changed or 0b0001),
        default,
    )
}

/**
 * amount and loss are forwarded alongside the label and value text.
 */
private fun restartSaleTopRow(
    label: String,
    value: String,
    amount: Int,
    loss: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleTopRow(
        label,
        value,
        amount,
        loss,
        onClick,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * Passes the income permission and both callbacks through.
 */
private fun restartSaleVoucherMoneyRow(
    value: String,
    loss: Boolean,
    canManageIncome: Boolean,
    onClick: () -> Unit,
    onSwitch: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleVoucherMoneyRow(
        value,
        loss,
        canManageIncome,
        onClick,
        onSwitch,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * onRemarksChange is typed as Function1<Any?, Unit> and forwarded without conversion.
 */
private fun restartSaleVoucherSection(
    detail: CostRefundDailyBillDetail,
    enabled: Boolean,
    remarks: String,
    onVoucherClick: () -> Unit,
    onRemarksChange: Function1<Any?, Unit>,
    canManageIncome: Boolean,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int,
) {
    SaleVoucherSection(
        detail,
        enabled,
        remarks,
        onVoucherClick,
        onRemarksChange,
        canManageIncome,
        onEdit,
        onSave,
        composer,
        updateChangedFlags(changed or 0b0001),
    )
}

/**
 * Always throws the given throwable and never returns. The RuntimeException return type lets a
 * call sit where an expression is required, such as after throw.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}

// Image grid section: a padded column that holds a constraint-aware box
// whose content is drawn by the grid content helper.
@Composable
private fun SaleImageGrid(
    images: List<String>,
    canEdit: Boolean,
    onChoose: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit
) {
    // White background with 15dp side padding; the grid fills the full width inside that padding.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 10.dp)
    ) {
        // BoxWithConstraints measures the width the grid actually receives. Passing
        // this@BoxWithConstraints lets the content helper read those constraints outside this
        // lambda.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            SaleImageGridContent(
                canEdit = canEdit,
                images = images,
                onChoose = onChoose,
                onPreview = onPreview,
                onDelete = onDelete,
                boxScope = this@BoxWithConstraints
            )
        }
    }
}

/**
 * currentBill(state) is read twice, once for the outer copy and once for the nested approval. Both
 * reads see the same value because nothing writes in between.
 */
private fun updateApprovalNote(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    emit(setVirtual, emitVirtual, state, currentBill(state).copy(
        approval = currentBill(state).approval.copy(approvalNote = it)
    ))
}

/**
 * Unlike the note and remark helpers, this one passes false as an extra argument to emit.
 */
private fun updateApprovalReason(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    emit(setVirtual, emitVirtual, state, currentBill(state).copy(
        approval = currentBill(state).approval.copy(approvalReason = it)
    ), false)
}

/**
 * Replaces only saleRemark on the top-level bill and leaves approval untouched.
 */
private fun updateSaleRemark(
    state: MutableState<CostRefundDailyBillDetail>,
    setVirtual: (CostRefundDailyBillDetail) -> Unit,
    emitVirtual: () -> Unit,
    it: String
) {
    emit(setVirtual, emitVirtual, state, currentBill(state).copy(
        saleRemark = it
    ))
}

/**
 * Builds a list of exactly length() elements by index. JSONObject.NULL becomes a Kotlin null,
 * nested objects go through the map conversion, nested arrays recurse, and other values are kept
 * as they are. For example, [1, null, {"a":2}] yields [1, null, map], with the map produced by the
 * map conversion.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMapValue()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }
}
