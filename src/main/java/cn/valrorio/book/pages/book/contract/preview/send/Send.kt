/*
 * Collects signing details for 乙方, and for 丙方 on multiple-party contracts, then sends them with
 * the contract and replaces this page with the preview. The route params are unwrapped once into a
 * raw contract map, and that map is parsed into SendContractInfo, which seeds the yifang and
 * bingfang states. PersonForm and SendRow edit those states in place through copy. On entry the
 * book's approvers are loaded, and a non-empty list changes both the send body's approval flag and
 * the success toast. In sendContractFlow, a successful send replaces the raw and parsed contract
 * with the server's copy, fires it on the preview's callback id when one was passed, and opens the
 * preview route.
 */
package cn.valrorio.book.pages.book.contract.preview.send

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_SEND_CONTRACT = "contract/send/contract"
private const val API_APPROVAL_SETTING = "contract/get/contractApprovalSetting"
/**
 * Route that sendContractFlow opens with onReplace after a successful send.
 */
private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"

private val logger = Logger("ContractSend")

/**
 * 发送合同：填写乙方（多方合同还有丙方）的签署信息后发送；账本设了审批人时先送审批。发送后以服务端返回的合同重开预览。
 */
@Composable
fun BookContractPreviewSendSendPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any?>) -> Unit = onNavigate,
) {
    // Coroutines launched from this scope are tied to this composable's time in composition.
    val scope = rememberCoroutineScope()
    // Coroutines read the latest callbacks through these holders, even when they outlive a
    // recomposition that passed new lambdas.
    val latestOnBack = rememberUpdatedState(onBack)
    // Adapts onReplace to the nullable-params signature sendContractFlow takes; null params become
    // an empty map.
    val latestOnReplace = rememberUpdatedState<(String, Map<String, Any>?) -> Unit> { route, args -> onReplace(route, args.orEmpty()) }
    // Uses params["data"] if it is a map, else params["params"], else params itself. For example,
    // {"data": {"contract": …}} resolves to the inner map. Keyed on params, so new params give a
    // new route.
    val route = remember(params) { params["data"].asMap() ?: params["params"].asMap() ?: params }
    @Suppress("UNCHECKED_CAST")
    val contractRaw = remember { mutableStateOf((route["contract"].asMap() ?: route).filterValues { it != null } as Map<String, Any>?) }
    // Parsed once from the initial raw map; sendContractFlow reassigns it after a successful send.
    val contract = remember { mutableStateOf(contractRaw.value.orEmpty().toSendContractInfo()) }
    // Missing book or owner maps fall back to empty maps before the fields are read.
    val book = remember {
        val map = route["book"].asMap().orEmpty()
        val owner = map["owner"].asMap().orEmpty()
        mutableStateOf(SendBookInfo(map["bookId"].asLong(), map["bookRole"].asString(), map["manageContract"].asBoolean(), SendBookOwner(owner["userId"].asLong(), owner["phone"].asString())))
    }
    // The editable party copies start from the parsed contract; edits stay local until sent.
    val yifang = remember { mutableStateOf(contract.value.yifang) }
    val bingfang = remember { mutableStateOf(contract.value.bingfang) }
    // Organization mode starts on only when the party already has a non-blank org name.
    val isYifangOrg = remember { mutableStateOf(contract.value.yifang.org.isNotBlank()) }
    val isBingfangOrg = remember { mutableStateOf(contract.value.bingfang.org.isNotBlank()) }
    // A blank id means sendContractFlow fires no update event after sending.
    val contractUpdateCallbackId = remember { mutableStateOf(route["__contractPreviewUpdateCallbackId"].asString()) }
    val approvalSettings = remember { mutableStateOf(emptyList<SendApprovalPerson>()) }
    val sending = remember { mutableStateOf(false) }

    // Keyed on Unit, so approvers load once on entry. On failure the loader returns an empty list,
    // which hides the approval notice.
    LaunchedEffect(Unit) { approvalSettings.value = loadApprovalSettings(book.value, contract.value) }
    DisposableEffect(Unit) { SendPageDispose() }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "发送${contract.value.type}", onBackClick = onBack)
        // weight(1f) gives the form all height left over, so it scrolls while the send button
        // stays at the bottom.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            PersonForm("乙方", yifang, isYifangOrg)
            // The 丙方 form appears only for multiple-party contracts, matching the validation in
            // sendContractFlow.
            if (contract.value.multiple) PersonForm("丙方", bingfang, isBingfangOrg)
            // The approval notice appears only when at least one approver loaded.
            if (approvalSettings.value.isNotEmpty()) {
                Text(
                    text = "发送前需审批：" + approvalSettings.value.joinToString("、") { it.name },
                    modifier = Modifier.fillMaxWidth().padding(15.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(13f).sp
                )
            }
        }
        Text(
            text = "发送合同",
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_C40000))
                .clickable(enabled = !sending.value) {
                    // Set before launching, which disables the clickable and ignores repeated taps
                    // until the coroutine clears it.
                    sending.value = true
                    scope.launch {
                        confirmAndSend(contractRaw, book, contract, yifang, bingfang, isYifangOrg, isBingfangOrg, contractUpdateCallbackId, approvalSettings, latestOnBack, latestOnReplace)
                        sending.value = false
                    }
                }
                .padding(vertical = 14.dp),
            color = colorResource(R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun PersonForm(party: String, person: MutableState<SendContractPerson>, isOrg: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp)) {
        Text(text = "${party}信息", modifier = Modifier.weight(1f), color = colorResource(R.color.color_606060), fontSize = displayService.getFontSize(13f).sp)
        // Tapping the label flips organization mode, which changes which rows show and which
        // fields missing requires.
        Text(
            text = if (isOrg.value) "企业" else "个人",
            modifier = Modifier.clickable { isOrg.value = !isOrg.value },
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
    // Row text comes from this snapshot, but each onChange copies from person.value at edit time,
    // so it builds on the latest state.
    val value = person.value
    if (isOrg.value) SendRow("企业名称", value.org) { person.value = person.value.copy(org = it) }
    SendRow(if (isOrg.value) "经办人" else "姓名", value.name) { person.value = person.value.copy(name = it) }
    SendRow("身份证号", value.idcard) { person.value = person.value.copy(idcard = it) }
    SendRow("手机号", value.phone) { person.value = person.value.copy(phone = it) }
    SendRow("签署期限", value.limitDate) { person.value = person.value.copy(limitDate = it) }
}

@Composable
private fun SendRow(label: String, value: String, onChange: (String) -> Unit) {
    // Top padding comes before background, so a thin strip of the parent's grey shows between rows
    // as a divider.
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(top = 0.5.dp).background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.padding(start = 15.dp).width(90.dp), color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f).padding(horizontal = 15.dp),
            textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, textAlign = TextAlign.End),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000))
        )
    }
}

