package cn.valrorio.book.services

import android.content.Context
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.jvm.internal.Ref

/**
 * 车辆账单（开单 / 修改车辆）服务。
 *
 * 持有当前页面的账单 [bill]、路由参数、联系人目标和修改标记；按账单权限（账本角色、成员权限与
 * 账单的 billAuthority）回答页面的可见 / 可改判断；通过 HttpManager 读写账单及其附属数据
 * （检测报告、合车、菜单顺序、上次车号 / 开票 / 售卖周期、自动记账项目）。
 *
 * 共享实例用 [getInstance] / [instance]；重复车号预览等需要独立账单的页面用 [createPageInstance]。
 */
class BillService private constructor() {
    /** 当前账单 */
    var bill: BillDetail = BillDetail()

    /** 打开页面时的路由参数 */
    var routeParams: Map<String, Any?> = emptyMap()

    /** 代为查看 / 修改的成员 */
    var target: BillTarget? = null

    /** 修改了发动机等参数后，保存时必须重新匹配车型 */
    var mustCarId: Boolean = false

    /** 账单页菜单顺序 */
    var billMenuList: List<String> = emptyList()

    /** 上次录入的车辆编号 */
    var lastCarNum: String = ""
        private set

    /** 当前账本角色不是管理员或合伙人 */
    val isStaff: Boolean
        get() = currentBookRole() != "管理员" && currentBookRole() != "合伙人"

    /** 账单有未保存的修改 */
    val isModifyBill: Boolean
        get() = modifyFlow.value

