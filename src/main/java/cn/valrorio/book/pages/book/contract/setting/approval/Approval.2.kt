package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService

/**
 * The order here is the save format. Restore reads the same eight positions, so a field added,
 * removed or moved must change both functions together. Every value is a String or a Boolean, so
 * the list stays saveable.
 */
private fun approvalBookContextSave(value: ApprovalBookContext): List<Any> = listOf(
    value.code,
    value.manager,
    value.adminId,
    value.adminName,
    value.adminLogo,
    value.approverId,
    value.approverName,
    value.approverLogo,
)

/**
 * A null book is saved as an empty list, so this reads positions 0 to 7 only from a list written
 * by approvalBookContextSave.
 */
private fun approvalBookContextRestore(values: List<Any?>): ApprovalBookContext = ApprovalBookContext(
    code = values[0] as String,
    manager = values[1] as Boolean,
    adminId = values[2] as String,
    adminName = values[3] as String,
    adminLogo = values[4] as String,
    approverId = values[5] as String,
    approverName = values[6] as String,
    approverLogo = values[7] as String,
)

private val ApprovalBookContextSaver: Saver<ApprovalBookContext?, Any> = listSaver(
    save = { if (it == null) emptyList() else approvalBookContextSave(it) },
    restore = { approvalBookContextRestore(it) },
)

/**
 * Must stay index-aligned with approvalPersonRestore. Positions 3, 4, 6 and 7 are Booleans and the
 * rest are Strings.
 */
private fun approvalPersonSave(value: ApprovalPerson): List<Any> = listOf(
    value.id,
    value.name,
    value.logo,
    value.approvalEnabled,
    value.approvalPrivilegeEnabled,
    value.useStatus,
    value.canChangeApprovalSwitch,
    value.canChangeApprover,
)

private fun approvalPersonRestore(values: List<Any?>): ApprovalPerson = ApprovalPerson(
    id = values[0] as String,
    name = values[1] as String,
    logo = values[2] as String,
    approvalEnabled = values[3] as Boolean,
    approvalPrivilegeEnabled = values[4] as Boolean,
    useStatus = values[5] as String,
    canChangeApprovalSwitch = values[6] as Boolean,
    canChangeApprover = values[7] as Boolean,
)

private val ApprovalPersonSaver: Saver<ApprovalPerson?, Any> = listSaver(
    save = { if (it == null) emptyList() else approvalPersonSave(it) },
    restore = { approvalPersonRestore(it) },
)

@Composable
fun CashbookContractSettingApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // The handlers hold these wrappers, not the callbacks, so a click always reaches the latest
    // onBack and onNavigate passed in.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // This is plain remember, not saved, so its entries are lost on recreation.
    val callbackRegistry = remember { mutableMapOf<String, Any>() }
    // Saved across recreation, so picker results are still read under the same id after the page
    // is rebuilt.
    val callbackScopeId = rememberSaveable { pageCallbackScopeId() }
    // Saved, so a restored page does not read params again over the edits the user made.
    val routeParamsInitialized = rememberSaveable { mutableStateOf(false) }
    val type = rememberSaveable { mutableStateOf("") }
    val version = rememberSaveable { mutableStateOf("") }
    val book = rememberSaveable(stateSaver = ApprovalBookContextSaver) { mutableStateOf<ApprovalBookContext?>(null) }
    val approvalEnabled = rememberSaveable { mutableStateOf(false) }
    val person1 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf<ApprovalPerson?>(null) }
    val person2 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf<ApprovalPerson?>(null) }
    val person3 = rememberSaveable(stateSaver = ApprovalPersonSaver) { mutableStateOf<ApprovalPerson?>(null) }
    // Unlike the states above, this one is not saved across recreation.
    val adminApprover = remember { mutableStateOf<ApprovalPerson?>(null) }
    // Route params are read only once; persons returned by the picker are applied every time.
    LaunchedEffect(params) {
        if (!routeParamsInitialized.value) {
            readRouteParams(params, type, version, book, adminApprover, approvalEnabled, person1, person2, person3)
            routeParamsInitialized.value = true
        }
        // This runs after the route params are read, so persons from the picker override the
        // values set from params.
        consumePickedPersons(callbackScopeId, approvalEnabled, person1, person2, person3)
    }
    // Clears the registry when the page leaves composition, so no entry outlives it.
    DisposableEffect(Unit) { onDispose { callbackRegistry.clear() } }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 导航栏组件
        NavBar(
            title = navTitle(type, version),
            onBack = currentOnBack.value
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().background(colorResource(id = R.color.color_F0F0F0)).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ApprovalSwitchRow(
                checked = approvalEnabled.value,
                onCheckedChange = { onApprovalSwitchChanged(scope, approvalEnabled, adminApprover, book, person1, person2, person3, type, version, currentOnBack) }
            )
            // The approver rows and the save button exist only while approval is on.
            if (approvalEnabled.value) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(modifier = Modifier.fillMaxWidth().height(60.dp).padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The base size goes through the display service before it becomes sp, so
                        // the size on screen follows its scaling.
                        Text(text = "设置此账本下${type.value}审批人", color = colorResource(id = R.color.color_333333), fontSize = getDisplayService().getFontSize(14.0f * 1f).sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
                    // The first argument picks the slot, 1 to 3, that the chosen person fills.
                    ApprovalApproverRow(
                        label = "审批人1",
                        visible = true,
                        person = person1.value,
                        onClick = { onApproverPicked(1, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    ApprovalApproverRow(
                        label = "审批人2",
                        enabled = true,
                        visible = true,
                        person = person2.value,
                        onClick = { onApproverPicked(2, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    // This is the only row marked not required.
                    ApprovalApproverRow(
                        label = "审批人3",
                        enabled = true,
                        required = false,
                        person = person3.value,
                        onClick = { onApproverPicked(3, callbackRegistry, person1, person2, person3, callbackScopeId, approvalEnabled, currentOnNavigate, book) }
                    )
                    Text(text = "*提示：以上审批人都可以审批。", modifier = Modifier.fillMaxWidth().padding(start = 25.dp, top = 10.dp, end = 15.dp, bottom = 10.dp), color = colorResource(id = R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(10.0f * 1f).sp, textAlign = TextAlign.Start)
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
                }
                ApprovalSaveButton(
                    modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 100.dp, end = 0.dp, bottom = 20.dp),
                    onClick = { onSaveClicked(scope, approvalEnabled, person1, person2, person3, book, type, version, currentOnBack) }
                )
            }
        }
    }
}