/**
 * Returns the message for the first check that fails, or "" when complete, checked in this order:
 * org, name, phone, idcard. An org party with blank org and name gets only the org message. An org
 * party may leave idcard blank.
 */
private fun SendContractPerson.missing(party: String, isOrg: Boolean): String = when {
    isOrg && org.isBlank() -> "请填写${party}企业名称"
    name.isBlank() -> "请填写${party}姓名"
    phone.isBlank() -> "请填写${party}手机号"
    !isOrg && idcard.isBlank() -> "请填写${party}身份证号"
    else -> ""
}

private fun SendContractPerson.toMap(): Map<String, Any> = mapOf("name" to name, "idcard" to idcard, "phone" to phone, "org" to org, "limitDate" to limitDate)

/**
 * Sends the contract with the parties filled in; the contract the server returns is handed to the
 * preview that opened this page (sticky on its callback id) and opened in place of this page.
 */
internal suspend fun sendContractFlow(
    contractRaw: MutableState<Map<String, Any>?>,
    book: MutableState<SendBookInfo>,
    contract: MutableState<SendContractInfo>,
    yifang: MutableState<SendContractPerson>,
    bingfang: MutableState<SendContractPerson>,
    isYifangOrg: MutableState<Boolean>,
    isBingfangOrg: MutableState<Boolean>,
    contractUpdateCallbackId: MutableState<String>,
    approvalSettings: MutableState<List<SendApprovalPerson>>,
    latestOnBack: State<() -> Unit>,
    latestOnReplace: State<(route: String, params: Map<String, Any>?) -> Unit>,
) {
    // 乙方 is checked first. 丙方 is checked only when 乙方 passes and the contract is multiple-party.
    val message = yifang.value.missing("乙方", isYifangOrg.value).ifEmpty {
        if (contract.value.multiple) bingfang.value.missing("丙方", isBingfangOrg.value) else ""
    }
    // Validation failures return before the loading indicator is shown.
    if (message.isNotEmpty()) {
        Uni.showToast(message)
        return
    }
    Uni.showLoading("发送中...")
    // Any throwable from the request becomes null, so hideLoading below runs on both success and
    // failure.
    val response = try {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_SEND_CONTRACT,
                contractRaw.value.orEmpty() + mapOf(
                    "userId" to userService.user.userId,
                    "bookId" to book.value.bookId,
                    "contractId" to contract.value.contractId,
                    "yifang" to yifang.value.toMap(),
                    "bingfang" to bingfang.value.toMap(),
                    "isYifangOrg" to isYifangOrg.value,
                    "isBingfangOrg" to isBingfangOrg.value,
                    "approval" to approvalSettings.value.isNotEmpty()
                )
            )
        }
    } catch (e: Throwable) {
        logger.error("[ContractSend] send error", e.message ?: "")
        null
    }
    Uni.hideLoading()
    // A null response or a code other than 200 shows the server's msg, or 发送失败 when msg is blank.
    if (response == null || response.responseCode() != 200) {
        Uni.showFailToast(response?.get("msg").asString().ifBlank { "发送失败" })
        return
    }
    @Suppress("UNCHECKED_CAST")
    val sent = (response["data"].asMap()?.filterValues { it != null } as Map<String, Any>?) ?: contractRaw.value.orEmpty()
    contractRaw.value = sent
    contract.value = sent.toSendContractInfo()
    Uni.showSuccessToast(if (approvalSettings.value.isNotEmpty()) "已提交审批" else "发送成功")
    // Hands the sent contract to the preview that passed this callback id.
    if (contractUpdateCallbackId.value.isNotBlank()) EventUtil.fireSticky(contractUpdateCallbackId.value, sent)
    // The book map rebuilt here has the same keys this page reads from route["book"], with owner
    // nested as userId and phone.
    val owner = mapOf("userId" to book.value.owner.userId, "phone" to book.value.owner.phone)
    latestOnReplace.value(
        ROUTE_PREVIEW,
        mapOf("contract" to sent, "book" to mapOf("bookId" to book.value.bookId, "bookRole" to book.value.bookRole, "manageContract" to book.value.manageContract, "owner" to owner))
    )
}

