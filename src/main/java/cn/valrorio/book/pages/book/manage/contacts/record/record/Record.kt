/*
 * Shows a member's personnel record read-only and links out to the edit, file list and image
 * preview pages. toRecordInitialState parses route params into the book id, the member as
 * RecordInfoData, the record as RecordDocData and a modifyDoc flag. The page copies these into
 * three states. On every ON_RESUME it reloads those states through refreshRecordDocOnChange, so
 * changes made on the create page show up on return. refreshDocFromCacheOrApi reads the same
 * record data, first from the StorageUtil copy and otherwise from the server.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.manage.contacts.info.memberDocResponse
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.mapValue
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * The create route receives bookId, targetId, targetPhone, info and doc, all built from this
 * page's current state.
 */
private const val RECORD_CREATE_ROUTE = "pages/book/manage/contacts/record/create/create"
private const val FILES_ROUTE = "pages/book/manage/contacts/record/files/files"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
/**
 * Prefix of the .doc, .userId and .bookId storage keys read by refreshDocFromCacheOrApi.
 */
private const val CONTACT_INFO_RECORD_KEY = "contact-info.record"

/**
 * 人事档案: a member's record (params "bookId", "targetId", "info", "doc"/"docText"), read from what the member page
 * cached, else from the server, and again each time the page comes back to the front (after an edit). A member who
 * may modify records (modifyDoc) edits it on the create page.
 */
@Composable
fun BookManageContactsRecordRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageContactsRecordRecordPage") }
    val scope = rememberCoroutineScope()
    val initial = remember(params) { params.toRecordInitialState() }
    // Mutable copies keyed on initial, so a refresh can replace them while the page stays
    // composed.
    val bookId = remember(initial) { mutableStateOf(initial.bookId) }
    val info = remember(initial) { mutableStateOf(initial.info) }
    val doc = remember(initial) { mutableStateOf(initial.doc) }
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(initial) {
        // Valid means both bookId and the member's userId are above 0.
        if (!initial.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }
    DisposableEffect(lifecycleOwner) {
        // A lifecycle replays events up to its current state to a newly added observer, so on an
        // already resumed owner this also fires once right away. Invalid params never trigger a
        // request.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && initial.valid) scope.launch { refreshRecordDocOnChange(logger, bookId, info, doc) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) { HideLoadingOnDispose() }

    fun openFiles(title: String, files: List<RecordFileItem>) {
        // An empty list does nothing, so tapping a row with nothing uploaded is a no-op.
        if (files.isEmpty()) return
        // Files are passed as route maps, with look set to true.
        onNavigate(FILES_ROUTE, mapOf("title" to title, "files" to files.map { it.toRouteMap() }, "look" to true))
    }

    fun previewImages(urls: List<String>) {
        // The preview always opens at the first image.
        if (urls.isNotEmpty()) onNavigate(IMAGE_PREVIEW_ROUTE, mapOf("data" to mapOf("urls" to urls, "index" to 0)))
    }

    // Read once per composition; the edit button sends this snapshot of the record.
    val d = doc.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "人事档案",
            rightText = if (initial.modifyDoc) "编辑" else "",
            onBackClick = onBack,
            onRightClick = {
                if (initial.modifyDoc) {
                    onNavigate(
                        RECORD_CREATE_ROUTE,
                        mapOf("bookId" to bookId.value, "targetId" to info.value.userId, "targetPhone" to info.value.phone, "info" to info.value.toRouteMap(), "doc" to d.toRouteMap())
                    )
                }
            }
        )
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).background(colorResource(R.color.color_FFFFFF))) {
            // The value reads 未上传 only when no avatar is set. With an avatar, the 60dp thumbnail
            // below shows it and tapping the row previews it.
            RecordRow("头像照片", if (d.avatar.isBlank()) "未上传" else "") { previewImages(listOf(d.avatar).filter { it.isNotBlank() }) }
            if (d.avatar.isNotBlank()) {
                ImageThumb(src = d.avatar, modifier = Modifier.padding(start = 15.dp, bottom = 10.dp).size(60.dp))
            }
            RecordRow("真实姓名", d.realname)
            RecordRow("身份证号", d.idcard)
            // uploadedText gives 已上传3个 for three images and "" for none, which RecordRow renders
            // as 未填写.
            RecordRow("身份证照片", d.idcardImgs.uploadedText()) { previewImages(d.idcardImgs) }
            RecordRow("驾驶证照片", d.drivingLicenceImgs.uploadedText()) { previewImages(d.drivingLicenceImgs) }
            // birthdayType 1 marks a lunar date (农历); any other value is shown as solar (阳历).
            RecordRow("真实生日", if (d.birthday.isBlank()) "" else "${d.birthday}（${if (d.birthdayType == 1) "农历" else "阳历"}）")
            RecordRow("联系电话", d.phone)
            // Blank parts are dropped before the space join, so a province and address without a
            // city give "province address".
            RecordRow("个人住址", listOf(d.province, d.city, d.address).filter { it.isNotBlank() }.joinToString(" "))
            RecordRow("部门岗位", d.department)
            // carAc is shifted by one: -1 gives 无, 0 gives 初级, 1 gives 中级 and 2 gives 高级. Values
            // outside -1..2 fall back to 无.
            RecordRow("二手车评估证", listOf("无", "初级", "中级", "高级").getOrElse(d.carAc + 1) { "无" }) { previewImages(d.acImgs) }
            RecordRow("直属上级", d.boss)
            // The range appears only when a start date is set; a blank end date then leaves "start
            // - ".
            RecordRow("劳动合同日期", if (d.contractStart.isBlank()) "" else "${d.contractStart} - ${d.contractEnd}")
            RecordRow("劳动合同文件", d.contractFile.uploadedText()) { openFiles("劳动合同文件", d.contractFile) }
            // workSt 0, 1 and 2 map to the three statuses; other values give "" and so show as
            // 未填写.
            RecordRow("工作状态", listOf("在职", "离职", "休假中").getOrElse(d.workSt) { "" })
            RecordRow("学历", d.education)
            RecordRow("应聘简历", d.resumeFile.uploadedText()) { openFiles("应聘简历", d.resumeFile) }
            RecordRow("入职日期", d.onDate)
            RecordRow("离职日期", d.offDate)
            RecordRow("离职手续", d.offFile.uploadedText()) { openFiles("离职手续", d.offFile) }
            RecordRow("其他照片/文件", d.imgs.uploadedText()) { openFiles("其他照片/文件", d.imgs) }
            RecordRow("其他备注", d.remark)
        }
    }
}