    private val logger = Logger("BillService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val modifyFlow = MutableStateFlow(false)
    // Last record of the bill from the server (or from the route); the bill's authority flags are read from it.
    private var detailMap: Map<String, Any?> = emptyMap()
    private var baseline: Map<String, Any?> = emptyMap()
    private var backup: Map<String, Any?> = emptyMap()
    private val tempValues = mutableMapOf<String, Any?>()
    private var topMenus = true
    private var member: BookServiceBookContact? = null
    private var autoClipboardVin = ""
    private var lastKaipiao: Map<String, Any?> = emptyMap()
    private var lastSalePeriod: Map<String, Any?> = emptyMap()
    private var introduceTemplates: List<String> = emptyList()
    private var autoBookItems: List<BookCustomItem> = emptyList()

    @JvmName("getBillCall") fun getBill(): BillDetail = bill

    @JvmName("getRouteParamsCall") fun getRouteParams(): Map<String, Any?> = routeParams

    @JvmName("getTargetCall") fun getTarget(): BillTarget? = target

    @JvmName("isStaffCall") fun isStaff(): Boolean = isStaff

    @JvmName("isModifyBillCall") fun isModifyBill(): Boolean = isModifyBill

    fun isModifyBillFlow(): StateFlow<Boolean> = modifyFlow.asStateFlow()

    @JvmName("getLastCarNumCall") fun getLastCarNum(): String = lastCarNum

    /** 当前账单的普通 Map 形式；账单尚未保存时为 null */
    fun getBillData(): Map<String, Any?>? = if (bill.billId > 0L) bill.toPlainMap() else null

    fun getContext(): Context? = Uni.getCurrentActivity()

    // ==================== 路由与目标 ====================

    fun setPageRouteParams(params: Map<String, Any?>) {
        routeParams = params
        target = params["target"].asMap()?.let {
            BillTarget(it["userId"].asLong(), it["name"].asString(), it["bookRole"].asString())
        }?.takeIf { it.userId > 0L }
    }

    fun targetParams(): Map<String, Any>? =
        target?.let { mapOf("userId" to it.userId, "name" to it.name, "bookRole" to it.bookRole) }

    fun routeParamsWithTarget(): Map<String, Any?> =
        targetParams()?.let { routeParams + ("target" to it) } ?: routeParams

    fun currentUserId(): Long = userService.user.userId

    fun currentBookId(): Long =
        routeParams["bookId"].asLong().takeIf { it > 0L } ?: bill.bookId.takeIf { it > 0L } ?: bookService.getBookId()

    fun currentBook(): Book? = bookService.getBook(currentBookId())

    fun currentBookRole(): String = currentBook()?.bookRole.orEmpty()

    /** 从客户卖车进入的开单 */
    fun isSellCarMode(): Boolean = routeParams["isSellCar"].asBoolean()

    // ==================== 修改标记 ====================

    fun markModified() {
        modifyFlow.value = true
    }

    fun touch() = markModified()

    fun clearModified() {
        modifyFlow.value = false
    }

    /** 以当前账单为基线，之后的修改与它比较 */
    fun captureCurrentBillBaseline() {
        baseline = bill.toPlainMap()
        clearModified()
    }

    fun backupBill() {
        backup = bill.toPlainMap()
    }

    fun hasUnsavedChanges(panelModified: Boolean): Boolean =
        (panelModified || isModifyBill) && bill.toPlainMap() != baseline

    fun isSaveButtonEnabled(modified: Boolean): Boolean =
        modified && overviewAuth() && (bill.billId <= 0L || canModifyInfo() || canModifyPerson())

    fun setTempValue(key: String, value: Any?) {
        tempValues[key] = value
    }

    /** 按字段名写回账单（同步修改，不请求服务器） */
    fun updateBillSync(values: Map<String, Any?>) {
        values.applyTo(bill)
        markModified()
    }

    /** 去掉重复的成本 / 销售项（同 id 保留后者），列表为空时保持空列表 */
    fun normalizeCostSaleLocalState() {
        bill.costList = bill.costList.asReversed().distinctBy { if (it.costId > 0L) it.costId else it }.asReversed()
        bill.saleList = bill.saleList.asReversed().distinctBy { if (it.saleId > 0L) it.saleId else it }.asReversed()
    }

    fun enableWholesaleRequiredHints() {
        tempValues["wholesaleRequiredHints"] = true
    }

    fun applyPriceDataFromPage(payload: Map<String, Any?>) {
        (payload["bill"].asMap() ?: payload).applyTo(bill)
        markModified()
    }

    fun applySaleInfoFromPagePayload(payload: Map<String, Any?>, markAsModified: Boolean) {
        payload.applyTo(bill)
        if (markAsModified) markModified()
    }

    fun applyLocalProfitUpdated(payload: Map<String, Any?>) {
        (payload["bill"].asMap() ?: payload).applyTo(bill)
    }

    fun applyHecheList(hecheList: List<Any?>, markAsModified: Boolean) {
        mapOf("hecheList" to hecheList).applyTo(bill)
        if (markAsModified) markModified()
    }

    /** 离开页面：清掉本页自动读取的剪贴板车架号，下次进入不再重复使用 */
    fun clearAutoClipboardVinOnPageExit() {
        if (autoClipboardVin.isNotBlank() && Uni.getClipboardData().trim() == autoClipboardVin) {
            Uni.clearClipboardData()
        }
        autoClipboardVin = ""
    }

    /** 离开页面后重置为新账单 */
    fun reset() {
        bill = BillDetail()
        routeParams = emptyMap()
        target = null
        mustCarId = false
        detailMap = emptyMap()
        baseline = emptyMap()
        backup = emptyMap()
        tempValues.clear()
        member = null
        clearModified()
    }

    /** 页面不再持有该账单时，从注册表中移除 */
    fun releaseRouteBill(billId: Long) {
        if (serviceRegistry.getBillService(billId) === this) serviceRegistry.removeBillService(billId)
    }

    // ==================== 权限 ====================

    private fun isCreating(): Boolean = bill.billId <= 0L

    private fun authority(key: String): Boolean = detailMap["billAuthority"].asMap()?.get(key).asBoolean()

    private fun isOwner(): Boolean {
        val userId = currentUserId()
        val plain = detailMap
        return userId > 0L && (plain["getcarPersonId"].asLong() == userId || plain["salePersonId"].asLong() == userId)
    }

    private fun memberFlag(flag: (BookServiceBookContact) -> Boolean): Boolean = member?.let(flag) == true

    /** 路由允许查看且账单未被限制查看 */
    fun overviewAuth(): Boolean = overviewAuth2() && !bill.noAuthority

    /** 只看路由给出的查看权限（排序、价格等子页面） */
    fun overviewAuth2(): Boolean = routeParams["overviewAuth"].asBoolean(true)

    fun canModifyInfo(): Boolean = isCreating() || !isStaff || memberFlag { it.isCarModify }

    fun canModifyBasicInfo(): Boolean = canModifyInfo() || authority("modifyBasicInfo")

    fun canModifyPrice(): Boolean = isCreating() || !isStaff || memberFlag { it.isPriceModify } ||
        (isOwner() && memberFlag { it.isPriceOwnerModify }) || authority("modifyPrice")

    fun canModifyPerson(): Boolean = isCreating() || !isStaff || memberFlag { it.isPersonModify } || authority("modifyPerson")

    fun canModifyMaintenance(): Boolean = canModifyInfo() || authority("modifyMaintenance")

    fun canViewMaintenance(): Boolean = !isStaff || authority("getMaintenance") || canModifyMaintenance()

    fun canModifyDetection(): Boolean = canModifyInfo() || authority("modifyDetection")

    fun canViewDetection(): Boolean = !isStaff || authority("getDetection") || canModifyDetection()

    fun showDetection(): Boolean = bill.showCustomerDetection || canViewDetection()

    fun canModifyHeche(): Boolean = canModifyInfo() || authority("modifyHeche")

    fun canViewHeche(): Boolean = !isStaff || authority("getHeche") || canModifyHeche()

    fun canModifyGetcarInfo(): Boolean = isCreating() || !isStaff || memberFlag { it.isGetcarModify } || authority("modifyGetcarInfo")

    fun canViewGetcarInfo(): Boolean = !isStaff || authority("getGetcarInfo") || canModifyGetcarInfo()

    fun canModifySaleInfo(): Boolean = isCreating() || !isStaff || authority("modifySaleInfo")

    fun canViewSaleInfo(): Boolean = !isStaff || authority("getSaleInfo") || canModifySaleInfo()

    private fun canModifyImages(flag: String): Boolean = isCreating() || !isStaff || memberFlag { it.isImgModify } ||
        (isOwner() && memberFlag { it.isImgOwnerModify }) || authority(flag)

    fun canModifyCarImages(): Boolean = canModifyImages("modifyCarImg")

    fun canModifyCertificateImages(): Boolean = canModifyImages("modifyCertificates")

    fun canModifyConditionImages(): Boolean = canModifyImages("modifyCondition")

    fun canViewCertificateImages(): Boolean = !isStaff || authority("getCertificates") || canModifyCertificateImages()

    fun canViewConditionImages(): Boolean = !isStaff || authority("getCondition") || canModifyConditionImages()

    private fun canAddItem(): Boolean = !bill.closed &&
        (isCreating() || !isStaff || memberFlag { it.isAddItem } || (isOwner() && memberFlag { it.isAddOwnerItem }))

    fun canAddCost(): Boolean = canAddItem()

    fun canAddSale(): Boolean = canAddItem()

    fun canDeleteCar(): Boolean = !isStaff || memberFlag { it.isCarDel }

    fun canDeleteCost(): Boolean = !isStaff || memberFlag { it.isCarItemDel }

    fun canDeleteSale(): Boolean = !isStaff || memberFlag { it.isCarItemDel }

    fun canSwitchSaleStatus(): Boolean = !isStaff || memberFlag { it.isUptStatus }

    fun isModifyCost(): Boolean = canModifyInfo() || authority("modifyCost")

    fun isModifySale(): Boolean = canModifyInfo() || authority("modifySale")

    fun isStaffGetCost(): Boolean = isStaff && authority("getCost")

    fun isStaffGetSale(): Boolean = isStaff && authority("getSale")

    fun isOnlyStaffSale(): Boolean = authority("onlyAllowStaffSale")

    fun hasNoCostAuthority(): Boolean = isStaff && !isCreating() && !authority("getCost") && !isModifyCost()

    fun hasNoSaleAuthority(): Boolean = isStaff && !isCreating() && !authority("getSale") && !isModifySale()

    /** 成本明细：管理员、成员可改明细的、自己录入的（有改自己明细权限）或账单给了修改成本权限 */
    fun canModifyCostItem(item: CommonCostItem?): Boolean = !isStaff || memberFlag { it.isCarItemModify } ||
        (item != null && item.isSameGroupModify) ||
        (item != null && item.ownerId == currentUserId().toString() && memberFlag { it.isCarOwnerItemModify }) ||
        authority("modifyCost")

    fun canModifySaleItem(item: CommonSaleItem?): Boolean = !isStaff || memberFlag { it.isCarItemModify } ||
        (item != null && item.ownerId == currentUserId().toString() && memberFlag { it.isCarOwnerItemModify }) ||
        authority("modifySale")

    fun canModifySalePerson(item: CommonSaleItem?): Boolean = canModifySaleItem(item) || canModifyPerson()

    /** 查看成本明细前检查，无权限时提示并返回 false */
    fun ensureViewCostItemPermission(item: CommonCostItem): Boolean {
        val allowed = !hasNoCostAuthority() || item.isSameGroup || canModifyCostItem(item)
        if (!allowed) Uni.showToast("您暂无权限查看此明细")
        return allowed
    }

    /** 查看销售明细前检查，无权限时提示并返回 false */
    fun ensureViewSaleItemPermission(item: CommonSaleItem): Boolean {
        val allowed = !hasNoSaleAuthority() || canModifySaleItem(item)
        if (!allowed) Uni.showToast("您暂无权限查看此明细")
        return allowed
    }

    fun showInternalFloorPrice(): Boolean = !isStaff

    /** 统计卡片中成本、收入是否锁定（员工无查看权限） */
    fun statisticsLockState(): Pair<Boolean, Boolean> = hasNoCostAuthority() to hasNoSaleAuthority()

    fun staffPriceValue(): String = detailMap["staffPrice"].asString()

    suspend fun canCreateAssess(bookId: Long): Boolean = bookPermissionService.getCreateAssessAuth(bookId)

    suspend fun canReceiveInYard(bookId: Long): Boolean = bookPermissionService.getCarCreateAuth(bookId)

    fun showReadonlyTip() {
        Uni.showModal(content = "您暂无权限修改此车辆，如有疑问请联系账本管理员。", showCancel = false, confirmText = "知道了")
    }

    fun showAlertReadOnly() = showReadonlyTip()

    fun showPermissionDenied() = showReadonlyTip()

    fun showPermissionDeniedToast() {
        Uni.showToast("您暂无权限修改")
    }

    // ==================== 加载 ====================

    /** 用路由参数初始化：有账单 id 时从服务器加载，否则以路由给出的账单开始新建 */
    suspend fun init(pageParams: Map<String, Any?>): BillDetail? {
        setPageRouteParams(pageParams)
        return runCatching { loadBill(pageParams) }.onFailure { logger.error("[BillService] init error", it.message) }.getOrNull()
    }

    /** 按路由参数加载账单；route 里的 bill 先作为底稿，账单 id 有效时再读服务器详情 */
    suspend fun loadBill(params: Map<String, Any?>): BillDetail {
        val routeBill = params["bill"].asMap().orEmpty()
        val billId = params["billId"].asLong().takeIf { it > 0L } ?: routeBill["billId"].asLong()
        if (billId <= 0L) {
            detailMap = routeBill
            bill = routeBill.toModel(BillDetail::class.java) ?: BillDetail()
            return bill
        }
        return loadBill(billId)
    }

    suspend fun loadBill(billId: Long): BillDetail {
        val result = getBillDetail(billId, currentUserId(), currentBookId())
        return result.getOrThrow()
    }

    /** 读取账单详情并设为当前账单 */
    suspend fun getBillDetail(billId: Long, userId: Long, bookId: Long): Result<BillDetail> = runCatching {
        val raw = getRawBillDetail(billId, bookId, userId) ?: error("获取账单失败")
        detailMap = raw
        bill = raw.toModel(BillDetail::class.java) ?: BillDetail()
        bill
    }

    /** 服务器返回的账单详情原始数据；失败时为 null */
    suspend fun getRawBillDetail(billId: Long, bookId: Long, userId: Long = currentUserId()): Map<String, Any?>? {
        if (billId <= 0L || userId <= 0L) return null
        val response = httpManager.post<Map<String, Any?>>(
            "bill/get/detail",
            mapOf("userId" to userId, "billId" to billId, "bookId" to bookId)
        )
        return if (response.responseCode() == 200) response.mapValue("data") else null
    }

    /** 已保存账单的附属数据：成员权限、菜单顺序、置顶菜单、检测报告 */
    suspend fun loadBillExtras() {
        val bookId = currentBookId()
        loadMember(bookId)
        refreshBillMenus(bookId, 1)
        syncTopMenusByBookContacts(bill.billId, bookId)
    }

    /** 新账单的默认数据：上次车号 / 开票 / 售卖周期、默认位置、自动记账项目 */
    suspend fun loadCreateDefaults() {
        initializeCreateBillParameters(1)
    }

    /** 新建账单的初始参数，返回是否写入了账单以及是否用了剪贴板里的车架号 */
    suspend fun initializeCreateBillParameters(maxAttempts: Int): CreateBillInitializationResult = coroutineScope {
        if (bill.billId > 0L) return@coroutineScope CreateBillInitializationResult()
        val userId = currentUserId()
        val bookId = currentBookId()
        val carNum = async { lastCarNumDeferred(userId, bookId, maxAttempts) }
        val kaipiao = async { lastKaipiaoDeferred(userId, bookId, maxAttempts) }
        val salePeriod = async { lastSalePeriodDeferred(userId, bookId, maxAttempts) }
        val location = async { locationDeferred() }
        val items = async { autoBookDeferred(bookId, userId, maxAttempts) }
        loadMember(bookId)
        carNum.await().takeIf { it.success }?.let { lastCarNum = it.data.asMap()?.get("carNum").asString(it.data.asString()) }
        kaipiao.await().takeIf { it.success }?.let { lastKaipiao = it.data.asMap().orEmpty() }
        salePeriod.await().takeIf { it.success }?.let { lastSalePeriod = it.data.asMap().orEmpty() }
        val defaults = location.await()
        val values = mutableMapOf<String, Any?>()
        if (detailMap["carLocation"].asString().isBlank() && defaults.carLocation.isNotBlank()) values["carLocation"] = defaults.carLocation
        if (detailMap["licenseAttribution"].asString().isBlank() && defaults.licenseAttribution.isNotBlank()) {
            values["licenseAttribution"] = defaults.licenseAttribution
        }
        if (lastSalePeriod.isNotEmpty() && detailMap["salePeriod"].asString().isBlank()) values.putAll(lastSalePeriod)
        var clipboardVin = false
        val copied = Uni.getClipboardData().trim().uppercase()
        if (bill.toPlainMap()["carVIN"].asString().isBlank() && VIN_PATTERN.matches(copied)) {
            values["carVIN"] = copied
            autoClipboardVin = copied
            clipboardVin = true
        }
        items.await()
        values.applyTo(bill)
        detailMap = detailMap + values
        CreateBillInitializationResult(applied = values.isNotEmpty() || autoBookItems.isNotEmpty(), autoClipboardVinApplied = clipboardVin)
    }

    /** 并行刷新页面辅助数据（flags 位：1 成员权限，2 菜单顺序，4 置顶菜单） */
    suspend fun refreshPageAuxiliaryData(flags: Int): Boolean = coroutineScope {
        val bookId = currentBookId()
        val billId = bill.billId
        val jobs = buildList {
            if (flags and 1 != 0) add(async { loadMember(bookId) })
            if (flags and 2 != 0) add(async { menuJob(this, 3, bookId) })
            if (flags and 4 != 0 && billId > 0L) add(async { topMenusJob(this, 3, billId, bookId) })
        }
        jobs.map { it.await() }.all { it }
    }

    private suspend fun loadMember(bookId: Long): Boolean {
        if (bookId <= 0L) return false
        val userId = currentUserId()
        member = bookContactService.getContacts(bookId).firstOrNull { it.userId == userId }
        return member != null
    }

    /** 最多尝试 maxAttempts 次，两次之间稍作等待；block 返回 true 即停止 */
    internal suspend fun retryAuxiliary(maxAttempts: Int, block: suspend () -> Boolean): Boolean {
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            if (runCatching { block() }.getOrDefault(false)) return true
            if (attempt < maxAttempts - 1) delay(300L * (attempt + 1))
        }
        return false
    }

