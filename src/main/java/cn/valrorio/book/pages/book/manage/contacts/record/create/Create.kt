/*
 * Builds the create/edit form for a member's personnel record and saves it.
 * toRecordCreateInitialState reads route params, or the copy kept in StorageUtil when params are
 * empty. From them it builds a RecordCreateInitialState with the book and target ids, a filled
 * RecordCreateFormState, the scroll offset and a validity flag. The page hands each sub-state of
 * that form to its own field component. save() converts the whole form with toSaveParams and posts
 * it through postRecordCreate. A successful save fires contacts.init with refresh and leaves; any
 * other outcome keeps the page open with the form as it was.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Address.RecordCreateAddress
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Avatar.RecordCreateAvatar
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Birthday.RecordCreateBirthday
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Boss.RecordCreateBoss
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.CarAC.RecordCreateCarAC
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.ContractDate.RecordCreateContractDate
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.ContractFile.RecordCreateContractFile
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Department.RecordCreateDepartment
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.DrivingLicenceImgs.RecordCreateDrivingLicenceImgs
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Education.RecordCreateEducation
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Idcard.RecordCreateIdcard
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.IdcardImgs.RecordCreateIdcardImgs
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Imgs.RecordCreateImgs
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Name.RecordCreateName
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.OffDate.RecordCreateOffDate
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.OffFile.RecordCreateOffFile
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.OnDate.RecordCreateOnDate
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Phone.RecordCreatePhone
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Remark.RecordCreateRemark
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.Resume.RecordCreateResume
import cn.valrorio.book.pages.book.manage.contacts.record.create.components.WorkStatus.RecordCreateWorkStatus
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.RecordCreateSaveParams
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * 新建/编辑人事档案 of a member (params "bookId", "targetId", "info", and "doc" when a record is edited; without
 * params, the ones the member page cached). Every part of the form writes into the form state; saving posts it all
 * (/memberDoc/upt) and goes back.
 */
@Composable
fun BookManageContactsRecordCreateCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageContactsRecordCreateCreatePage") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Remembered per params map, so the form object and every edit written into it last as long as
    // the same params. A new params map rebuilds the form from scratch.
    val initial = remember(params) { params.toRecordCreateInitialState() }
    // save() reads this same instance, so whatever the field components write into its sub-states
    // is what gets posted.
    val form = initial.form
    val saving = remember { mutableStateOf(false) }

    LaunchedEffect(initial) {
        // Invalid means bookId or targetId came out as 0 or less; the page shows an error and
        // leaves.
        if (!initial.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }
    DisposableEffect(Unit) { FocusClearingDisposable(focusManager) }

    fun save() {
        // Repeated taps on 保存 are ignored until the request finishes; the flag is cleared after
        // success and failure alike.
        if (saving.value) return
        // Focus is dropped from any field before the loading dialog opens and the form is read.
        focusManager.clearFocus()
        saving.value = true
        Uni.showLoading("正在保存...")
        scope.launch {
            // toSaveParams runs inside runCatching too, so an exception while building the params
            // also lands in onFailure.
            runCatching { postRecordCreate(form.toSaveParams(initial)) }
                .onSuccess { response ->
                    Uni.hideLoading()
                    // Any code other than 200 shows the server's message, or 保存失败 when apiMessage
                    // finds none, and keeps the form for another try.
                    if (response.responseCode() == 200) {
                        // Tells listeners of contacts.init to refresh before the page returns.
                        EventUtil.fire("contacts.init", mapOf("refresh" to true))
                        Uni.showSuccessToast("保存成功")
                        onBack()
                    } else {
                        Uni.showFailToast(response.apiMessage("保存失败"))
                    }
                }
                .onFailure {
                    logger.error("[BookManageContactsRecordCreateCreatePage] save error", it.message ?: "")
                    Uni.hideLoading()
                    Uni.showFailToast("网络异常，请稍后再试")
                }
            saving.value = false
        }
    }

    val bookId = initial.bookId
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // A record id above 0 means an existing record was passed in doc, so the title switches to
        // editing.
        NavBar(title = if (form.id > 0L) "编辑人事档案" else "新建人事档案", onBackClick = onBack)
        // The field column takes the remaining height and scrolls. Its starting offset is scrollY
        // from the params.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState(initial.scrollY))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp)
        ) {
            // Each field gets the bookId plus only its own sub-state. Sex and salary have no field
            // on this page, so they are posted with the values loaded from doc.
            RecordCreateAvatar(bookId, form.avatar, onNavigate = onNavigate)
            RecordCreateName(bookId, form.name)
            RecordCreateIdcard(bookId, form.idcard)
            RecordCreateIdcardImgs(bookId, form.idcardImgs, onNavigate = onNavigate)
            RecordCreateDrivingLicenceImgs(bookId, form.drivingLicenceImgs, onNavigate = onNavigate)
            RecordCreateBirthday(bookId, form.birthday)
            // Phone also receives phoneInfo, which toRecordCreateInitialState presets to the
            // member's phone.
            RecordCreatePhone(bookId, form.phone, form.phoneInfo)
            RecordCreateAddress(bookId, form.address, onNavigate = onNavigate)
            RecordCreateDepartment(bookId, form.department, onNavigate = onNavigate)
            RecordCreateCarAC(bookId, form.carAc, onNavigate = onNavigate)
            RecordCreateBoss(bookId, form.boss, onNavigate = onNavigate)
            RecordCreateContractDate(bookId, form.contractDate)
            RecordCreateContractFile(bookId, form.contractFile, onNavigate = onNavigate)
            RecordCreateWorkStatus(bookId, form.workStatus)
            RecordCreateEducation(bookId, form.education)
            RecordCreateResume(bookId, form.resume, onNavigate = onNavigate)
            RecordCreateOnDate(bookId, form.onDate)
            RecordCreateOffDate(bookId, form.offDate)
            RecordCreateOffFile(bookId, form.offFile, onNavigate = onNavigate)
            RecordCreateImgs(bookId, form.imgs, onNavigate = onNavigate)
            RecordCreateRemark(bookId, form.remark)
        }
        // The save button sits outside the scrolling column, so it stays visible whatever the
        // scroll position.
        Box(
            modifier = Modifier
                .padding(horizontal = 25.dp, vertical = 10.dp)
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(30.dp))
                .clickable { save() },
            contentAlignment = Alignment.Center
        ) {
            Text("保存", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
        }
    }
}