@Composable
private fun RecordRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    // clickable is disabled when onClick is null, so display-only rows give no press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
        // Blank values show 未填写 in grey; text is right-aligned in the space left after the title.
        Text(
            text = value.ifBlank { "未填写" },
            modifier = Modifier.weight(1f).padding(start = 15.dp),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Counts entries of any list and serves both image URL lists and file lists.
 */
private fun List<Any>.uploadedText(): String = if (isEmpty()) "" else "已上传${size}个"

private fun Map<String, Any?>.toRecordInitialState(): RecordInitialState {
    val infoMap = (this["info"].asMap() ?: this["infoText"].asMap()).orEmpty()
    // docText is tried before doc here, while info is tried before infoText.
    val docMap = (this["docText"].asMap() ?: this["doc"].asMap()).orEmpty()
    val bookId = this["bookId"].asLong()
    val userId = this["targetId"].asLong().takeIf { it > 0L } ?: infoMap["userId"].asLong()
    // The phone comes from targetPhone, or else from the phone in info.
    val info = RecordInfoData(userId, infoMap["role"].asString(), this["targetPhone"].asString(infoMap["phone"].asString()))
    // modifyDoc decides whether the edit button is offered; it is not derived from the member's
    // role.
    return RecordInitialState(bookId, this["modifyDoc"].asBoolean(), info, docMap.toRecordDocData(), bookId > 0L && userId > 0L)
}

/**
 * A missing sex defaults to 1 and a missing carAc to -1, the same defaults the create form uses.
 */
private fun Map<String, Any?>.toRecordDocData(): RecordDocData = RecordDocData(
    id = this["id"].asLong(),
    avatar = this["avatar"].asString(),
    realname = this["realname"].asString(),
    sex = this["sex"].asInt(1),
    idcard = this["idcard"].asString(),
    idcardImgs = this["idcardImgs"].asStringList(),
    drivingLicenceImgs = this["drivingLicenceImgs"].asStringList(),
    birthday = this["birthday"].asString(),
    birthdayType = this["birthdayType"].asInt(),
    phone = this["phone"].asString(),
    province = this["province"].asString(),
    city = this["city"].asString(),
    address = this["address"].asString(),
    department = this["department"].asString(),
    carAc = this["carAc"].asInt(-1),
    acImgs = this["acImgs"].asStringList(),
    boss = this["boss"].asString(),
    bossId = this["bossId"].asString(),
    salary = this["salary"].asString(),
    salaryRemark = this["salaryRemark"].asString(),
    contractStart = this["contractStart"].asString(),
    contractEnd = this["contractEnd"].asString(),
    contractFile = this["contractFile"].toRecordFiles(),
    workSt = this["workSt"].asInt(),
    education = this["education"].asString(),
    resumeFile = this["resumeFile"].toRecordFiles(),
    onDate = this["onDate"].asString(),
    offDate = this["offDate"].asString(),
    offFile = this["offFile"].toRecordFiles(),
    imgs = this["imgs"].toRecordFiles(),
    remark = this["remark"].asString(),
    joinDate = this["joinDate"].asString(),
    leaveDate = this["leaveDate"].asString(),
)

/**
 * Each file map's id, name, url and size are read as strings.
 */
private fun Any?.toRecordFiles(): List<RecordFileItem> = asMapList().map {
    RecordFileItem(it["id"].asString(), it["name"].asString(), it["url"].asString(), it["size"].asString())
}

/**
 * The member page caches the record it has just read (contact-info.record.*): that copy is taken once for the same
 * member and book, every later refresh (after an edit) asks the server (/memberDoc/get).
 */
internal suspend fun refreshDocFromCacheOrApi(
    logger: Logger,
    bookId: MutableState<Long>,
    info: MutableState<RecordInfoData>,
    doc: MutableState<RecordDocData>,
) {
    val storage = StorageUtil.getInstance()
    val cached = storage.getSync("$CONTACT_INFO_RECORD_KEY.doc", "").asMap()
    // The cached copy is used only when both stored ids equal the current member and book.
    // Otherwise it stays in storage and the server is asked instead.
    if (cached != null && storage.getSync("$CONTACT_INFO_RECORD_KEY.userId", 0L).asLong() == info.value.userId &&
        storage.getSync("$CONTACT_INFO_RECORD_KEY.bookId", 0L).asLong() == bookId.value
    ) {
        // Cleared before use, so the copy serves only this one refresh.
        storage.put("$CONTACT_INFO_RECORD_KEY.doc", "")
        doc.value = cached.toRecordDocData()
        return
    }
    runCatching { memberDocResponse(info.value.userId, bookId.value) }
        .onSuccess { response ->
            val data = response.mapValue("data")
            // A non-200 code or missing data leaves doc as it was; thrown errors are only logged.
            if (response.responseCode() == 200 && data != null) doc.value = data.toRecordDocData()
        }
        .onFailure { logger.error("[BookManageContactsRecordRecordPage] doc error", it.message ?: "") }
}