    internal suspend fun requestAuxiliaryData(url: String, params: Map<String, Any?>): AuxiliaryDataResult {
        val response = httpManager.post<Map<String, Any?>>(url, params)
        return if (response.responseCode() == 200) AuxiliaryDataResult(true, response["data"]) else AuxiliaryDataResult(false)
    }

    internal suspend fun requestAuxiliaryDataWithRetry(url: String, params: Map<String, Any?>, maxAttempts: Int): AuxiliaryDataResult {
        val result = Ref.ObjectRef<AuxiliaryDataResult>().apply { element = AuxiliaryDataResult(false) }
        retryAuxiliary(maxAttempts) { requestAuxiliaryDataWithRetry(result, url, params) }
        return result.element
    }

    /** 新建账单的默认车辆位置与上牌地：取账本设置 */
    internal suspend fun resolveCreateDefaultLocations(): CreateLocationDefaults {
        val result = requestAuxiliaryData(
            "accountBook/get/defaultLocation",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId())
        )
        val data = result.data.asMap().orEmpty()
        return CreateLocationDefaults(data["carLocation"].asString(), data["licenseAttribution"].asString())
    }

    /** 读取账本自动记账项目；编辑已有账单时不写入账单 */
    internal suspend fun loadAutoBookItemsForCreate(bookId: Long, userId: Long, maxAttempts: Int, isEdit: Boolean): Boolean {
        if (bookId <= 0L || userId <= 0L) return false
        val items = retryFetch(maxAttempts) { bookItemsService.getCarCostItems(bookId) } ?: return false
        autoBookItems = items
        if (!isEdit) tempValues["autoBookItems"] = items
        return true
    }

    suspend fun loadAutoBookItemsForCreate(): Boolean =
        loadAutoBookItemsForCreate(currentBookId(), currentUserId(), 3, bill.billId > 0L)

    suspend fun reloadAutoBookItems(): Boolean = loadAutoBookItemsForCreate()

    private suspend fun <T> retryFetch(maxAttempts: Int, block: suspend () -> T): T? {
        var value: T? = null
        retryAuxiliary(maxAttempts) { value = block(); true }
        return value
    }

    /** 车辆描述模板 */
    suspend fun getIntroduceTemplate(index: Int): String {
        if (introduceTemplates.isEmpty()) {
            val result = requestAuxiliaryData(
                "accountBook/get/customIntroduce",
                mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "type" to index)
            )
            introduceTemplates = result.data.asStringList()
        }
        return introduceTemplates.getOrNull(index).orEmpty()
    }

    // ==================== 菜单 ====================

    /** 读取账单页菜单顺序（按 sort / index 排序并规范化） */
    internal suspend fun refreshBillMenus(bookId: Long, maxAttempts: Int): Boolean {
        if (bookId <= 0L) return false
        val result = requestAuxiliaryDataWithRetry(
            "bill/get/menus",
            mapOf("userId" to currentUserId(), "bookId" to bookId),
            maxAttempts
        )
        if (!result.success) return false
        val raw = result.data.asList()
        billMenuList = normalizeBillMenuList(raw.sortedWith(BillServiceParseBillMenuListComparator<Any?>(raw)).mapNotNull { it.menuName() })
        return true
    }

    @JvmName("getBillMenuListCall") fun getBillMenuList(): List<String> = billMenuList

    /** 统一旧名称、去掉违章查询与重复项，并把缺少的菜单补到约定位置之后 */
    fun normalizeBillMenuList(source: List<String>): List<String> {
        val list = source.map {
            when (it.trim()) {
                "备忘录" -> "公共便签"
                "车辆提醒" -> "设置提醒"
                "违章记录" -> "违章查询"
                else -> it.trim()
            }
        }.filter { it.isNotBlank() && it != "违章查询" }.distinct().toMutableList()
        listOf(
            "签合同" to "设置利润", "出入库申请" to "签合同", "开发票" to "出入库申请", "个人便签" to "公共便签",
            "车辆账单" to "设置利润", "出险记录" to "删除车辆", "里程记录" to "出险记录", "电池报告" to "里程记录",
            "车险计算" to "电池报告", "车贷计算" to "车险计算", "计算器" to "车贷计算",
        ).forEach { (name, anchor) ->
            if (name !in list) {
                val at = list.indexOf(anchor)
                if (at >= 0) list.add(at + 1, name) else list.add(name)
            }
        }
        return list
    }

    /** 排序页返回的菜单顺序写回并保存 */
    suspend fun updateBillMenuSort(payload: Any): BillOperationResult {
        val raw = (payload.asMap()?.let { it["list"] ?: it["menus"] } ?: payload).asList()
        val next = normalizeBillMenuList(raw.sortedWith(BillServiceParseSortedBillMenuListComparator<Any?>(raw)).mapNotNull { it.menuName() })
        val response = httpManager.post<Map<String, Any?>>(
            "bill/sort/menus",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "menus" to next)
        )
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage("保存失败"))
        billMenuList = next
        return BillOperationResult(true, response.apiMessage("保存成功"))
    }

    private fun Any?.menuName(): String? = (asMap()?.let { it["itemName"] ?: it["name"] } ?: this)?.asString()?.takeIf { it.isNotBlank() }

    /** 置顶菜单开关 */
    fun getTopMenus(): Boolean = topMenus

    /** 按账本通讯录中本人的 topMenus 设置同步置顶菜单 */
    internal suspend fun syncTopMenusByBookContacts(billId: Long, bookId: Long): Boolean {
        if (billId != bill.billId || bookId <= 0L) return billId != bill.billId
        val userId = currentUserId()
        val me = bookContactService.getContacts(bookId).firstOrNull { it.userId == userId } ?: return false
        member = me
        topMenus = me.topMenus.isBlank() || me.topMenus.asBoolean(true)
        return true
    }

    suspend fun updateTopMenus(): BillOperationResult {
        val response = httpManager.post<Map<String, Any?>>(
            "accountBook/set/topMenus",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "topMenus" to topMenus)
        )
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage("设置失败"))
        return BillOperationResult(true, response.apiMessage("设置成功"), mapOf("topMenus" to topMenus))
    }

    suspend fun toggleTopMenus(): BillOperationResult {
        topMenus = !topMenus
        val result = updateTopMenus()
        if (!result.success) topMenus = !topMenus
        return result
    }

    // ==================== 保存与状态 ====================

    private fun baseParams(): Map<String, Any?> =
        mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "billId" to bill.billId)

    /** 保存账单（新建或修改）；成功后以服务器返回的账单为准并重置修改标记 */
    suspend fun saveBill(detail: BillDetail, silent: Boolean): BillSaveResult {
        if (!overviewAuth()) return BillSaveResult(message = "您暂无权限修改此车辆")
        val creating = detail.billId <= 0L
        val data = detail.toPlainMap() + mapOf(
            "userId" to currentUserId(), "bookId" to currentBookId(), "mustCarId" to mustCarId,
            "target" to targetParams(), "autoBookItems" to tempValues["autoBookItems"].takeIf { creating },
        )
        return try {
            if (!silent) Uni.showLoading("保存中...")
            val response = httpManager.post<Map<String, Any?>>(if (creating) "bill/create?" else "bill/modify?", data)
            if (response.responseCode() != 200) return BillSaveResult(message = response.apiMessage("保存失败"))
            val saved = response.mapValue("data").orEmpty()
            detailMap = detailMap + detail.toPlainMap() + saved
            bill = detailMap.toModel(BillDetail::class.java) ?: detail
            mustCarId = false
            captureCurrentBillBaseline()
            serviceRegistry.setBillService(bill.billId, this)
            if (creating) billRefreshService.addBillStock(bill) else billRefreshService.refreshBill(bill.billId)
            BillSaveResult(true, bill, response.apiMessage("保存成功"))
        } catch (e: Exception) {
            logger.error("[BillService] saveBill error", e.message)
            BillSaveResult(message = "网络异常，请稍后再试")
        } finally {
            if (!silent) Uni.hideLoading()
        }
    }

    suspend fun save(): BillSaveResult = saveBill(bill, false)

    /** 修改后重新读取账单，保留页面内的临时值 */
    suspend fun refreshBillByModify() {
        if (bill.billId > 0L) getBillDetail(bill.billId, currentUserId(), currentBookId())
    }

    private suspend fun post(url: String, extra: Map<String, Any?>): Map<String, Any?>? =
        runCatching { httpManager.post<Map<String, Any?>>(url, baseParams() + extra) }
            .onFailure { logger.error("[BillService] $url error", it.message) }
            .getOrNull()

    private suspend fun operation(url: String, extra: Map<String, Any?> = emptyMap(), fallback: String): BillOperationResult {
        val response = post(url, extra) ?: return BillOperationResult(false, "网络异常，请稍后再试")
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage(fallback))
        return BillOperationResult(true, response.apiMessage(""), response.mapValue("data")?.filterValues { it != null }?.mapValues { it.value!! })
    }

    /** 成功时把 values 写回账单 */
    private suspend fun modify(url: String, values: Map<String, Any?>): Boolean {
        if (bill.billId <= 0L) {
            values.applyTo(bill)
            return true
        }
        val response = post(url, values) ?: return false
        if (response.responseCode() != 200) return false
        values.applyTo(bill)
        detailMap = detailMap + values
        billRefreshService.refreshBill(bill.billId)
        return true
    }

    suspend fun deleteBill(): BillOperationResult {
        val result = operation("bill/delete?", fallback = "删除失败")
        if (result.success) {
            billRefreshService.delBillStock(bill.billId)
            billRefreshService.delBillSold(bill.billId)
        }
        return result
    }

    /** 退库 / 还原（按当前退库状态切换） */
    suspend fun exitStock(): BillOperationResult {
        val exited = detailMap["exitStatus"].asInt() == 1
        val result = operation(if (exited) "bill/rein?" else "bill/exit?", fallback = "操作失败")
        if (result.success) {
            mapOf("exitStatus" to if (exited) 0 else 1).applyTo(bill)
            detailMap = detailMap + ("exitStatus" to if (exited) 0 else 1)
            billRefreshService.refreshBill(bill.billId)
        }
        return result
    }

    suspend fun switchExitStatus(): BillOperationResult = exitStock()

    suspend fun assessToStock(): BillOperationResult {
        val result = operation("bill/update/status_target", mapOf("status" to "库存"), "发送失败")
        if (result.success) billRefreshService.reloadStock()
        return result
    }

    suspend fun modifyStatus(saleStatus: String): Boolean = modify("bill/modify/saleStatus", mapOf("saleStatus" to saleStatus))

    suspend fun switchProfit(): Boolean = modify("bill/modify/profit?", mapOf("profit" to detailMap["profit"].asString()))

    suspend fun saveSalePeriod(value: String): Boolean = modify("bill/modify/salePeriod", mapOf("salePeriod" to value))

    suspend fun modifyVin(vin: String): Boolean = modify("bill/modify/vin", mapOf("carVIN" to vin))

    suspend fun submitDeposit(depositLabel: String, depositPerson: String, depositPersonId: Long, billId: Long): Boolean {
        if (billId != bill.billId) return false
        return modify(
            "bill/modify/depositLabel",
            mapOf("depositLabel" to depositLabel, "depositPerson" to depositPerson, "depositPersonId" to depositPersonId)
        )
    }

    suspend fun modifyDepositLabelStatus(billId: Long): Boolean {
        if (billId != bill.billId) return false
        return modify("bill/modify/depositLabelStatus", mapOf("showDepositLabel" to !detailMap["showDepositLabel"].asBoolean()))
    }

    /** 到期提醒开关（年检、交强险、商业险） */
    suspend fun modifyTipStatus(typeName: String, tipState: String, itemName: String): Boolean {
        val response = post("bill/modify/tipStatus", mapOf("type" to typeName, "tipState" to tipState, "itemName" to itemName))
        return response?.responseCode() == 200
    }

    /** actionType 0 切换员工可见，1 切换客户可见 */
    private suspend fun toggleShowStatus(url: String, staffKey: String, customerKey: String, actionType: Int): Boolean {
        val key = if (actionType == 0) staffKey else customerKey
        val next = !detailMap[key].asBoolean()
        return modify(url, mapOf(key to next, "type" to actionType))
    }

    suspend fun modifyBatteryStatus(actionType: Int): Boolean =
        toggleShowStatus("bill/modify/batteryStatus", "showStaffBattery", "showCustomerBattery", actionType)

    suspend fun modifyMaintainStatus(actionType: Int): Boolean =
        toggleShowStatus("bill/modify/maintainStatus", "showStaffMaintain", "showCustomerMaintain", actionType)

    suspend fun modifyMaintain2Status(actionType: Int): Boolean =
        toggleShowStatus("bill/modify/maintain2Status", "showStaffMaintain2", "showCustomerMaintain2", actionType)

    suspend fun modifyMileagerecordStatus(actionType: Int): Boolean =
        toggleShowStatus("bill/modify/mileagerecordStatus", "showStaffMileagerecord", "showCustomerMileagerecord", actionType)

    /** 把维保 / 里程记录的可见设置保存为账本默认 */
    suspend fun syncRecordDefaultPermission(): Boolean {
        val keys = listOf("showStaffMaintain", "showCustomerMaintain", "showStaffMileagerecord", "showCustomerMileagerecord")
        val plain = bill.toPlainMap()
        val response = post("accountBook/set/record/permission", keys.associateWith { plain[it] })
        return response?.responseCode() == 200
    }

    // ==================== 校验 ====================

    /** 同账本中使用该车架号的账单（billId、status、bookId）；无重复时为空 Map */
    suspend fun checkVin(vin: String, billId: Long = bill.billId, bookId: Long = currentBookId()): Map<String, Any> {
        if (vin.isBlank()) return emptyMap()
        val response = httpManager.post<Map<String, Any?>>(
            "bill/check/vin/v2",
            mapOf("userId" to currentUserId(), "bookId" to bookId, "billId" to billId, "carVIN" to vin)
        )
        if (response.responseCode() != 200) return emptyMap()
        return response.mapValue("data").orEmpty().filterValues { it != null }.mapValues { it.value!! }
    }

    /** 同账本中使用该车辆编号的其他账单 id，无重复时为 0 */
    suspend fun checkCarNumberDuplicateBillId(carNum: String, billId: Long, bookId: Long = currentBookId()): Long {
        if (carNum.isBlank()) return 0L
        val response = httpManager.post<Map<String, Any?>>(
            "bill/check/carNum",
            mapOf("userId" to currentUserId(), "bookId" to bookId, "billId" to billId, "carNum" to carNum)
        )
        if (response.responseCode() != 200) return 0L
        return response.mapValue("data")?.get("billId").asLong().takeIf { it != billId } ?: 0L
    }

    /** 车架号解析车型，结果写回账单 */
    fun decodeVin(onSuccess: () -> Unit, onError: (() -> Unit)?) {
        val vin = bill.toPlainMap()["carVIN"].asString().trim()
        if (vin.length != 17) {
            onError?.invoke()
            return
        }
        scope.launch {
            val data = runCatching {
                httpManager.post<Map<String, Any?>>("car/query/vin", mapOf("userId" to currentUserId(), "vin" to vin))
            }.getOrNull()?.takeIf { it.responseCode() == 200 }?.mapValue("data")
            withContext(Dispatchers.Main) {
                if (data != null) {
                    data.applyTo(bill)
                    markModified()
                    onSuccess()
                } else {
                    onError?.invoke()
                }
            }
        }
    }

    // ==================== 卖车到其他账本 ====================

    /** 目标账本中已用此车架号的账单；校验失败时为 null */
    suspend fun validateVinForSellCar(billId: Long, bookId: Long, assess: Int, vin: String): Map<String, Any?>? {
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/check/vin/v2",
                mapOf("userId" to currentUserId(), "bookId" to bookId, "billId" to billId, "carVIN" to vin, "assess" to assess)
            )
        }.getOrNull() ?: return null
        return if (response.responseCode() == 200) response.mapValue("data").orEmpty() else null
    }

    suspend fun sellCarResult(
        billId: Long,
        targetBookId: Long,
        assess: Int,
        vin: String,
        customer: Map<String, Any?>?,
        customerName: String,
        customerPhone: String,
    ): BillOperationResult = sendCustomerSellCar(currentUserId(), billId, currentBookId(), targetBookId, assess, vin, customer, customerName, customerPhone)

    suspend fun sendCustomerSellCar(
        userId: Long,
        billId: Long,
        sourceBookId: Long,
        targetBookId: Long,
        assess: Int,
        vin: String = "",
        customer: Map<String, Any?>? = null,
        customerName: String = "",
        customerPhone: String = "",
    ): BillOperationResult {
        if (userId <= 0L || billId <= 0L || targetBookId <= 0L) return BillOperationResult(false, "参数异常")
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/send/sellCar",
                mapOf(
                    "userId" to userId, "billId" to billId, "bookId" to sourceBookId, "targetBookId" to targetBookId,
                    "assess" to assess, "carVIN" to vin, "customer" to customer,
                    "customerName" to customerName, "customerPhone" to customerPhone,
                )
            )
        }.getOrNull() ?: return BillOperationResult(false, "网络异常，请稍后再试")
        return if (response.responseCode() == 200) BillOperationResult(true, response.apiMessage("发送成功"))
        else BillOperationResult(false, response.apiMessage("发送失败"))
    }

    // ==================== 检测报告、合车、导出 ====================

    suspend fun getDetectionReport(billId: Long, reportId: Long = detailMap["detectionReportId"].asLong()): DetectionReportData {
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/get/detectionReport",
                mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "billId" to billId, "reportId" to reportId)
            )
        }.getOrNull()
        val data = response?.takeIf { it.responseCode() == 200 }?.mapValue("data") ?: return DetectionReportData()
        fun items(key: String) = data.listValue(key).map { item ->
            DetectionReportItem(item["status"].asString(), item.listValue("items").map { m -> m.filterValues { it != null }.mapValues { it.value!! } })
        }
        return DetectionReportData(data["skeletonImg"].asString(), data["facadeImg"].asString(), items("skeleton"), items("water"), items("fire"))
    }

    /** 重新读取合车信息；当前账单已不是该账单时算完成 */
    suspend fun refreshHecheFromServer(billId: Long): Boolean {
        if (billId != bill.billId) return true
        val raw = getRawBillDetail(billId, currentBookId()) ?: return false
        val heche = raw.filterKeys { it.startsWith("heche") }
        heche.applyTo(bill)
        detailMap = detailMap + heche
        return true
    }

    /** 车辆账单页的数据（导出前读取）；失败时为 null */
    suspend fun exportCarData(): Map<String, Any?>? {
        val response = post("bill/get/export/data", emptyMap()) ?: return null
        return if (response.responseCode() == 200) response.mapValue("data") ?: bill.toPlainMap() else null
    }

    suspend fun getExportData(): Map<String, Any> =
        (exportCarData() ?: emptyMap()).filterValues { it != null }.mapValues { it.value!! }

    // ==================== 相册 ====================

    suspend fun saveAlbumImages(group: String, images: List<BillAlbumAddImageItem>, billId: Long): Boolean {
        if (billId <= 0L || images.isEmpty()) return false
        val params = BillAlbumAddImagesParams(currentUserId(), currentBookId(), billId, group, images)
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/add/images",
                mapOf(
                    "userId" to params.userId, "bookId" to params.bookId, "billId" to params.billId, "imgType" to params.imgType,
                    "imgList" to params.imgList.map {
                        mapOf(
                            "sortIndex" to it.sortIndex, "url" to it.url, "type" to it.type, "origin" to it.origin, "remarks" to it.remarks,
                            "info" to mapOf("width" to it.info.width, "height" to it.info.height),
                        )
                    },
                )
            )
        }.getOrNull() ?: return false
        if (response.responseCode() != 200) return false
        billRefreshService.refreshBill(billId)
        return true
    }

    suspend fun setAlbumImageRemarks(group: String, url: String, typeIndex: Int, remarks: String, billId: Long): Boolean {
        if (billId <= 0L) return false
        val response = post("bill/modify/imageRemarks", mapOf("billId" to billId, "imgType" to group, "url" to url, "type" to typeIndex, "remarks" to remarks))
        return response?.responseCode() == 200
    }

    suspend fun modifyAlbumImage(type: String, target: String, temp: String, billId: Long): Boolean {
        if (billId <= 0L) return false
        val response = post("bill/modify/image", mapOf("billId" to billId, "imgType" to type, "url" to target, "temp" to temp))
        return response?.responseCode() == 200
    }

    companion object {
        private val VIN_PATTERN = Regex("^[A-HJ-NPR-Z0-9]{17}$")

        val instance: BillService by lazy { BillService() }

        @JvmName("getInstanceCall") fun getInstance(): BillService = instance

        /** 独立于共享实例的账单服务 */
        fun createPageInstance(): BillService = BillService()
    }
}