/** The book's approvers of this contract type (person1..person3 of the approval setting). */
private suspend fun loadApprovalSettings(book: SendBookInfo, contract: SendContractInfo): List<SendApprovalPerson> = try {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            API_APPROVAL_SETTING,
            mapOf("userId" to userService.user.userId, "bookId" to book.bookId, "type" to contract.type, "version" to contract.version)
        )
    }
    // A missing or non-map data field gives an empty map and so no approvers.
    val data = response["data"].asMap().orEmpty()
    // Reads up to three approvers and skips absent slots and userIds of 0 or less. For example,
    // person1 with userId 5, person2 absent and person3 with userId 0 yields one approver.
    listOf("person1", "person2", "person3").mapNotNull { key ->
        data[key].asMap()?.let { SendApprovalPerson(it["userId"].asLong(), it["name"].asString()) }?.takeIf { it.userId > 0 }
    }
} catch (e: Throwable) {
    // Errors are logged and treated as no approvers, so the send goes ahead without the approval
    // flag.
    logger.error("[ContractSend] approval setting error", e.message ?: "")
    emptyList()
}

private fun Map<String, Any?>.toSendContractInfo(): SendContractInfo {
    // A missing party map yields a person built from an empty map.
    fun person(value: Any?): SendContractPerson {
        val map = value.asMap().orEmpty()
        return SendContractPerson(map["name"].asString(), map["idcard"].asString(), map["phone"].asString(), map["org"].asString(), map["limitDate"].asString())
    }
    return SendContractInfo(
        id = this["id"].asLong(),
        contractId = this["contractId"].asLong(this["id"].asLong()),
        type = this["type"].asString().ifBlank { "销售合同" },
        version = this["version"].asString().ifBlank { "个人版" },
        billId = this["billId"].asLong(),
        step = this["step"].asInt(),
        initiatorUrl = this["initiatorUrl"].asString(),
        signerUrl = this["signerUrl"].asString(),
        multiple = this["multiple"].asBoolean(),
        yifang = person(this["yifang"]),
        bingfang = person(this["bingfang"])
    )
}