private fun Map<String, Any?>.toRecordCreateInitialState(): RecordCreateInitialState {
    // Without params the page takes the ones the member page cached when it opened this page.
    val source = ifEmpty { StorageUtil.getInstance().getSync("contact-record.create.params", "").asMap().orEmpty() }
    // Info and doc may each arrive under a second key (infoText, docText); the plain key is tried
    // first.
    val info = (source["info"].asMap() ?: source["infoText"].asMap()).orEmpty()
    val doc = (source["doc"].asMap() ?: source["docText"].asMap()).orEmpty()
    val bookId = source["bookId"].asLong()
    // A targetId of 0 or less falls back to the userId in info; e.g. with targetId missing and
    // info.userId 9, the target is 9.
    val targetId = source["targetId"].asLong().takeIf { it > 0L } ?: info["userId"].asLong()
    val form = RecordCreateFormState().apply {
        id = doc["id"].asLong()
        // A missing sex defaults to 1.
        sex = doc["sex"].asInt(1)
        this.info.userId = targetId
        // targetPhone takes precedence over the phone in info. The result also seeds phoneInfo and
        // becomes the record phone when doc has none.
        this.info.phone = source["targetPhone"].asString(info["phone"].asString())
        phoneInfo.phone = this.info.phone
        avatar.avatar = doc["avatar"].asString()
        // A new record takes its real name from the member's name in info until doc provides one.
        name.realname = doc["realname"].asString(info["name"].asString())
        idcard.idcard = doc["idcard"].asString()
        idcardImgs.idcardImgs = doc["idcardImgs"].asStringList()
        drivingLicenceImgs.drivingLicenceImgs = doc["drivingLicenceImgs"].asStringList()
        birthday.birthday = doc["birthday"].asString()
        birthday.birthdayType = doc["birthdayType"].asInt()
        phone.phone = doc["phone"].asString(this.info.phone)
        address.province = doc["province"].asString()
        address.city = doc["city"].asString()
        address.address = doc["address"].asString()
        department.department = doc["department"].asString()
        // A missing certificate level defaults to -1, which the record page shows as 无.
        carAc.carAc = doc["carAc"].asInt(-1)
        carAc.acImgs = doc["acImgs"].asStringList()
        boss.boss = doc["boss"].asString()
        boss.bossId = doc["bossId"].asLong()
        salary.salary = doc["salary"].asString()
        salary.salaryRemark = doc["salaryRemark"].asString()
        contractDate.contractStart = doc["contractStart"].asString()
        contractDate.contractEnd = doc["contractEnd"].asString()
        contractFile.contractFile = doc["contractFile"].asMapList()
        workStatus.workSt = doc["workSt"].asInt()
        education.education = doc["education"].asString()
        resume.resumeFile = doc["resumeFile"].asMapList()
        onDate.onDate = doc["onDate"].asString()
        offDate.offDate = doc["offDate"].asString()
        offFile.offFile = doc["offFile"].asMapList()
        imgs.imgs = doc["imgs"].asMapList()
        remark.remark = doc["remark"].asString()
    }
    // valid needs both ids above 0: bookId 5 with targetId 9 is valid, while bookId 0 is not.
    return RecordCreateInitialState(bookId, targetId, form, source["scrollY"].asInt(), bookId > 0L && targetId > 0L)
}

/**
 * userId is the signed-in user from userService, and the member whose record this is goes in
 * targetId. Both ids come from initial, not from form.info.
 */
private fun RecordCreateFormState.toSaveParams(initial: RecordCreateInitialState) = RecordCreateSaveParams(
    id = id, userId = userService.runtimeUserId, bookId = initial.bookId, targetId = initial.targetId,
    avatar = avatar.avatar, realname = name.realname, sex = sex, idcard = idcard.idcard,
    idcardImgs = idcardImgs.idcardImgs, drivingLicenceImgs = drivingLicenceImgs.drivingLicenceImgs,
    birthday = birthday.birthday, birthdayType = birthday.birthdayType, phone = phone.phone,
    province = address.province, city = address.city, address = address.address, department = department.department,
    carAc = carAc.carAc, acImgs = carAc.acImgs, boss = boss.boss, bossId = boss.bossId,
    salary = salary.salary, salaryRemark = salary.salaryRemark,
    contractStart = contractDate.contractStart, contractEnd = contractDate.contractEnd, contractFile = contractFile.contractFile,
    workSt = workStatus.workSt, education = education.education, resumeFile = resume.resumeFile,
    onDate = onDate.onDate, offDate = offDate.offDate, offFile = offFile.offFile, imgs = imgs.imgs, remark = remark.remark
)