val billService: BillService = BillService.instance

@JvmName("getBillServiceCall") fun getBillService() = billService

private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> (0 until length()).map { opt(it) }
    is String -> runCatching { JSONArray(this).let { array -> (0 until array.length()).map { array.opt(it) } } }.getOrDefault(emptyList())
    else -> emptyList()
}

// Models (the bill and what it holds) are filled from and written to plain maps field by field, by their field names,
// so every field the server sends reaches the model and every field of the model is saved.

private fun Class<*>.modelFields(): List<Field> =
    generateSequence(this) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

internal fun <T : Any> Map<String, Any?>.toModel(type: Class<T>): T? {
    val target = runCatching { type.getDeclaredConstructor().newInstance() }.getOrNull() ?: return null
    applyTo(target)
    return target
}

/** Sets the target's fields named in this map; a value that does not fit a field's type leaves the field as it was. */
internal fun Map<String, Any?>.applyTo(target: Any) {
    for (field in target.javaClass.modelFields()) {
        if (!containsKey(field.name)) continue
        val value = convertValue(this[field.name], field.type, field.genericType, field.get(target)) ?: continue
        runCatching { field.set(target, value) }
    }
}

private fun convertValue(value: Any?, type: Class<*>, generic: Type, current: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when {
        type == String::class.java -> when (value) {
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            else -> value.toString()
        }
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.asInt(current as? Int ?: 0)
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.asLong(current as? Long ?: 0L)
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType ->
            (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType ->
            (value as? Number)?.toFloat() ?: value.toString().toFloatOrNull()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.asBoolean(current as? Boolean ?: false)
        List::class.java.isAssignableFrom(type) -> {
            val itemType = (generic as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            val itemClass = (itemType as? Class<*>) ?: ((itemType as? java.lang.reflect.WildcardType)?.upperBounds?.firstOrNull() as? Class<*>)
            value.asList().mapNotNull { item ->
                if (itemClass == null || itemClass == Any::class.java) item else convertValue(item, itemClass, itemClass, null)
            }
        }
        Map::class.java.isAssignableFrom(type) -> value.asMap()
        type.isInstance(value) && value !is Map<*, *> -> value
        else -> value.asMap()?.let { map ->
            val nested = current ?: runCatching { type.getDeclaredConstructor().newInstance() }.getOrNull() ?: return null
            map.applyTo(nested)
            nested
        }
    }
}

/** The model as a plain map of its fields, nested models and lists included. */
internal fun Any.toPlainMap(): Map<String, Any?> = javaClass.modelFields().associate { it.name to plainValue(it.get(this)) }

private fun plainValue(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to plainValue(v) }
    is Iterable<*> -> value.map(::plainValue)
    is Enum<*> -> value.name
    else -> value.toPlainMap()
}
