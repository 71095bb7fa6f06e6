/*
 * Keeps one vehicle bill in memory for the bill pages, decides which parts the current user may
 * see or change, and reads and writes the bill and its side data over HTTP. The bill is held
 * twice. detailMap is the last full record, including keys the model lacks such as billAuthority.
 * bill is the typed BillDetail built from that record. plainBill lays the model over the record,
 * and applyValues folds page edits back through that overlay before rebuilding the model.
 * Permission checks combine three inputs: the book role from bookService, the caller's contact
 * entry held in member, and flags read from the record's billAuthority. Loading sets routeParams
 * first, because currentBookId and the permission checks read them; saving posts the merged
 * record, rebuilds from the reply and captures the baseline that hasUnsavedChanges compares
 * against.
 */
package cn.valrorio.book.services

import android.content.Context
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillApprovalPersonInfo
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.BillAuthority
import cn.valrorio.common.models.BillCustomer
import cn.valrorio.common.models.BillCustomerCreatePerson
import cn.valrorio.common.models.BillCustomerDisCarSystem
import cn.valrorio.common.models.BillCustomerFollowPerson
import cn.valrorio.common.models.BillCustomerTargetBill
import cn.valrorio.common.models.BillDetailDrivingLicense
import cn.valrorio.common.models.BillDetailNotepad
import cn.valrorio.common.models.BillDetailNotepadPerson
import cn.valrorio.common.models.BillDetailPortrait
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.models.DijiaInfo
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.models.ProfitDetail
import cn.valrorio.common.models.ProfitSetting
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.models.ShowTipBtnInfo
import cn.valrorio.common.models.ZhongyunchuangInfo
import cn.valrorio.common.models.ZhongyunchuangUploadPerson
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.BillUpdatedInfo
import cn.valrorio.common.models.BillVoucherInfo
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.PersonInfo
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
        /**
         * Only this class writes the value: initializeCreateBillParameters sets it from the
         * last-car-number request, and reset leaves it alone, so it carries over from one new bill
         * to the next.
         */
        private set

    /** 当前账本角色不是管理员或合伙人 */
    val isStaff: Boolean
        get() = currentBookRole() != "管理员" && currentBookRole() != "合伙人"

    /** 账单有未保存的修改 */
    val isModifyBill: Boolean
        get() = modifyFlow.value

    /**
     * Tag for the error logs written by init, saveBill and the post helper.
     */
    private val logger = Logger("BillService")
    /**
     * Scope for decodeVin's request. The SupervisorJob stops one failed child from cancelling the
     * others, and Dispatchers.IO keeps the request off the main thread until the result is
     * switched to Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Backing state for isModifyBill and isModifyBillFlow. markModified and clearModified are its
     * only writers, so observers see each change of the unsaved-edits flag.
     */
    private val modifyFlow = MutableStateFlow(false)
    // Last record of the bill from the server (or from the route); the bill's authority flags are read from it.
    private var detailMap: Map<String, Any?> = emptyMap()
    /**
     * Snapshot of plainBill taken by captureCurrentBillBaseline. hasUnsavedChanges compares the
     * current merged record against it, so an edit that is changed back counts as no change.
     */
    private var baseline: Map<String, Any?> = emptyMap()
    /**
     * Copy of plainBill taken by backupBill; reset empties it along with the rest of the page
     * state.
     */
    private var backup: Map<String, Any?> = emptyMap()
    /**
     * Page-scoped values outside the model. saveBill reads the autoBookItems key, which
     * loadAutoBookItemsForCreate fills only for bills that are not yet saved.
     * enableWholesaleRequiredHints sets wholesaleRequiredHints, and reset clears the whole map.
     */
    private val tempValues = mutableMapOf<String, Any?>()
    /**
     * Pinned-menu switch. It starts true and changes only when syncTopMenusByBookContacts reads
     * the caller's contact setting or toggleTopMenus flips it; reset does not touch it.
     */
    private var topMenus = true
    /**
     * The caller's own contact entry in the current book, matched by user id. It is null until
     * loadMember or syncTopMenusByBookContacts finds a match, and every memberFlag check gives
     * false while it is null.
     */
    private var member: BookServiceBookContact? = null
    /**
     * The trimmed, uppercased VIN copied from the clipboard into a new bill. It is kept so that
     * clearAutoClipboardVinOnPageExit can tell whether the clipboard still holds exactly that
     * text.
     */
    private var autoClipboardVin = ""
    /**
     * Last invoicing values from the create-defaults request: the reply's data map, or empty when
     * the data is not a map.
     */
    private var lastKaipiao: Map<String, Any?> = emptyMap()
    /**
     * Last sale-period fields from the create-defaults request. initializeCreateBillParameters
     * copies all of its entries into a new bill whose salePeriod is blank.
     */
    private var lastSalePeriod: Map<String, Any?> = emptyMap()
    /**
     * Cached description templates for the book and index recorded in introduceTemplatesKey; reset
     * empties both, so the next getIntroduceTemplate call sends the request again.
     */
    private var introduceTemplates: List<String> = emptyList()
    private var introduceTemplatesKey = ""
    /**
     * Book items to record automatically on a new bill, as last loaded by
     * loadAutoBookItemsForCreate. reset does not clear this list, so
     * initializeCreateBillParameters can report applied because of items from an earlier load.
     */
    private var autoBookItems: List<BookCustomItem> = emptyList()

    @JvmName("getBillCall") fun getBill(): BillDetail = bill

    @JvmName("getRouteParamsCall") fun getRouteParams(): Map<String, Any?> = routeParams

    @JvmName("getTargetCall") fun getTarget(): BillTarget? = target

    /**
     * isStaff reads the book role again on every call, so the result follows a book switch without
     * any cached state.
     */
    @JvmName("isStaffCall") fun isStaff(): Boolean = isStaff

    /**
     * Reads the flag once; collect isModifyBillFlow to follow later changes instead of polling.
     */
    @JvmName("isModifyBillCall") fun isModifyBill(): Boolean = isModifyBill

    /**
     * Read-only view of the flag. A collector gets the current value first and then each change.
     * Repeated markModified calls while the flag is already true emit nothing new, because
     * StateFlow skips equal values.
     */
    fun isModifyBillFlow(): StateFlow<Boolean> = modifyFlow.asStateFlow()

    /**
     * Holds an empty value until the first successful create-defaults load sets it.
     */
    @JvmName("getLastCarNumCall") fun getLastCarNum(): String = lastCarNum

    /** 当前账单的普通 Map 形式；账单尚未保存时为 null */
    fun getBillData(): Map<String, Any?>? = if (bill.billId > 0L) plainBill() else null

    /**
     * Returns whichever activity Uni reports as current, or null when there is none, so callers
     * that need a Context must handle null.
     */
    fun getContext(): Context? = Uni.getCurrentActivity()

    // ==================== 路由与目标 ====================

    fun setPageRouteParams(params: Map<String, Any?>) {
        // Replaces the whole map, so keys from the previous page do not survive. currentBookId,
        // overviewAuth and isSellCarMode all read from it.
        routeParams = params
        // The route target is kept only when its map gives a userId above 0. Otherwise target
        // becomes null and requests carry no target.
        target = params["target"].asMap()?.let {
            BillTarget(it["userId"].asLong(), it["name"].asString(), it["bookRole"].asString())
        }?.takeIf { it.userId > 0L }
    }

    /**
     * Rebuilds the target as a plain map for request bodies. It is null when there is no target,
     * and saveBill then sends a null target entry.
     */
    fun targetParams(): Map<String, Any>? =
        target?.let { mapOf("userId" to it.userId, "name" to it.name, "bookRole" to it.bookRole) }

    /**
     * Returns the route with its target entry replaced by the normalized map from targetParams.
     * With no target, the route is returned unchanged, including any raw target entry it held.
     */
    fun routeParamsWithTarget(): Map<String, Any?> =
        targetParams()?.let { routeParams + ("target" to it) } ?: routeParams

    /**
     * The signed-in user's id from userService. The request guards below treat 0 or less as no
     * user.
     */
    fun currentUserId(): Long = userService.user.userId

    /**
     * Picks the first positive book id from the route, then the bill, then bookService. Example:
     * with no bookId in the route and bill.bookId 7, the result is 7; with both at 0, the result
     * is bookService's current book.
     */
    fun currentBookId(): Long =
        routeParams["bookId"].asLong().takeIf { it > 0L } ?: bill.bookId.takeIf { it > 0L } ?: bookService.getBookId()

    /**
     * Looks the book up again on every call; the result is null when bookService has no entry for
     * the id.
     */
    fun currentBook(): Book? = bookService.getBook(currentBookId())

    /**
     * The role is empty when the book is unknown, and isStaff then treats the caller as staff.
     */
    fun currentBookRole(): String = currentBook()?.bookRole.orEmpty()

    /** 从客户卖车进入的开单 */
    fun isSellCarMode(): Boolean = routeParams["isSellCar"].asBoolean()

    // ==================== 修改标记 ====================

    fun markModified() {
        // Only sets the flag; it compares no content, so hasUnsavedChanges still checks the merged
        // record against the baseline.
        modifyFlow.value = true
    }

    fun touch() = markModified()

    /**
     * Leaves the baseline alone. captureCurrentBillBaseline is the call that clears the flag and
     * also takes a new snapshot.
     */
    fun clearModified() {
        modifyFlow.value = false
    }

    /** 以当前账单为基线，之后的修改与它比较 */
    fun captureCurrentBillBaseline() {
        // plainBill includes the record-only keys, so the baseline also covers billAuthority and
        // the other fields the model lacks.
        baseline = plainBill()
        // The flag is cleared after the snapshot so that the flag and the baseline both say
        // nothing is pending.
        clearModified()
    }

    fun backupBill() {
        backup = plainBill()
    }

    /**
     * Both parts must hold: an edit was flagged, and the merged record differs from the baseline.
     * Example: a field changed and then changed back leaves the flag true but the maps equal, so
     * the result is false. A difference that was never flagged also gives false.
     */
    fun hasUnsavedChanges(panelModified: Boolean): Boolean =
        (panelModified || isModifyBill) && plainBill() != baseline

    /**
     * Needs an edit plus view rights from the route and the bill. A bill with billId 0 or less
     * passes the last clause with no further checks. A saved bill also needs the right to edit
     * either the info or the persons.
     */
    fun isSaveButtonEnabled(modified: Boolean): Boolean =
        modified && overviewAuth() && (bill.billId <= 0L || canModifyInfo() || canModifyPerson())

    fun setTempValue(key: String, value: Any?) {
        tempValues[key] = value
    }

    /** 账单记录（含模型之外的字段）写入 values 后重建账单 */
    private fun applyValues(values: Map<String, Any?>) {
        // Folds edits into the full record. plainBill supplies the record plus the model, values
        // are laid over that, and keys the model lacks stay in detailMap. Example: values
        // {exitStatus: 1} leave billAuthority as it was and set exitStatus to 1 in both the record
        // and the model.
        detailMap = plainBill() + values
        // The model is rebuilt from the whole merged map rather than patched, so each field in
        // values takes effect through toBillDetail's parsing.
        bill = detailMap.toBillDetail()
    }

    /** 账单的全部字段：服务器记录加上模型中的当前值 */
    private fun plainBill(): Map<String, Any?> = detailMap + bill.toPlainMap()

    /** 按字段名写回账单（同步修改，不请求服务器） */
    fun updateBillSync(values: Map<String, Any?>) {
        // Local only: no request is sent, and the edit counts as unsaved until saveBill succeeds.
        applyValues(values)
        markModified()
    }

    /** 去掉重复的成本 / 销售项（同 id 保留后者），列表为空时保持空列表 */
    fun normalizeCostSaleLocalState() {
        // Reversing, keeping first occurrences and reversing back keeps the last copy of each id,
        // at that copy's position. Example: A(costId 1), B(2), C(1) becomes B, C. Items with
        // costId 0 or less are keyed by the item itself, so they are dropped only when they
        // compare equal to a later item.
        bill.costList = bill.costList.asReversed().distinctBy { if (it.costId > 0L) it.costId else it }.asReversed()
        // Same rule for sales, keyed by saleId.
        bill.saleList = bill.saleList.asReversed().distinctBy { if (it.saleId > 0L) it.saleId else it }.asReversed()
    }

    fun enableWholesaleRequiredHints() {
        // Only sets the flag in tempValues; it stays set until reset clears the map.
        tempValues["wholesaleRequiredHints"] = true
    }

    fun applyPriceDataFromPage(payload: Map<String, Any?>) {
        // Accepts either the fields wrapped as {bill: {...}} or the fields at the top level. The
        // nested map is used whenever it is present.
        applyValues(payload["bill"].asMap() ?: payload)
        markModified()
    }

    /**
     * The payload is used as bill fields directly, with no unwrapping of a nested bill. Passing
     * markAsModified false lets a page refresh values without them counting as user edits.
     */
    fun applySaleInfoFromPagePayload(payload: Map<String, Any?>, markAsModified: Boolean) {
        applyValues(payload)
        if (markAsModified) markModified()
    }

    fun applyLocalProfitUpdated(payload: Map<String, Any?>) {
        // Same unwrapping as applyPriceDataFromPage, but the unsaved-edits flag is left unchanged.
        applyValues(payload["bill"].asMap() ?: payload)
    }

    fun applyHecheList(hecheList: List<Any?>, markAsModified: Boolean) {
        // Replaces the whole hecheList entry; the other heche keys in the record are untouched.
        applyValues(mapOf("hecheList" to hecheList))
        if (markAsModified) markModified()
    }

    /** 离开页面：清掉本页自动读取的剪贴板车架号，下次进入不再重复使用 */
    fun clearAutoClipboardVinOnPageExit() {
        // Clears the clipboard only when it still holds, after trim and uppercase, exactly the VIN
        // this page put into the bill. Text the user copied afterwards is left alone.
        if (autoClipboardVin.isNotBlank() && Uni.getClipboardData().trim().uppercase() == autoClipboardVin) {
            Uni.clearClipboardData()
        }
        // Cleared in every case, so a later page exit does not compare against a stale VIN.
        autoClipboardVin = ""
    }

    /** 离开页面后重置为新账单 */
    fun reset() {
        // Returns the instance to a blank new bill. billMenuList, lastCarNum, topMenus,
        // autoBookItems, lastKaipiao, lastSalePeriod and autoClipboardVin are not reset here and
        // carry into the next page.
        bill = BillDetail()
        routeParams = emptyMap()
        target = null
        mustCarId = false
        // detailMap must be cleared as well. Otherwise plainBill would carry the previous bill's
        // record-only keys, such as billAuthority, into the next bill.
        detailMap = emptyMap()
        baseline = emptyMap()
        backup = emptyMap()
        tempValues.clear()
        member = null
        introduceTemplates = emptyList()
        introduceTemplatesKey = ""
        // Also clears the flag, so observers of isModifyBillFlow see no pending edits.
        clearModified()
    }

    /** 页面不再持有该账单时，从注册表中移除 */
    fun releaseRouteBill(billId: Long) {
        // The identity check removes the entry only when this instance is the one registered for
        // billId. A page releasing an old bill therefore cannot drop a different instance that was
        // registered under the same id.
        if (serviceRegistry.getBillService(billId) === this) serviceRegistry.removeBillService(billId)
    }

    // ==================== 权限 ====================

    private fun isCreating(): Boolean = bill.billId <= 0L

    /**
     * Reads the flag from the raw record's billAuthority map, not from the model. Keys that
     * BillAuthority has no field for, such as modifyPrice, getCost and modifyCost, therefore still
     * work. A missing map or key falls to asBoolean's default.
     */
    private fun authority(key: String): Boolean = detailMap["billAuthority"].asMap()?.get(key).asBoolean()

    /**
     * The caller is an owner when they are the bill's get-car person or sale person in the record.
     * With no signed-in user (id 0 or less), nobody is an owner.
     */
    private fun isOwner(): Boolean {
        val userId = currentUserId()
        val plain = detailMap
        // salePersonId is text in the model but is read here through asLong, so the record's value
        // is compared as a number.
        return userId > 0L && (plain["getcarPersonId"].asLong() == userId || plain["salePersonId"].asLong() == userId)
    }

    /**
     * A null member counts as no permission: member?.let gives null, and null == true is false.
     */
    private fun memberFlag(flag: (BookServiceBookContact) -> Boolean): Boolean = member?.let(flag) == true

    /** 路由允许查看且账单未被限制查看 */
    fun overviewAuth(): Boolean = routeOverviewAuth() && !bill.noAuthority

    /** 只看路由给出的查看权限（排序、价格等子页面） */
    fun routeOverviewAuth(): Boolean = routeParams["overviewAuth"].asBoolean(true)

    /**
     * Base edit right: a bill not yet saved, a manager or partner, or a member with the car-modify
     * flag. Many checks below build on it, so changing it widens or narrows all of them.
     */
    fun canModifyInfo(): Boolean = isCreating() || !isStaff || memberFlag { it.isCarModify }

    /**
     * Adds the record's modifyBasicInfo flag on top of canModifyInfo.
     */
    fun canModifyBasicInfo(): Boolean = canModifyInfo() || authority("modifyBasicInfo")

    /**
     * Any one of these allows price edits: a new bill, a non-staff role, the member price flag, an
     * owner holding the owner-price flag, or the record's modifyPrice. Example: a staff member
     * with isPriceOwnerModify but not isPriceModify can edit prices only on bills where they are
     * the get-car or sale person.
     */
    fun canModifyPrice(): Boolean = isCreating() || !isStaff || memberFlag { it.isPriceModify } ||
        (isOwner() && memberFlag { it.isPriceOwnerModify }) || authority("modifyPrice")

    /**
     * Unlike canModifyInfo, this check has its own member flag, isPersonModify, plus the record's
     * modifyPerson.
     */
    fun canModifyPerson(): Boolean = isCreating() || !isStaff || memberFlag { it.isPersonModify } || authority("modifyPerson")

    fun canModifyMaintenance(): Boolean = canModifyInfo() || authority("modifyMaintenance")

    /**
     * Every view check here follows one pattern: a non-staff role, the record's get flag, or the
     * matching modify right. Anyone who may edit a section may therefore also see it.
     */
    fun canViewMaintenance(): Boolean = !isStaff || authority("getMaintenance") || canModifyMaintenance()

    fun canModifyDetection(): Boolean = canModifyInfo() || authority("modifyDetection")

    fun canViewDetection(): Boolean = !isStaff || authority("getDetection") || canModifyDetection()

    /**
     * The detection section shows whenever the bill marks it visible to customers, even if the
     * caller lacks view rights.
     */
    fun showDetection(): Boolean = bill.showCustomerDetection || canViewDetection()

    fun canModifyHeche(): Boolean = canModifyInfo() || authority("modifyHeche")

    fun canViewHeche(): Boolean = !isStaff || authority("getHeche") || canModifyHeche()

    /**
     * This check has its own member flag, isGetcarModify, so get-car info can be editable while
     * the rest of the car info is not.
     */
    fun canModifyGetcarInfo(): Boolean = isCreating() || !isStaff || memberFlag { it.isGetcarModify } || authority("modifyGetcarInfo")

    fun canViewGetcarInfo(): Boolean = !isStaff || authority("getGetcarInfo") || canModifyGetcarInfo()

    /**
     * No member flag applies here: staff need the record's modifySaleInfo flag to edit sale info
     * on a saved bill.
     */
    fun canModifySaleInfo(): Boolean = isCreating() || !isStaff || authority("modifySaleInfo")

    fun canViewSaleInfo(): Boolean = !isStaff || authority("getSaleInfo") || canModifySaleInfo()

    /**
     * Shared by the three image groups; only the record flag differs between them. The owner rule
     * works as for prices: isImgOwnerModify counts only on bills where isOwner holds.
     */
    private fun canModifyImages(flag: String): Boolean = isCreating() || !isStaff || memberFlag { it.isImgModify } ||
        (isOwner() && memberFlag { it.isImgOwnerModify }) || authority(flag)

    fun canModifyCarImages(): Boolean = canModifyImages("modifyCarImg")

    fun canModifyCertificateImages(): Boolean = canModifyImages("modifyCertificates")

    fun canModifyConditionImages(): Boolean = canModifyImages("modifyCondition")

    fun canViewCertificateImages(): Boolean = !isStaff || authority("getCertificates") || canModifyCertificateImages()

    fun canViewConditionImages(): Boolean = !isStaff || authority("getCondition") || canModifyConditionImages()

    /**
     * A closed bill blocks adding items for everyone, managers included, because the closed check
     * comes before the role checks.
     */
    private fun canAddItem(): Boolean = !bill.closed &&
        (isCreating() || !isStaff || memberFlag { it.isAddItem } || (isOwner() && memberFlag { it.isAddOwnerItem }))

    fun canAddCost(): Boolean = canAddItem()

    fun canAddSale(): Boolean = canAddItem()

    /**
     * Delete rights ignore isCreating and the record's flags: staff need the member flag.
     */
    fun canDeleteCar(): Boolean = !isStaff || memberFlag { it.isCarDel }

    /**
     * Cost and sale deletion share the single member flag isCarItemDel.
     */
    fun canDeleteCost(): Boolean = !isStaff || memberFlag { it.isCarItemDel }

    fun canDeleteSale(): Boolean = !isStaff || memberFlag { it.isCarItemDel }

    fun canSwitchSaleStatus(): Boolean = !isStaff || memberFlag { it.isUptStatus }

    /**
     * Right to edit the cost list as a whole: the base edit right or the record's modifyCost.
     * canModifyCostItem decides for each item.
     */
    fun isModifyCost(): Boolean = canModifyInfo() || authority("modifyCost")

    fun isModifySale(): Boolean = canModifyInfo() || authority("modifySale")

    /**
     * True only for staff; managers and partners get false here even though they see costs.
     */
    fun isStaffGetCost(): Boolean = isStaff && authority("getCost")

    fun isStaffGetSale(): Boolean = isStaff && authority("getSale")

    /**
     * Read straight from the record, with no role check.
     */
    fun isOnlyStaffSale(): Boolean = authority("onlyAllowStaffSale")

    /**
     * Locks cost figures for staff on a saved bill when the record grants neither getCost nor the
     * cost-edit right. A bill that is not yet saved is never locked, because the isCreating check
     * fails first.
     */
    fun hasNoCostAuthority(): Boolean = isStaff && !isCreating() && !authority("getCost") && !isModifyCost()

    fun hasNoSaleAuthority(): Boolean = isStaff && !isCreating() && !authority("getSale") && !isModifySale()

    /** 成本明细：管理员、成员可改明细的、自己录入的（有改自己明细权限）或账单给了修改成本权限 */
    fun canModifyCostItem(item: CommonCostItem?): Boolean = !isStaff || memberFlag { it.isCarItemModify } ||
        (item != null && item.isSameGroupModify) ||
        (item != null && item.ownerId == currentUserId().toString() && memberFlag { it.isCarOwnerItemModify }) ||
        authority("modifyCost")

    /**
     * Per-item sale edit works like the cost version, except that no same-group rule applies to
     * sales. ownerId is compared as text with the user id's decimal form.
     */
    fun canModifySaleItem(item: CommonSaleItem?): Boolean = !isStaff || memberFlag { it.isCarItemModify } ||
        (item != null && item.ownerId == currentUserId().toString() && memberFlag { it.isCarOwnerItemModify }) ||
        authority("modifySale")

    /**
     * The sale person can be changed by anyone who may edit the item or the bill's persons.
     */
    fun canModifySalePerson(item: CommonSaleItem?): Boolean = canModifySaleItem(item) || canModifyPerson()

    /** 查看成本明细前检查，无权限时提示并返回 false */
    fun ensureViewCostItemPermission(item: CommonCostItem): Boolean {
        // Cost items also open when the item belongs to the caller's group (isSameGroup), a rule
        // sales do not have. Example: staff whose cost figures are locked can still open a
        // same-group item.
        val allowed = !hasNoCostAuthority() || item.isSameGroup || canModifyCostItem(item)
        // Shows the toast itself, so callers only need to stop when the result is false.
        if (!allowed) Uni.showToast("您暂无权限查看此明细")
        return allowed
    }

    /** 查看销售明细前检查，无权限时提示并返回 false */
    fun ensureViewSaleItemPermission(item: CommonSaleItem): Boolean {
        val allowed = !hasNoSaleAuthority() || canModifySaleItem(item)
        if (!allowed) Uni.showToast("您暂无权限查看此明细")
        return allowed
    }

    /** 员工看账本内部底价，管理员、合伙人看总成本（列表的成本展示同样如此） */
    fun showInternalFloorPrice(): Boolean = isStaff

    /** 统计卡片中成本、收入是否锁定（员工无查看权限） */
    fun statisticsLockState(): Pair<Boolean, Boolean> = hasNoCostAuthority() to hasNoSaleAuthority()

    /**
     * Read from the raw record as text, while the model keeps staffPrice as an Int.
     */
    fun staffPriceValue(): String = detailMap["staffPrice"].asString()

    /**
     * Asks bookPermissionService about the given book, which need not be the current one.
     */
    suspend fun canCreateAssess(bookId: Long): Boolean = bookPermissionService.getCreateAssessAuth(bookId)

    suspend fun canReceiveInYard(bookId: Long): Boolean = bookPermissionService.getCarCreateAuth(bookId)

    fun showReadonlyTip() {
        // Blocking modal with a single button. showAlertReadOnly and showPermissionDenied show
        // this same dialog.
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
        // Route params go in before loading, so currentBookId and the permission checks see this
        // page's values.
        setPageRouteParams(pageParams)
        // Any failure is logged and returned as null, including a server error that loadBill turns
        // into an exception. The earlier bill stays in place in that case, because getBillDetail
        // assigns only on success.
        return runCatching { loadBill(pageParams) }.onFailure { logger.error("[BillService] init error", it.message) }.getOrNull()
    }

    /** 按路由参数加载账单；route 里的 bill 先作为底稿，账单 id 有效时再读服务器详情 */
    suspend fun loadBill(params: Map<String, Any?>): BillDetail {
        // A route bill that is not a map becomes an empty map, so the new bill then starts with
        // every field at its default.
        val routeBill = params["bill"].asMap().orEmpty()
        // A route billId above 0 wins over the id inside the route bill. Example: billId 0 in the
        // route and 42 in the bill map loads bill 42 from the server.
        val billId = params["billId"].asLong().takeIf { it > 0L } ?: routeBill["billId"].asLong()
        if (billId <= 0L) {
            // The route bill replaces the record completely, so nothing from the previous bill's
            // record survives.
            detailMap = routeBill
            bill = routeBill.toBillDetail()
            return bill
        }
        return loadBill(billId)
    }

    /**
     * getOrThrow turns a failed Result into an exception, which init's runCatching catches.
     */
    suspend fun loadBill(billId: Long): BillDetail {
        val result = getBillDetail(billId, currentUserId(), currentBookId())
        return result.getOrThrow()
    }

    /** 读取账单详情并设为当前账单 */
    suspend fun getBillDetail(billId: Long, userId: Long, bookId: Long): Result<BillDetail> = runCatching {
        // A null raw detail (bad ids or a non-200 reply) becomes an exception inside runCatching,
        // so it ends as a failed Result.
        val raw = getRawBillDetail(billId, bookId, userId) ?: error("获取账单失败")
        // Record and model are replaced together, so record-only keys from the previous bill are
        // dropped.
        detailMap = raw
        bill = raw.toBillDetail()
        bill
    }

    /** 服务器返回的账单详情原始数据；失败时为 null */
    suspend fun getRawBillDetail(billId: Long, bookId: Long, userId: Long = currentUserId()): Map<String, Any?>? {
        // Returns null without sending a request when either id is 0 or less.
        if (billId <= 0L || userId <= 0L) return null
        val response = httpManager.post<Map<String, Any?>>(
            "bill/get/detail",
            mapOf("userId" to userId, "billId" to billId, "bookId" to bookId)
        )
        // A non-200 reply gives null; otherwise the result is the reply's data map.
        return if (response.responseCode() == 200) response.mapValue("data") else null
    }

    /** 已保存账单的附属数据：成员权限、菜单顺序、置顶菜单、检测报告 */
    suspend fun loadBillExtras() {
        // The steps run one after another. loadMember and syncTopMenusByBookContacts both look up
        // the caller's contact entry, and the second also sets member.
        val bookId = currentBookId()
        loadMember(bookId)
        // The menu order gets a single attempt here, while refreshPageAuxiliaryData uses three.
        refreshBillMenus(bookId, 1)
        syncTopMenusByBookContacts(bill.billId, bookId)
    }

    /** 新账单的默认数据：上次车号 / 开票 / 售卖周期、默认位置、自动记账项目 */
    suspend fun loadCreateDefaults() {
        // One attempt per request, so a default that fails once is not retried.
        initializeCreateBillParameters(1)
    }

    /** 新建账单的初始参数，返回是否写入了账单以及是否用了剪贴板里的车架号 */
    suspend fun initializeCreateBillParameters(maxAttempts: Int): CreateBillInitializationResult = coroutineScope {
        // A saved bill needs no create defaults, so the default result comes back without any
        // request.
        if (bill.billId > 0L) return@coroutineScope CreateBillInitializationResult()
        val userId = currentUserId()
        val bookId = currentBookId()
        // The five requests run concurrently inside coroutineScope. This call returns only after
        // all of them finish, and a child that throws cancels the rest and fails the whole call.
        val carNum = async { lastCarNumDeferred(userId, bookId, maxAttempts) }
        val kaipiao = async { lastKaipiaoDeferred(userId, bookId, maxAttempts) }
        val salePeriod = async { lastSalePeriodDeferred(userId, bookId, maxAttempts) }
        val location = async { locationDeferred() }
        val items = async { autoBookDeferred(bookId, userId, maxAttempts) }
        // Runs on the calling coroutine while the async requests proceed.
        loadMember(bookId)
        // Uses carNum from a data map. When the data is not a map or lacks carNum, asString's
        // fallback argument, the data's own text form, is used instead.
        carNum.await().takeIf { it.success }?.let { lastCarNum = it.data.asMap()?.get("carNum").asString(it.data.asString()) }
        // A successful reply with non-map data clears the stored values to empty; a failed reply
        // keeps the earlier ones.
        kaipiao.await().takeIf { it.success }?.let { lastKaipiao = it.data.asMap().orEmpty() }
        salePeriod.await().takeIf { it.success }?.let { lastSalePeriod = it.data.asMap().orEmpty() }
        val defaults = location.await()
        val values = mutableMapOf<String, Any?>()
        // Defaults only fill blanks: a route bill that already has a carLocation keeps it.
        if (detailMap["carLocation"].asString().isBlank() && defaults.carLocation.isNotBlank()) values["carLocation"] = defaults.carLocation
        if (detailMap["licenseAttribution"].asString().isBlank() && defaults.licenseAttribution.isNotBlank()) {
            values["licenseAttribution"] = defaults.licenseAttribution
        }
        // All sale-period keys are copied at once, and only when the bill has no salePeriod yet.
        if (lastSalePeriod.isNotEmpty() && detailMap["salePeriod"].asString().isBlank()) values.putAll(lastSalePeriod)
        var clipboardVin = false
        // Trimmed and uppercased before matching, so lowercase or padded text still matches.
        val copied = Uni.getClipboardData().trim().uppercase()
        // The pattern takes exactly 17 characters from A–Z and 0–9, without I, O and Q. A VIN
        // already in the bill is never replaced.
        if (bill.carVIN.isBlank() && VIN_PATTERN.matches(copied)) {
            values["carVIN"] = copied
            // Remembered so that the page exit can clear the clipboard only if it still holds this
            // VIN.
            autoClipboardVin = copied
            clipboardVin = true
        }
        // Awaited before applying, so the items request has finished before applied is computed.
        items.await()
        // One merge for all defaults, and no markModified call, so the defaults do not count as
        // user edits. An empty map rebuilds the model from the record without changing any value.
        applyValues(values)
        // applied is true when any default field was set or any auto-book items are held.
        CreateBillInitializationResult(applied = values.isNotEmpty() || autoBookItems.isNotEmpty(), autoClipboardVinApplied = clipboardVin)
    }

    /** 并行刷新页面辅助数据（flags 位：1 成员权限，2 菜单顺序，4 置顶菜单） */
    suspend fun refreshPageAuxiliaryData(flags: Int): Boolean = coroutineScope {
        // The ids are read once at the start, so a bill change during the requests does not alter
        // which bill the top-menu job uses.
        val bookId = currentBookId()
        val billId = bill.billId
        val jobs = buildList {
            // Example: flags 5 (1 + 4) loads the member and the top menus but not the menu order.
            // Flag 4 on an unsaved bill adds no job.
            if (flags and 1 != 0) add(async { loadMember(bookId) })
            // this is the async block's own CoroutineScope, passed along with three attempts.
            if (flags and 2 != 0) add(async { menuJob(this, 3, bookId) })
            if (flags and 4 != 0 && billId > 0L) add(async { topMenusJob(this, 3, billId, bookId) })
        }
        // true only if every started job returned true. With no jobs (flags 0), all on the empty
        // list gives true.
        jobs.map { it.await() }.all { it }
    }

    private suspend fun loadMember(bookId: Long): Boolean {
        // Sends no request for a missing book, and member keeps its earlier value in that case.
        if (bookId <= 0L) return false
        val userId = currentUserId()
        // firstOrNull gives null when the caller is not among the book's contacts, which removes
        // every member-flag right.
        member = bookContactService.getContacts(bookId).firstOrNull { it.userId == userId }
        return member != null
    }

    /** 最多尝试 maxAttempts 次，两次之间稍作等待；block 返回 true 即停止 */
    internal suspend fun retryAuxiliary(maxAttempts: Int, block: suspend () -> Boolean): Boolean {
        // At least one attempt is made, even when maxAttempts is 0 or negative.
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            if (runCatching { block() }.getOrDefault(false)) return true
            // No wait follows the last attempt, and each gap is 300 ms longer than the one before.
            // Example: maxAttempts 3 with every attempt failing waits 300 ms, then 600 ms, then
            // stops, 900 ms of waiting in total.
            if (attempt < maxAttempts - 1) delay(300L * (attempt + 1))
        }
        // Reached only when no attempt returned true. The return true inside repeat leaves the
        // whole function because repeat is inline, and a block that throws counts as a failed
        // attempt.
        return false
    }

    internal suspend fun requestAuxiliaryData(url: String, params: Map<String, Any?>): AuxiliaryDataResult {
        val response = httpManager.post<Map<String, Any?>>(url, params)
        // data keeps whatever type the reply holds; callers convert it with asMap, asList or
        // asStringList.
        return if (response.responseCode() == 200) AuxiliaryDataResult(true, response["data"]) else AuxiliaryDataResult(false)
    }

    internal suspend fun requestAuxiliaryDataWithRetry(url: String, params: Map<String, Any?>, maxAttempts: Int): AuxiliaryDataResult {
        // Ref.ObjectRef is a mutable holder that the retry block fills. It starts as a failed
        // result, and that failed result is what comes back if no attempt sets it.
        val result = Ref.ObjectRef<AuxiliaryDataResult>().apply { element = AuxiliaryDataResult(false) }
        retryAuxiliary(maxAttempts) { requestAuxiliaryDataWithRetry(result, url, params) }
        return result.element
    }

    /** 新建账单的默认车辆位置与上牌地：取账本设置 */
    internal suspend fun resolveCreateDefaultLocations(): CreateLocationDefaults {
        // Single attempt. A non-200 reply yields empty strings, which
        // initializeCreateBillParameters treats as no default.
        val result = requestAuxiliaryData(
            "accountBook/get/defaultLocation",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId())
        )
        val data = result.data.asMap().orEmpty()
        return CreateLocationDefaults(data["carLocation"].asString(), data["licenseAttribution"].asString())
    }

    /** 读取账本自动记账项目；编辑已有账单时不写入账单 */
    internal suspend fun loadAutoBookItemsForCreate(bookId: Long, userId: Long, maxAttempts: Int, isEdit: Boolean): Boolean {
        // The guard returns false without sending a request.
        if (bookId <= 0L || userId <= 0L) return false
        // A null from retryFetch returns false and leaves autoBookItems as it was.
        val items = retryFetch(maxAttempts) { bookItemsService.getCarCostItems(bookId) } ?: return false
        autoBookItems = items
        // For a saved bill the items stay in autoBookItems only. saveBill sends the tempValues
        // copy, and only when creating.
        if (!isEdit) tempValues["autoBookItems"] = items
        return true
    }

    /**
     * Three attempts; isEdit follows whether the bill has been saved.
     */
    suspend fun loadAutoBookItemsForCreate(): Boolean =
        loadAutoBookItemsForCreate(currentBookId(), currentUserId(), 3, bill.billId > 0L)

    suspend fun reloadAutoBookItems(): Boolean = loadAutoBookItemsForCreate()

    private suspend fun <T> retryFetch(maxAttempts: Int, block: suspend () -> T): T? {
        var value: T? = null
        // Stops at the first call that does not throw and keeps that call's value, even when the
        // value is null. If every attempt throws, the result is null.
        retryAuxiliary(maxAttempts) { value = block(); true }
        return value
    }

    /** 车辆描述模板 */
    suspend fun getIntroduceTemplate(index: Int): String {
        // The cache key joins book and index. Example: book 7 with index 2 gives "7:2"; switching
        // to index 3 or to another book sends a new request.
        val key = "${currentBookId()}:$index"
        // An empty cached list is not trusted, so an empty result leads to another request on the
        // next call.
        if (introduceTemplates.isEmpty() || introduceTemplatesKey != key) {
            val result = requestAuxiliaryData(
                "accountBook/get/customIntroduce",
                mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "type" to index)
            )
            introduceTemplates = result.data.asStringList()
            introduceTemplatesKey = key
        }
        // The same index picks the entry from the returned list; an index past the end gives empty
        // text.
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
        // On failure billMenuList keeps its earlier order.
        if (!result.success) return false
        // The comparator orders the raw entries, then menuName drops entries without a usable name
        // before normalizing.
        val raw = result.data.asList()
        // No order saved yet: the list stays empty so the menus take their default order.
        billMenuList = if (raw.isEmpty()) emptyList() else normalizeBillMenuList(raw.sortedWith(BillServiceParseBillMenuListComparator<Any?>(raw)).mapNotNull { it.menuName() })
        return true
    }

    @JvmName("getBillMenuListCall") fun getBillMenuList(): List<String> = billMenuList

    /** 统一旧名称、去掉违章查询与重复项，并把缺少的菜单补到约定位置之后 */
    fun normalizeBillMenuList(source: List<String>): List<String> {
        // Names are trimmed, and the old names 备忘录, 车辆提醒 and 违章记录 become 公共便签, 设置提醒 and 违章查询. The
        // filter then removes 违章查询, the renamed entry included, along with blanks and duplicates.
        val list = source.map {
            when (it.trim()) {
                "备忘录" -> "公共便签"
                "车辆提醒" -> "设置提醒"
                "违章记录" -> "违章查询"
                else -> it.trim()
            }
        }.filter { it.isNotBlank() && it != "违章查询" }.distinct().toMutableList()
        // Pairs run in order, so a name inserted earlier can anchor a later one; when the anchor
        // is missing, the name goes to the end. Example: ["设置利润", "公共便签"] becomes 设置利润, 车辆账单, 签合同,
        // 出入库申请, 开发票, 公共便签, 个人便签, 出险记录, 里程记录, 电池报告, 车险计算, 车贷计算, 计算器.
        listOf(
            "签合同" to "设置利润", "出入库申请" to "签合同", "开发票" to "出入库申请", "个人便签" to "公共便签",
            "车辆账单" to "设置利润", "出险记录" to "删除车辆", "里程记录" to "出险记录", "电池报告" to "里程记录",
            "车险计算" to "电池报告", "车贷计算" to "车险计算", "计算器" to "车贷计算",
        ).forEach { (name, anchor) ->
            if (name !in list) {
                // The anchor is looked up again for each pair, because every insert shifts the
                // positions after it.
                val at = list.indexOf(anchor)
                if (at >= 0) list.add(at + 1, name) else list.add(name)
            }
        }
        // Each of the eleven listed names is present in the result, so even an empty source gives
        // eleven entries. refreshBillMenus avoids this by not normalizing an empty server list.
        return list
    }

    /** 排序页返回的菜单顺序写回并保存 */
    suspend fun updateBillMenuSort(payload: Any): BillOperationResult {
        // Accepts a list, or a map holding the list under list or menus. A map with neither key,
        // or any other value, becomes an empty list.
        val raw = (payload.asMap()?.let { it["list"] ?: it["menus"] } ?: payload).asList()
        // An empty list still normalizes to the eleven fixed names, so the order sent to the
        // server is never empty.
        val next = normalizeBillMenuList(raw.sortedWith(BillServiceParseSortedBillMenuListComparator<Any?>(raw)).mapNotNull { it.menuName() })
        val response = httpManager.post<Map<String, Any?>>(
            "bill/sort/menus",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "menus" to next)
        )
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage("保存失败"))
        // The local order changes only after the server accepts the new one.
        billMenuList = next
        return BillOperationResult(true, response.apiMessage("保存成功"))
    }

    /**
     * For a map, itemName wins over name; a plain value is its own name. Blank names become null,
     * and mapNotNull drops them.
     */
    private fun Any?.menuName(): String? = (asMap()?.let { it["itemName"] ?: it["name"] } ?: this)?.asString()?.takeIf { it.isNotBlank() }

    /** 置顶菜单开关 */
    fun getTopMenus(): Boolean = topMenus

    /** 按账本通讯录中本人的 topMenus 设置同步置顶菜单 */
    internal suspend fun syncTopMenusByBookContacts(billId: Long, bookId: Long): Boolean {
        // A call for a bill that is no longer current returns true, with nothing left to do. A
        // missing book for the current bill returns false.
        if (billId != bill.billId || bookId <= 0L) return billId != bill.billId
        val userId = currentUserId()
        val me = bookContactService.getContacts(bookId).firstOrNull { it.userId == userId } ?: return false
        member = me
        // A blank setting means pinned. Otherwise the setting is parsed with true as the fallback,
        // so only a value that asBoolean reads as false unpins.
        topMenus = me.topMenus.isBlank() || me.topMenus.asBoolean(true)
        return true
    }

    /**
     * Sends the current topMenus value as it is; it does not flip it.
     */
    suspend fun updateTopMenus(): BillOperationResult {
        val response = httpManager.post<Map<String, Any?>>(
            "accountBook/set/topMenus",
            mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "topMenus" to topMenus)
        )
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage("设置失败"))
        return BillOperationResult(true, response.apiMessage("设置成功"), mapOf("topMenus" to topMenus))
    }

    suspend fun toggleTopMenus(): BillOperationResult {
        // Flipped before the request so that updateTopMenus sends the new value, then flipped back
        // if the server rejects it. Example: true becomes false and false is sent; on failure the
        // value is true again.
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
        // Checked before any request: without view rights nothing is posted and no loading dialog
        // appears.
        if (!overviewAuth()) return BillSaveResult(message = "您暂无权限修改此车辆")
        // Create versus modify follows the detail that was passed in, not the current bill.
        val creating = detail.billId <= 0L
        // Later maps win: first the record, then the detail's model fields, then the user, book,
        // mustCarId, target and autoBookItems entries. When modifying, autoBookItems goes as null.
        val data = detailMap + detail.toPlainMap() + mapOf(
            "userId" to currentUserId(), "bookId" to currentBookId(), "mustCarId" to mustCarId,
            "target" to targetParams(), "autoBookItems" to tempValues["autoBookItems"].takeIf { creating },
        )
        return try {
            // silent skips the loading dialog, and the finally block hides it only in the same
            // case, so show and hide stay paired.
            if (!silent) Uni.showLoading("保存中...")
            val response = httpManager.post<Map<String, Any?>>(if (creating) "bill/create?" else "bill/modify?", data)
            // This return still runs the finally block, so the loading dialog closes on a rejected
            // save too.
            if (response.responseCode() != 200) return BillSaveResult(message = response.apiMessage("保存失败"))
            val saved = response.mapValue("data").orEmpty()
            // The server's reply is laid over the record and the detail, so any field it returns
            // wins over the values that were sent.
            detailMap = detailMap + detail.toPlainMap() + saved
            bill = detailMap.toBillDetail()
            // mustCarId is cleared only after a successful save, so a failed save still asks the
            // server to match the car model again.
            mustCarId = false
            // Takes a new baseline from the saved state, which also clears the unsaved-edits flag.
            captureCurrentBillBaseline()
            // Registers this instance under the bill id, which may be new after a create.
            serviceRegistry.setBillService(bill.billId, this)
            // A new bill is added to the stock list; an existing one is refreshed.
            if (creating) billRefreshService.addBillStock(bill) else billRefreshService.refreshBill(bill.billId)
            BillSaveResult(true, bill, response.apiMessage("保存成功"))
        } catch (e: Exception) {
            // Any exception ends here with a generic network message.
            logger.error("[BillService] saveBill error", e.message)
            BillSaveResult(message = "网络异常，请稍后再试")
        } finally {
            if (!silent) Uni.hideLoading()
        }
    }

    /**
     * Saves the current bill and shows the loading dialog.
     */
    suspend fun save(): BillSaveResult = saveBill(bill, false)

    /** 修改后重新读取账单，保留页面内的临时值 */
    suspend fun refreshBillByModify() {
        // Unsaved bills are skipped. The Result is not checked, so a failed reload leaves the bill
        // as it was, and tempValues are not touched.
        if (bill.billId > 0L) getBillDetail(bill.billId, currentUserId(), currentBookId())
    }

    /**
     * baseParams come first, so a key in extra with the same name, such as billId, replaces it. An
     * exception is logged with the url and gives null.
     */
    private suspend fun post(url: String, extra: Map<String, Any?>): Map<String, Any?>? =
        runCatching { httpManager.post<Map<String, Any?>>(url, baseParams() + extra) }
            .onFailure { logger.error("[BillService] $url error", it.message) }
            .getOrNull()

    private suspend fun operation(url: String, extra: Map<String, Any?> = emptyMap(), fallback: String): BillOperationResult {
        // A null from post means the request threw.
        val response = post(url, extra) ?: return BillOperationResult(false, "网络异常，请稍后再试")
        if (response.responseCode() != 200) return BillOperationResult(false, response.apiMessage(fallback))
        // The success message falls back to empty text. Null values are dropped from data so that
        // the map fits Map<String, Any>.
        return BillOperationResult(true, response.apiMessage(""), response.mapValue("data")?.filterValues { it != null }?.mapValues { it.value!! })
    }

    /** 成功时把 values 写回账单 */
    private suspend fun modify(url: String, values: Map<String, Any?>): Boolean {
        // A bill that is not yet saved changes only locally and reports success, without any
        // request.
        if (bill.billId <= 0L) {
            applyValues(values)
            return true
        }
        val response = post(url, values) ?: return false
        // On failure the local bill is left unchanged.
        if (response.responseCode() != 200) return false
        applyValues(values)
        // The lists are refreshed only after a change on the server.
        billRefreshService.refreshBill(bill.billId)
        return true
    }

    suspend fun deleteBill(): BillOperationResult {
        // Posts only the base user, book and bill ids.
        val result = operation("bill/delete?", fallback = "删除失败")
        if (result.success) {
            // Removed from both the stock list and the sold list.
            billRefreshService.delBillStock(bill.billId)
            billRefreshService.delBillSold(bill.billId)
        }
        return result
    }

    /** 退库 / 还原（按当前退库状态切换） */
    suspend fun exitStock(): BillOperationResult {
        // The current state is read from the record, where 1 means exited. Example: exitStatus 1
        // posts bill/rein and sets 0; any other value posts bill/exit and sets 1.
        val exited = detailMap["exitStatus"].asInt() == 1
        val result = operation(if (exited) "bill/rein?" else "bill/exit?", fallback = "操作失败")
        if (result.success) {
            applyValues(mapOf("exitStatus" to if (exited) 0 else 1))
            billRefreshService.refreshBill(bill.billId)
        }
        return result
    }

    suspend fun switchExitStatus(): BillOperationResult = exitStock()

    suspend fun assessToStock(): BillOperationResult {
        // Sends status 库存 for the current bill; on success the stock list is reloaded as a whole.
        val result = operation("bill/update/status_target", mapOf("status" to "库存"), "发送失败")
        if (result.success) billRefreshService.reloadStock()
        return result
    }

    suspend fun modifyStatus(saleStatus: String): Boolean = modify("bill/modify/saleStatus", mapOf("saleStatus" to saleStatus))

    /**
     * Sends the record's current profit value unchanged; on success modify writes that same value
     * back.
     */
    suspend fun switchProfit(): Boolean = modify("bill/modify/profit?", mapOf("profit" to detailMap["profit"].asString()))

    suspend fun saveSalePeriod(value: String): Boolean = modify("bill/modify/salePeriod", mapOf("salePeriod" to value))

    suspend fun modifyVin(vin: String): Boolean = modify("bill/modify/vin", mapOf("carVIN" to vin))

    suspend fun submitDeposit(depositLabel: String, depositPerson: String, depositPersonId: Long, billId: Long): Boolean {
        // Refuses a call for a bill that is not the current one, so a late callback cannot write
        // into a different bill.
        if (billId != bill.billId) return false
        return modify(
            "bill/modify/depositLabel",
            mapOf("depositLabel" to depositLabel, "depositPerson" to depositPerson, "depositPersonId" to depositPersonId)
        )
    }

    suspend fun modifyDepositLabelStatus(billId: Long): Boolean {
        if (billId != bill.billId) return false
        // Sends the opposite of the record's showDepositLabel; on success modify writes that new
        // value back.
        return modify("bill/modify/depositLabelStatus", mapOf("showDepositLabel" to !detailMap["showDepositLabel"].asBoolean()))
    }

    /** 到期提醒开关（年检、交强险、商业险） */
    suspend fun modifyTipStatus(typeName: String, tipState: String, itemName: String): Boolean {
        // Only the server is updated; the bill's tip fields are not changed locally.
        val response = post("bill/modify/tipStatus", mapOf("type" to typeName, "tipState" to tipState, "itemName" to itemName))
        return response?.responseCode() == 200
    }

    /** actionType 0 切换员工可见，1 切换客户可见 */
    private suspend fun toggleShowStatus(url: String, staffKey: String, customerKey: String, actionType: Int): Boolean {
        // actionType 0 picks the staff key, and any other value picks the customer key.
        val key = if (actionType == 0) staffKey else customerKey
        val next = !detailMap[key].asBoolean()
        // Both the new value and type go through modify, so both are written into the record on
        // success. Example: actionType 1 with showCustomerBattery false sends showCustomerBattery
        // true and type 1.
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
        // The four visibility keys are read from the merged record, so values changed only locally
        // are included.
        val keys = listOf("showStaffMaintain", "showCustomerMaintain", "showStaffMileagerecord", "showCustomerMileagerecord")
        val plain = plainBill()
        val response = post("accountBook/set/record/permission", keys.associateWith { plain[it] })
        // The bill itself is not changed by this call.
        return response?.responseCode() == 200
    }

    // ==================== 校验 ====================

    /** 同账本中使用该车架号的账单（billId、status、bookId）；无重复时为空 Map */
    suspend fun checkVin(vin: String, billId: Long = bill.billId, bookId: Long = currentBookId()): Map<String, Any> {
        // A blank VIN gives an empty map without sending a request.
        if (vin.isBlank()) return emptyMap()
        val response = httpManager.post<Map<String, Any?>>(
            "bill/check/vin/v2",
            mapOf("userId" to currentUserId(), "bookId" to bookId, "billId" to billId, "carVIN" to vin)
        )
        // A non-200 reply also gives an empty map.
        if (response.responseCode() != 200) return emptyMap()
        // Null values are dropped so that the map fits Map<String, Any>.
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
        // The bill's own id counts as no duplicate. Example: checking bill 8 when the server names
        // bill 8 gives 0; naming bill 9 gives 9.
        return response.mapValue("data")?.get("billId").asLong().takeIf { it != billId } ?: 0L
    }

    /** 车架号解析车型，结果写回账单 */
    fun decodeVin(onSuccess: () -> Unit, onError: (() -> Unit)?) {
        // Only the length is checked here, not the character pattern used for the clipboard. A
        // wrong length calls onError at once, on the caller's thread.
        val vin = bill.carVIN.trim()
        if (vin.length != 17) {
            onError?.invoke()
            return
        }
        // The request runs in the IO scope and decodeVin returns immediately.
        scope.launch {
            val data = runCatching {
                httpManager.post<Map<String, Any?>>("car/query/vin", mapOf("userId" to currentUserId(), "vin" to vin))
            }.getOrNull()?.takeIf { it.responseCode() == 200 }?.mapValue("data")
            // Model updates and both callbacks run on the main thread.
            withContext(Dispatchers.Main) {
                if (data != null) {
                    // The decoded fields are merged over the bill and count as an unsaved edit.
                    applyValues(data)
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
        // A network error and a non-200 reply both return null. A 200 reply without data gives an
        // empty map, so callers can tell no match apart from a failed check.
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/check/vin/v2",
                mapOf("userId" to currentUserId(), "bookId" to bookId, "billId" to billId, "carVIN" to vin, "assess" to assess)
            )
        }.getOrNull() ?: return null
        return if (response.responseCode() == 200) response.mapValue("data").orEmpty() else null
    }

    /**
     * Sends from the current user and the current book.
     */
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
        // Invalid ids return a failure without sending a request; sourceBookId is not checked.
        if (userId <= 0L || billId <= 0L || targetBookId <= 0L) return BillOperationResult(false, "参数异常")
        // A request that throws becomes a network-error result.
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
        // reportId defaults to the record's detectionReportId, read at the time of the call.
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/get/detectionReport",
                mapOf("userId" to currentUserId(), "bookId" to currentBookId(), "billId" to billId, "reportId" to reportId)
            )
        }.getOrNull()
        // Any failure returns an empty DetectionReportData.
        val data = response?.takeIf { it.responseCode() == 200 }?.mapValue("data") ?: return DetectionReportData()
        // Each group entry keeps its status and its item maps, with null values removed from the
        // maps.
        fun items(key: String) = data.listValue(key).map { item ->
            DetectionReportItem(item["status"].asString(), item.listValue("items").map { m -> m.filterValues { it != null }.mapValues { it.value!! } })
        }
        // The skeleton, water and fire groups are read from the keys of those names.
        return DetectionReportData(data["skeletonImg"].asString(), data["facadeImg"].asString(), items("skeleton"), items("water"), items("fire"))
    }

    /** 重新读取合车信息；当前账单已不是该账单时算完成 */
    suspend fun refreshHecheFromServer(billId: Long): Boolean {
        // A bill that is no longer current counts as done, with no request sent.
        if (billId != bill.billId) return true
        val raw = getRawBillDetail(billId, currentBookId()) ?: return false
        // Only keys starting with heche, such as hecheStatus and hecheList, are merged; every
        // other field in the fresh detail is ignored.
        val heche = raw.filterKeys { it.startsWith("heche") }
        applyValues(heche)
        return true
    }

    /** 车辆账单页的数据（导出前读取）；失败时为 null */
    suspend fun exportCarData(): Map<String, Any?>? {
        val response = post("bill/get/export/data", emptyMap()) ?: return null
        // A 200 reply without data falls back to the local merged record; a failure gives null.
        return if (response.responseCode() == 200) response.mapValue("data") ?: plainBill() else null
    }

    /**
     * A failure and an empty reply both give an empty map, and null values are dropped.
     */
    suspend fun getExportData(): Map<String, Any> =
        (exportCarData() ?: emptyMap()).filterValues { it != null }.mapValues { it.value!! }

    // ==================== 相册 ====================

    suspend fun saveAlbumImages(group: String, images: List<BillAlbumAddImageItem>, billId: Long): Boolean {
        // Nothing is sent for an unsaved bill or an empty image list.
        if (billId <= 0L || images.isEmpty()) return false
        val params = BillAlbumAddImagesParams(currentUserId(), currentBookId(), billId, group, images)
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "bill/add/images",
                mapOf(
                    "userId" to params.userId, "bookId" to params.bookId, "billId" to params.billId, "imgType" to params.imgType,
                    "imgList" to params.imgList.map {
                        // Each image is flattened into a map, with width and height nested under
                        // info.
                        mapOf(
                            "sortIndex" to it.sortIndex, "url" to it.url, "type" to it.type, "origin" to it.origin, "remarks" to it.remarks,
                            "info" to mapOf("width" to it.info.width, "height" to it.info.height),
                        )
                    },
                )
            )
        }.getOrNull() ?: return false
        if (response.responseCode() != 200) return false
        // Refreshes the lists for the given billId, which need not be the current bill.
        billRefreshService.refreshBill(billId)
        return true
    }

    suspend fun setAlbumImageRemarks(group: String, url: String, typeIndex: Int, remarks: String, billId: Long): Boolean {
        if (billId <= 0L) return false
        // The billId in extra replaces the one from baseParams, so the given bill is targeted even
        // when another bill is current.
        val response = post("bill/modify/imageRemarks", mapOf("billId" to billId, "imgType" to group, "url" to url, "type" to typeIndex, "remarks" to remarks))
        return response?.responseCode() == 200
    }

    suspend fun modifyAlbumImage(type: String, target: String, temp: String, billId: Long): Boolean {
        if (billId <= 0L) return false
        // Same billId replacement as for remarks; url and temp are passed as given.
        val response = post("bill/modify/image", mapOf("billId" to billId, "imgType" to type, "url" to target, "temp" to temp))
        return response?.responseCode() == 200
    }

    companion object {
        /**
         * Used only for the clipboard check.
         */
        private val VIN_PATTERN = Regex("^[A-HJ-NPR-Z0-9]{17}$")

        /**
         * Created on first access. by lazy synchronizes its initialization by default, so
         * concurrent first calls get one instance.
         */
        val instance: BillService by lazy { BillService() }

        /**
         * Renamed on the JVM because the instance property's getter already compiles to
         * getInstance.
         */
        @JvmName("getInstanceCall") fun getInstance(): BillService = instance

        /** 独立于共享实例的账单服务 */
        fun createPageInstance(): BillService = BillService()
    }
}

/**
 * Top-level alias of the shared instance, so callers can reach it without naming the companion.
 */
val billService: BillService = BillService.instance

/**
 * Renamed on the JVM because the getter of billService already compiles to getBillService.
 */
@JvmName("getBillServiceCall") fun getBillService() = billService

/**
 * Accepts a Kotlin list, an org.json JSONArray or JSON text. Invalid JSON text and any other type
 * give an empty list rather than an error.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> (0 until length()).map { opt(it) }
    is String -> runCatching { JSONArray(this).let { array -> (0 until array.length()).map { array.opt(it) } } }.getOrDefault(emptyList())
    else -> emptyList()
}

// The bill detail as the model's fields; the fields the model has no place for stay in BillService's record of the bill.

/** A saved policy comes as its object {name, value}: kept as its JSON text, as the policy page and the rows read it. */
private fun Any?.asPolicyText(): String = if (this is Map<*, *>) JSONObject(this).toString() else asString()

/**
 * Each field is read by key through an as* helper or converter, so a missing key gives that
 * helper's default instead of an error. Keys without a model field stay only in the map.
 */
internal fun Map<String, Any?>.toBillDetail(): BillDetail = BillDetail(
    billId = this["billId"].asLong(),
    bookId = this["bookId"].asLong(),
    billType = this["billType"].asString(),
    carType = this["carType"].asString(),
    carVIN = this["carVIN"].asString(),
    closed = this["closed"].asBoolean(),
    deleted = this["deleted"].asBoolean(),
    noAuthority = this["noAuthority"].asBoolean(),
    isAssess = this["isAssess"].asBoolean(),
    wholesaleFlag = this["wholesaleFlag"].asBoolean(),
    showCustomerDetection = this["showCustomerDetection"].asBoolean(),
    costList = listValue("costList").map { it.toCommonCostItem() },
    saleList = listValue("saleList").map { it.toCommonSaleItem() },
    costArray = this["costArray"].asStringList(),
    saleArray = this["saleArray"].asStringList(),
    carInfoType = this["carInfoType"].asString(),
    carBrandId = this["carBrandId"].asString(),
    carSeriesId = this["carSeriesId"].asString(),
    carId = this["carId"].asString(),
    carSystem = this["carSystem"].asString(),
    carMotor = this["carMotor"].asString(),
    carGearbox = this["carGearbox"].asString(),
    driveMode = this["driveMode"].asString(),
    energyType = this["energyType"].asString(),
    huandian = this["huandian"].asString(),
    environmentalStandard = this["environmentalStandard"].asString(),
    zuoweishu = this["zuoweishu"].asString(),
    referPrice = this["referPrice"].asString(),
    otherDescription = this["otherDescription"].asString(),
    carCode = this["carCode"].asString(),
    tagString = this["tagString"].asString(),
    truckType = this["truckType"].asString(),
    tonnageLevel = this["tonnageLevel"].asString(),
    truckActuator = this["truckActuator"].asString(),
    horsepower = this["horsepower"].asString(),
    motorBrand = this["motorBrand"].asString(),
    displacement = this["displacement"].asString(),
    truckGearbox = this["truckGearbox"].asString(),
    truckL = this["truckL"].asString(),
    truckW = this["truckW"].asString(),
    truckH = this["truckH"].asString(),
    rearAxle = this["rearAxle"].asString(),
    tractionWeight = this["tractionWeight"].asString(),
    truckSeating = this["truckSeating"].asString(),
    selfWeight = this["selfWeight"].asString(),
    ratedWeight = this["ratedWeight"].asString(),
    loadWeight = this["loadWeight"].asString(),
    containerLength = this["containerLength"].asString(),
    containerType = this["containerType"].asString(),
    trailerType = this["trailerType"].asString(),
    suspendType = this["suspendType"].asString(),
    axlesNumber = this["axlesNumber"].asString(),
    truckMeasure = this["truckMeasure"].asString(),
    agitatorTank = this["agitatorTank"].asString(),
    reductionGears = this["reductionGears"].asString(),
    attachedStatus = this["attachedStatus"].asBoolean(),
    attachedCompany = this["attachedCompany"].asString(),
    ctype = this["ctype"].asString(),
    motorPailiang = this["motorPailiang"].asString(),
    motorCooldown = this["motorCooldown"].asString(),
    motorCylinder = this["motorCylinder"].asString(),
    scrapDate = this["scrapDate"].asString(),
    carColor = this["carColor"].asString(),
    carNum = this["carNum"].asString(),
    carLabel = this["carLabel"].asString(),
    carLabelIds = this["carLabelIds"].asString(),
    carImage = this["carImage"].toImageList(),
    certificatesImage = this["certificatesImage"].toImageList(),
    drivingLicense = this["drivingLicense"].toDrivingLicense(),
    engineNumber = this["engineNumber"].asString(),
    licenseNumber = this["licenseNumber"].asString(),
    licenseAttribution = this["licenseAttribution"].asString(),
    useProperty = this["useProperty"].asString(),
    carLocation = this["carLocation"].asString(),
    carport = this["carport"].asString(),
    carportId = this["carportId"].asLong(),
    carportNumber = this["carportNumber"].asString(),
    keysCount = this["keysCount"].asString(),
    specialCar = this["specialCar"].asString(),
    vehicleMileage = this["vehicleMileage"].asString(),
    firstLicenceDate = this["firstLicenceDate"].asString(),
    departureDate = this["departureDate"].asString(),
    transferTimes = this["transferTimes"].asString(),
    showTransferTimes = this["showTransferTimes"].asBoolean(),
    registransferTimes = this["registransferTimes"].asString(),
    pledgeTimes = this["pledgeTimes"].asString(),
    annualInspection = this["annualInspection"].asString(),
    compulsoryInsurance = this["compulsoryInsurance"].asString(),
    compulsoryInsurancePolicy = this["compulsoryInsurancePolicy"].asPolicyText(),
    commercialInsurance = this["commercialInsurance"].asString(),
    commercialInsurancePolicy = this["commercialInsurancePolicy"].asPolicyText(),
    procedureMat = this["procedureMat"].asList().filterNotNull(),
    showTipBtn = this["showTipBtn"].asMap().orEmpty().let {
        // Passed by position, so this order must stay in line with the constructor's parameter
        // order; toPlainMap writes the values back by property name.
        ShowTipBtnInfo(
            it["annualInspection"].asBoolean(), it["salePeriod"].asBoolean(), it["commercialInsurance"].asBoolean(),
            it["procedureMat"].asBoolean(), it["compulsoryInsurance"].asBoolean(),
        )
    },
    carIntroduce = this["carIntroduce"].asString(),
    carStar = this["carStar"].asString(),
    conditionRemarks = this["conditionRemarks"].asString(),
    detectionStatus = this["detectionStatus"].asString(),
    detectionReportId = this["detectionReportId"].asLong(),
    zhongyunchuang = this["zhongyunchuang"].toZhongyunchuang(),
    zhongyunchuangCarstar = this["zhongyunchuangCarstar"].asString(),
    batteryReport = this["batteryReport"].asString(),
    showStaffBattery = this["showStaffBattery"].asBoolean(),
    showCustomerBattery = this["showCustomerBattery"].asBoolean(),
    maintenanceUrl = this["maintenanceUrl"].asString(),
    showStaffMaintain = this["showStaffMaintain"].asBoolean(),
    showCustomerMaintain = this["showCustomerMaintain"].asBoolean(),
    claimSettlement = this["claimSettlement"].asString(),
    showStaffMaintain2 = this["showStaffMaintain2"].asBoolean(),
    showCustomerMaintain2 = this["showCustomerMaintain2"].asBoolean(),
    mileagerecord = this["mileagerecord"].asString(),
    showStaffMileagerecord = this["showStaffMileagerecord"].asBoolean(),
    showCustomerMileagerecord = this["showCustomerMileagerecord"].asBoolean(),
    getCarDate = this["getCarDate"].asString(),
    getCarChannel = this["getCarChannel"].asString(),
    getCarChannelId = this["getCarChannelId"].asLong(),
    carOwnerInfo = this["carOwnerInfo"].asMap().orEmpty().let {
        // Also positional: hadWx is the one Boolean and imgList the one list among these
        // arguments.
        CarOwnerInfo(
            it["wx"].asString(), it["phone"].asString(), it["sex"].asString(), it["nickname"].asString(), it["wechat"].asString(),
            it["hadWx"].asBoolean(), it["remarks"].asString(), it["imgList"].asStringList(),
        )
    },
    getcarPersonId = this["getcarPersonId"].asLong(),
    getcarPersonInfo = this["getcarPersonInfo"].toPersonInfo(),
    portrait = this["portrait"].asMap().orEmpty().let {
        BillDetailPortrait(it["getcarPerson"].asString(), it["salePerson"].asString(), it["carStatusPerson"].asString())
    },
    assessDate = this["assessDate"].asString(),
    assessPerson = this["assessPerson"].asString(),
    assessId = this["assessId"].asLong(),
    assessPersonInfo = this["assessPersonInfo"].asMap()?.toPersonInfo(),
    estPrice = this["estPrice"].asString(),
    estPriceRemarks = this["estPriceRemarks"].asString(),
    servCosts = this["servCosts"].asInt(),
    servCostsRemarks = this["servCostsRemarks"].asString(),
    assessPrice = this["assessPrice"].asString(),
    assessPriceRemarks = this["assessPriceRemarks"].asString(),
    ownerPrice = this["ownerPrice"].asString(),
    ownerPriceRemarks = this["ownerPriceRemarks"].asString(),
    externalBiddingPrice = this["externalBiddingPrice"].asString(),
    staffMoney = this["staffMoney"].asString(),
    staffPrice = this["staffPrice"].asInt(),
    staffSaleMoney = this["staffSaleMoney"].asString(),
    staffRemarks = this["staffRemarks"].asString(),
    priceType = this["priceType"].asInt(),
    hallPriceType = this["hallPriceType"].asInt(),
    hallPrice = this["hallPrice"].asString(),
    floorPrice = this["floorPrice"].asString(),
    colleaguePrice = this["colleaguePrice"].asString(),
    wholesalePrice = this["wholesalePrice"].asString(),
    wholesaleDate = this["wholesaleDate"].asString(),
    storeRemarks = this["storeRemarks"].asString(),
    colleagueRemarks = this["colleagueRemarks"].asString(),
    wholesaleRemarks = this["wholesaleRemarks"].asString(),
    saleStatus = this["saleStatus"].asString(),
    saleDate = this["saleDate"].asString(),
    saleType = this["saleType"].asMap().orEmpty().let {
        // Positional like ShowTipBtnInfo; all five fields are read as text.
        SaleType(
            it["money"].asString(), it["downPayment"].asString(), it["monthlyMoney"].asString(), it["type"].asString(),
            it["loanCompany"].asString(),
        )
    },
    salePerson = this["salePerson"].asString(),
    salePersonId = this["salePersonId"].asString(),
    salePersonInfo = this["salePersonInfo"].toPersonInfo(),
    salePeriod = this["salePeriod"].asString(),
    salePeriodDate = this["salePeriodDate"].asString(),
    customer = this["customer"].toBillCustomer(),
    kaipiao = this["kaipiao"].asString(),
    kaipiaoId = this["kaipiaoId"].asLong(),
    depositLabel = this["depositLabel"].asString(),
    showDepositLabel = this["showDepositLabel"].asBoolean(),
    depositPerson = this["depositPerson"].asString(),
    depositPersonId = this["depositPersonId"].asLong(),
    exitStatus = this["exitStatus"].asInt(),
    exitDate = this["exitDate"].asString(),
    exitId = this["exitId"].asLong(),
    exitPersonInfo = this["exitPersonInfo"].asMap()?.toPersonInfo(),
    allCost = this["allCost"].toMoneyInfo(),
    allSale = this["allSale"].toMoneyInfo(),
    yingli = this["yingli"].toMoneyInfo(),
    lirun = this["lirun"].toMoneyInfo(),
    yeji = this["yeji"].toMoneyInfo(),
    ticheng = this["ticheng"].toMoneyInfo(),
    dijia = this["dijia"].asMap().orEmpty().let { DijiaInfo(it["showChengben"].asBoolean(), it["name"].asString(), it["value"].asDoubleValue()) },
    profit = this["profit"].asString(),
    remainProfit = this["remainProfit"].asDoubleValue(),
    profitSetting = this["profitSetting"].toProfitSetting(),
    hecheStatus = this["hecheStatus"].asBoolean(),
    hecheList = this["hecheList"].asList(),
    billAuthority = this["billAuthority"].toBillAuthority(),
    notepad = this["notepad"].toNotepad(),
    personalNotepad = this["personalNotepad"].toNotepad(),
)

/**
 * Writes the same keys that toBillDetail reads, apart from billAuthority. Nullable members such as
 * assessPersonInfo and exitPersonInfo become null entries, and those entries replace the record's
 * value when plainBill lays this map over detailMap.
 */
internal fun BillDetail.toPlainMap(): Map<String, Any?> = mapOf(
    "billId" to billId,
    "bookId" to bookId,
    "billType" to billType,
    "carType" to carType,
    "carVIN" to carVIN,
    "closed" to closed,
    "deleted" to deleted,
    "noAuthority" to noAuthority,
    "isAssess" to isAssess,
    "wholesaleFlag" to wholesaleFlag,
    "showCustomerDetection" to showCustomerDetection,
    "costList" to costList.map { it.toPlainMap() },
    "saleList" to saleList.map { it.toPlainMap() },
    "costArray" to costArray,
    "saleArray" to saleArray,
    "carInfoType" to carInfoType,
    "carBrandId" to carBrandId,
    "carSeriesId" to carSeriesId,
    "carId" to carId,
    "carSystem" to carSystem,
    "carMotor" to carMotor,
    "carGearbox" to carGearbox,
    "driveMode" to driveMode,
    "energyType" to energyType,
    "huandian" to huandian,
    "environmentalStandard" to environmentalStandard,
    "zuoweishu" to zuoweishu,
    "referPrice" to referPrice,
    "otherDescription" to otherDescription,
    "carCode" to carCode,
    "tagString" to tagString,
    "truckType" to truckType,
    "tonnageLevel" to tonnageLevel,
    "truckActuator" to truckActuator,
    "horsepower" to horsepower,
    "motorBrand" to motorBrand,
    "displacement" to displacement,
    "truckGearbox" to truckGearbox,
    "truckL" to truckL,
    "truckW" to truckW,
    "truckH" to truckH,
    "rearAxle" to rearAxle,
    "tractionWeight" to tractionWeight,
    "truckSeating" to truckSeating,
    "selfWeight" to selfWeight,
    "ratedWeight" to ratedWeight,
    "loadWeight" to loadWeight,
    "containerLength" to containerLength,
    "containerType" to containerType,
    "trailerType" to trailerType,
    "suspendType" to suspendType,
    "axlesNumber" to axlesNumber,
    "truckMeasure" to truckMeasure,
    "agitatorTank" to agitatorTank,
    "reductionGears" to reductionGears,
    "attachedStatus" to attachedStatus,
    "attachedCompany" to attachedCompany,
    "ctype" to ctype,
    "motorPailiang" to motorPailiang,
    "motorCooldown" to motorCooldown,
    "motorCylinder" to motorCylinder,
    "scrapDate" to scrapDate,
    "carColor" to carColor,
    "carNum" to carNum,
    "carLabel" to carLabel,
    "carLabelIds" to carLabelIds,
    "carImage" to carImage.toPlainMap(),
    "certificatesImage" to certificatesImage.toPlainMap(),
    "drivingLicense" to drivingLicense.toPlainMap(),
    "engineNumber" to engineNumber,
    "licenseNumber" to licenseNumber,
    "licenseAttribution" to licenseAttribution,
    "useProperty" to useProperty,
    "carLocation" to carLocation,
    "carport" to carport,
    "carportId" to carportId,
    "carportNumber" to carportNumber,
    "keysCount" to keysCount,
    "specialCar" to specialCar,
    "vehicleMileage" to vehicleMileage,
    "firstLicenceDate" to firstLicenceDate,
    "departureDate" to departureDate,
    "transferTimes" to transferTimes,
    "showTransferTimes" to showTransferTimes,
    "registransferTimes" to registransferTimes,
    "pledgeTimes" to pledgeTimes,
    "annualInspection" to annualInspection,
    "compulsoryInsurance" to compulsoryInsurance,
    "compulsoryInsurancePolicy" to compulsoryInsurancePolicy,
    "commercialInsurance" to commercialInsurance,
    "commercialInsurancePolicy" to commercialInsurancePolicy,
    "procedureMat" to procedureMat,
    "showTipBtn" to mapOf(
        "annualInspection" to showTipBtn.annualInspection, "salePeriod" to showTipBtn.salePeriod,
        "commercialInsurance" to showTipBtn.commercialInsurance, "procedureMat" to showTipBtn.procedureMat,
        "compulsoryInsurance" to showTipBtn.compulsoryInsurance,
    ),
    "carIntroduce" to carIntroduce,
    "carStar" to carStar,
    "conditionRemarks" to conditionRemarks,
    "detectionStatus" to detectionStatus,
    "detectionReportId" to detectionReportId,
    "zhongyunchuang" to zhongyunchuang.toPlainMap(),
    "zhongyunchuangCarstar" to zhongyunchuangCarstar,
    "batteryReport" to batteryReport,
    "showStaffBattery" to showStaffBattery,
    "showCustomerBattery" to showCustomerBattery,
    "maintenanceUrl" to maintenanceUrl,
    "showStaffMaintain" to showStaffMaintain,
    "showCustomerMaintain" to showCustomerMaintain,
    "claimSettlement" to claimSettlement,
    "showStaffMaintain2" to showStaffMaintain2,
    "showCustomerMaintain2" to showCustomerMaintain2,
    "mileagerecord" to mileagerecord,
    "showStaffMileagerecord" to showStaffMileagerecord,
    "showCustomerMileagerecord" to showCustomerMileagerecord,
    "getCarDate" to getCarDate,
    "getCarChannel" to getCarChannel,
    "getCarChannelId" to getCarChannelId,
    "carOwnerInfo" to mapOf(
        "wx" to carOwnerInfo.wx, "phone" to carOwnerInfo.phone, "sex" to carOwnerInfo.sex, "nickname" to carOwnerInfo.nickname,
        "wechat" to carOwnerInfo.wechat, "hadWx" to carOwnerInfo.hadWx, "remarks" to carOwnerInfo.remarks, "imgList" to carOwnerInfo.imgList,
    ),
    "getcarPersonId" to getcarPersonId,
    "getcarPersonInfo" to getcarPersonInfo.toPlainMap(),
    "portrait" to mapOf("getcarPerson" to portrait.getcarPerson, "salePerson" to portrait.salePerson, "carStatusPerson" to portrait.carStatusPerson),
    "assessDate" to assessDate,
    "assessPerson" to assessPerson,
    "assessId" to assessId,
    "assessPersonInfo" to assessPersonInfo?.toPlainMap(),
    "estPrice" to estPrice,
    "estPriceRemarks" to estPriceRemarks,
    "servCosts" to servCosts,
    "servCostsRemarks" to servCostsRemarks,
    "assessPrice" to assessPrice,
    "assessPriceRemarks" to assessPriceRemarks,
    "ownerPrice" to ownerPrice,
    "ownerPriceRemarks" to ownerPriceRemarks,
    "externalBiddingPrice" to externalBiddingPrice,
    "staffMoney" to staffMoney,
    "staffPrice" to staffPrice,
    "staffSaleMoney" to staffSaleMoney,
    "staffRemarks" to staffRemarks,
    "priceType" to priceType,
    "hallPriceType" to hallPriceType,
    "hallPrice" to hallPrice,
    "floorPrice" to floorPrice,
    "colleaguePrice" to colleaguePrice,
    "wholesalePrice" to wholesalePrice,
    "wholesaleDate" to wholesaleDate,
    "storeRemarks" to storeRemarks,
    "colleagueRemarks" to colleagueRemarks,
    "wholesaleRemarks" to wholesaleRemarks,
    "saleStatus" to saleStatus,
    "saleDate" to saleDate,
    "saleType" to mapOf(
        "money" to saleType.money, "downPayment" to saleType.downPayment, "monthlyMoney" to saleType.monthlyMoney,
        "type" to saleType.type, "loanCompany" to saleType.loanCompany,
    ),
    "salePerson" to salePerson,
    "salePersonId" to salePersonId,
    "salePersonInfo" to salePersonInfo.toPlainMap(),
    "salePeriod" to salePeriod,
    "salePeriodDate" to salePeriodDate,
    "customer" to customer.toPlainMap(),
    "kaipiao" to kaipiao,
    "kaipiaoId" to kaipiaoId,
    "depositLabel" to depositLabel,
    "showDepositLabel" to showDepositLabel,
    "depositPerson" to depositPerson,
    "depositPersonId" to depositPersonId,
    "exitStatus" to exitStatus,
    "exitDate" to exitDate,
    "exitId" to exitId,
    "exitPersonInfo" to exitPersonInfo?.toPlainMap(),
    "allCost" to allCost.toPlainMap(),
    "allSale" to allSale.toPlainMap(),
    "yingli" to yingli.toPlainMap(),
    "lirun" to lirun.toPlainMap(),
    "yeji" to yeji.toPlainMap(),
    "ticheng" to ticheng.toPlainMap(),
    "dijia" to mapOf("showChengben" to dijia.showChengben, "name" to dijia.name, "value" to dijia.value),
    "profit" to profit,
    "remainProfit" to remainProfit,
    "profitSetting" to profitSetting.toPlainMap(),
    "hecheStatus" to hecheStatus,
    "hecheList" to hecheList,
    // billAuthority is left to the record: the service reads flags from it that the model has no place for.
    "notepad" to notepad.toPlainMap(),
    "personalNotepad" to personalNotepad.toPlainMap(),
)

/**
 * Numbers convert directly and text is parsed; anything else, or text that does not parse, gives
 * 0.0. Example: "12.5" gives 12.5 and "abc" gives 0.0.
 */
private fun Any?.asDoubleValue(): Double = (this as? Number)?.toDouble() ?: asString().toDoubleOrNull() ?: 0.0

/**
 * A value that is not a map fills both name and value with its text. Example: "300" gives name
 * "300" and value "300".
 */
private fun Any?.toItemMoney(): BillItemMoney = asMap()?.let { BillItemMoney(it["name"].asString(), it["value"].asString()) }
    ?: BillItemMoney(asString(), asString())

/**
 * userId stays text here, unlike PersonInfo, which holds it as a Long.
 */
private fun Any?.toItemPerson(): BillItemPerson = asMap().orEmpty().let {
    BillItemPerson(it["userId"].asString(), it["name"].asString(), it["portrait"].asString())
}

private fun Any?.toApprovalPerson(): BillApprovalPersonInfo = asMap().orEmpty().let {
    BillApprovalPersonInfo(it["name"].asString(), it["userId"].asString())
}

/**
 * A missing approval map yields an approval with each field at its helper's default. recheckStep
 * is read as an Int and flowId as a Long.
 */
private fun Any?.toApproval(): BillApprovalInfo = asMap().orEmpty().let {
    BillApprovalInfo(
        status = it["status"].asString(), flowId = it["flowId"].asLong(), flowName = it["flowName"].asString(),
        recheck = it["recheck"].asBoolean(), recheckStep = it["recheckStep"].asInt(), persons = it["persons"].asList().filterNotNull(),
        person1 = it["person1"].toApprovalPerson(), person2 = it["person2"].toApprovalPerson(), person3 = it["person3"].toApprovalPerson(),
        reply = it["reply"].asString(), remarks = it["remarks"].asString(), createTime = it["createTime"].asString(),
        charges = it["charges"].asBoolean(),
    )
}

/**
 * Voucher fields are mostly text; bsId and vid are read as Longs, and send and first as Booleans.
 */
private fun Any?.toVoucher(): BillVoucherInfo = asMap().orEmpty().let {
    BillVoucherInfo(
        send = it["send"].asBoolean(), jie = it["jie"].asString(), jieName = it["jieName"].asString(), dai = it["dai"].asString(),
        daiName = it["daiName"].asString(), setting = it["setting"].asString(), name = it["name"].asString(),
        money = it["money"].asString(), files = it["files"].asList().filterNotNull(), date = it["date"].asString(),
        bsId = it["bsId"].asLong(), vid = it["vid"].asLong(), first = it["first"].asBoolean(), bookset = it["bookset"].asString(),
    )
}

/**
 * Positional: phone, noMember, name, portrait, userId, remarks, the same order in which
 * PersonInfo.toPlainMap writes its keys.
 */
private fun Any?.toPersonInfo(): PersonInfo = asMap().orEmpty().let {
    PersonInfo(it["phone"].asString(), it["noMember"].asBoolean(), it["name"].asString(), it["portrait"].asString(), it["userId"].asLong(), it["remarks"].asString())
}

private fun Any?.toUpdated(): BillUpdatedInfo = asMap().orEmpty().let {
    BillUpdatedInfo(it["userId"].asString(), it["name"].asString(), it["date"].asString())
}

/**
 * isOffChildItem defaults to true and lastApproval to 未申请 when their keys are missing; the other
 * fields fall to their helpers' defaults.
 */
private fun Map<String, Any?>.toCommonCostItem(): CommonCostItem = CommonCostItem(
    costId = this["costId"].asLong(), costName = this["costName"].asString(), costAmount = this["costAmount"].asDoubleValue(),
    costTime = this["costTime"].asString(), name = this["name"].asString(), ownerId = this["ownerId"].asString(),
    owner = this["owner"].asString(), itemId = this["itemId"].asLong(), allMoney = this["allMoney"].toItemMoney(),
    payStatus = this["payStatus"].asString(), payer = this["payer"].toItemPerson(), payDate = this["payDate"].asString(),
    items = listValue("items").map {
        // Sub-items are built positionally, and each one carries its own approval and voucher.
        BillCostSubItem(
            it["itemId"].asLong(), it["money"].toItemMoney(), it["remainder"].toItemMoney(), it["payType"].asString(),
            it["payTypeId"].asLong(), it["payStatus"].asString(), it["payer"].toItemPerson(), it["payDate"].asString(),
            it["approval"].toApproval(), it["voucher"].toVoucher(),
        )
    },
    remarks = this["remarks"].asString(), type = this["type"].asString(), refund = this["refund"].asDoubleValue(),
    refundId = this["refundId"].asLong(), payUid = this["payUid"].asLong(), payType = this["payType"].asLong(),
    person = this["person"].toPersonInfo(), imgList = this["imgList"].asStringList(),
    isOffChildItem = this["isOffChildItem"].asBoolean(true), isSameGroup = this["isSameGroup"].asBoolean(),
    isSameGroupModify = this["isSameGroupModify"].asBoolean(), approval = this["approval"].toApproval(),
    lastApproval = this["lastApproval"].asString("未申请"), createTime = this["createTime"].asString(), updated = this["updated"].toUpdated(),
)

/**
 * Mirrors toCommonCostItem with the sale names saleStatus, payee and receiptDate, and uses the
 * same defaults.
 */
private fun Map<String, Any?>.toCommonSaleItem(): CommonSaleItem = CommonSaleItem(
    saleId = this["saleId"].asLong(), saleName = this["saleName"].asString(), saleAmount = this["saleAmount"].asDoubleValue(),
    saleTime = this["saleTime"].asString(), name = this["name"].asString(), ownerId = this["ownerId"].asString(),
    owner = this["owner"].asString(), itemId = this["itemId"].asLong(), allMoney = this["allMoney"].toItemMoney(),
    saleStatus = this["saleStatus"].asString(), payee = this["payee"].toItemPerson(), receiptDate = this["receiptDate"].asString(),
    items = listValue("items").map {
        // Sale sub-items add serviceCharge between remainder and payType.
        BillSaleSubItem(
            it["itemId"].asLong(), it["money"].toItemMoney(), it["remainder"].toItemMoney(), it["serviceCharge"].toItemMoney(),
            it["payType"].asString(), it["payTypeId"].asLong(), it["saleStatus"].asString(), it["payee"].toItemPerson(),
            it["receiptDate"].asString(), it["approval"].toApproval(), it["voucher"].toVoucher(),
        )
    },
    remarks = this["remarks"].asString(), type = this["type"].asString(), refund = this["refund"].asDoubleValue(),
    refundId = this["refundId"].asLong(), payUid = this["payUid"].asLong(), payType = this["payType"].asLong(),
    person = this["person"].toPersonInfo(), imgList = this["imgList"].asStringList(),
    isOffChildItem = this["isOffChildItem"].asBoolean(true), isSameGroup = this["isSameGroup"].asBoolean(),
    isSameGroupModify = this["isSameGroupModify"].asBoolean(), approval = this["approval"].toApproval(),
    lastApproval = this["lastApproval"].asString("未申请"), createTime = this["createTime"].asString(), updated = this["updated"].toUpdated(),
)

private fun BillItemMoney.toPlainMap() = mapOf("name" to name, "value" to value)

private fun BillItemPerson.toPlainMap() = mapOf("userId" to userId, "name" to name, "portrait" to portrait)

private fun BillApprovalPersonInfo.toPlainMap() = mapOf("name" to name, "userId" to userId)

/**
 * Nested persons become maps again; the persons list is passed through as it is.
 */
private fun BillApprovalInfo.toPlainMap() = mapOf(
    "status" to status, "flowId" to flowId, "flowName" to flowName, "recheck" to recheck, "recheckStep" to recheckStep,
    "persons" to persons, "person1" to person1.toPlainMap(), "person2" to person2.toPlainMap(), "person3" to person3.toPlainMap(),
    "reply" to reply, "remarks" to remarks, "createTime" to createTime, "charges" to charges,
)

private fun BillVoucherInfo.toPlainMap() = mapOf(
    "send" to send, "jie" to jie, "jieName" to jieName, "dai" to dai, "daiName" to daiName, "setting" to setting, "name" to name,
    "money" to money, "files" to files, "date" to date, "bsId" to bsId, "vid" to vid, "first" to first, "bookset" to bookset,
)

private fun PersonInfo.toPlainMap() =
    mapOf("phone" to phone, "noMember" to noMember, "name" to name, "portrait" to portrait, "userId" to userId, "remarks" to remarks)

/**
 * The key set mirrors toCommonCostItem, so parsing and writing stay symmetric. updated is written
 * inline as a map rather than through a helper.
 */
private fun CommonCostItem.toPlainMap(): Map<String, Any?> = mapOf(
    "costId" to costId, "costName" to costName, "costAmount" to costAmount, "costTime" to costTime, "name" to name,
    "ownerId" to ownerId, "owner" to owner, "itemId" to itemId, "allMoney" to allMoney.toPlainMap(), "payStatus" to payStatus,
    "payer" to payer.toPlainMap(), "payDate" to payDate,
    "items" to items.map {
        mapOf(
            "itemId" to it.itemId, "money" to it.money.toPlainMap(), "remainder" to it.remainder.toPlainMap(), "payType" to it.payType,
            "payTypeId" to it.payTypeId, "payStatus" to it.payStatus, "payer" to it.payer.toPlainMap(), "payDate" to it.payDate,
            "approval" to it.approval.toPlainMap(), "voucher" to it.voucher.toPlainMap(),
        )
    },
    "remarks" to remarks, "type" to type, "refund" to refund, "refundId" to refundId, "payUid" to payUid, "payType" to payType,
    "person" to person.toPlainMap(), "imgList" to imgList, "isOffChildItem" to isOffChildItem, "isSameGroup" to isSameGroup,
    "isSameGroupModify" to isSameGroupModify, "approval" to approval.toPlainMap(), "lastApproval" to lastApproval,
    "createTime" to createTime, "updated" to mapOf("userId" to updated.userId, "name" to updated.name, "date" to updated.date),
)

/**
 * Same layout as the cost version, with saleStatus, payee and receiptDate in place of the pay
 * fields.
 */
private fun CommonSaleItem.toPlainMap(): Map<String, Any?> = mapOf(
    "saleId" to saleId, "saleName" to saleName, "saleAmount" to saleAmount, "saleTime" to saleTime, "name" to name,
    "ownerId" to ownerId, "owner" to owner, "itemId" to itemId, "allMoney" to allMoney.toPlainMap(), "saleStatus" to saleStatus,
    "payee" to payee.toPlainMap(), "receiptDate" to receiptDate,
    "items" to items.map {
        // Includes serviceCharge, which cost sub-items do not have.
        mapOf(
            "itemId" to it.itemId, "money" to it.money.toPlainMap(), "remainder" to it.remainder.toPlainMap(),
            "serviceCharge" to it.serviceCharge.toPlainMap(), "payType" to it.payType, "payTypeId" to it.payTypeId,
            "saleStatus" to it.saleStatus, "payee" to it.payee.toPlainMap(), "receiptDate" to it.receiptDate,
            "approval" to it.approval.toPlainMap(), "voucher" to it.voucher.toPlainMap(),
        )
    },
    "remarks" to remarks, "type" to type, "refund" to refund, "refundId" to refundId, "payUid" to payUid, "payType" to payType,
    "person" to person.toPlainMap(), "imgList" to imgList, "isOffChildItem" to isOffChildItem, "isSameGroup" to isSameGroup,
    "isSameGroupModify" to isSameGroupModify, "approval" to approval.toPlainMap(), "lastApproval" to lastApproval,
    "createTime" to createTime, "updated" to mapOf("userId" to updated.userId, "name" to updated.name, "date" to updated.date),
)

/**
 * A missing map gives empty text for the name and 0.0 for the value.
 */
private fun Any?.toMoneyInfo(): MoneyInfo = asMap().orEmpty().let { MoneyInfo(it["name"].asString(), it["value"].asDoubleValue()) }

private fun MoneyInfo.toPlainMap() = mapOf("name" to name, "value" to value)

/**
 * first is kept as text; each list entry's fields fall to their helpers' defaults.
 */
private fun Any?.toImageList(): ImageList = asMap().orEmpty().let {
    ImageList(
        list = it.listValue("list").map { item ->
            ImageItem(item["sortIndex"].asInt(), item["type"].asInt(), item["url"].asString(), item["remarks"].asString())
        },
        first = it["first"].asString(),
    )
}

private fun ImageList.toPlainMap() = mapOf(
    "list" to list.map { mapOf("sortIndex" to it.sortIndex, "type" to it.type, "url" to it.url, "remarks" to it.remarks) },
    "first" to first,
)

/**
 * Twelve text fields passed by position, in the same order that toPlainMap writes their keys.
 */
private fun Any?.toDrivingLicense(): BillDetailDrivingLicense = asMap().orEmpty().let {
    BillDetailDrivingLicense(
        it["vin"].asString(), it["licenseAttribution"].asString(), it["plateNumber"].asString(), it["vehicleType"].asString(),
        it["useCharacter"].asString(), it["model"].asString(), it["engineNumber"].asString(), it["registerDate"].asString(),
        it["issueDate"].asString(), it["address"].asString(), it["owner"].asString(), it["imgUrl"].asString(),
    )
}

private fun BillDetailDrivingLicense.toPlainMap() = mapOf(
    "vin" to vin, "licenseAttribution" to licenseAttribution, "plateNumber" to plateNumber, "vehicleType" to vehicleType,
    "useCharacter" to useCharacter, "model" to model, "engineNumber" to engineNumber, "registerDate" to registerDate,
    "issueDate" to issueDate, "address" to address, "owner" to owner, "imgUrl" to imgUrl,
)

/**
 * uploadPerson is parsed from a nested map; a missing map gives a person with default fields.
 */
private fun Any?.toZhongyunchuang(): ZhongyunchuangInfo = asMap().orEmpty().let {
    ZhongyunchuangInfo(
        uploadPerson = it["uploadPerson"].asMap().orEmpty().let { person ->
            ZhongyunchuangUploadPerson(person["userId"].asLong(), person["name"].asString(), person["portrait"].asString())
        },
        uploadDate = it["uploadDate"].asString(), number = it["number"].asString(), link = it["link"].asString(),
        type = it["type"].asString(), organize = it["organize"].asString(), client = it["client"].asString(),
        clientPhone = it["clientPhone"].asString(), stockOperation = it["stockOperation"].asString(),
        skylightType = it["skylightType"].asString(), price = it["price"].asString(), remarks = it["remarks"].asString(),
    )
}

private fun ZhongyunchuangInfo.toPlainMap() = mapOf(
    "uploadPerson" to mapOf("userId" to uploadPerson.userId, "name" to uploadPerson.name, "portrait" to uploadPerson.portrait),
    "uploadDate" to uploadDate, "number" to number, "link" to link, "type" to type, "organize" to organize, "client" to client,
    "clientPhone" to clientPhone, "stockOperation" to stockOperation, "skylightType" to skylightType, "price" to price,
    "remarks" to remarks,
)

/**
 * Each profitDetails entry keeps its name, value, userId and profit; the values are parsed as
 * numbers.
 */
private fun Any?.toProfitSetting(): ProfitSetting = asMap().orEmpty().let {
    ProfitSetting(
        showProfit = it["showProfit"].asBoolean(), staffProfitPer = it["staffProfitPer"].asString(),
        staffProfitPer2 = it["staffProfitPer2"].asString(), staffProfitJoin = it["staffProfitJoin"].asInt(),
        staffProfitJoin2 = it["staffProfitJoin2"].asInt(),
        profitDetails = it.listValue("profitDetails").map { item ->
            ProfitDetail(item["name"].asString(), item["value"].asDoubleValue(), item["userId"].asLong(), item["profit"].asDoubleValue())
        },
        salePersonProfit = it["salePersonProfit"].asString(), getcarPersonProfit = it["getcarPersonProfit"].asString(),
        profitType = it["profitType"].asInt(),
    )
}

private fun ProfitSetting.toPlainMap() = mapOf(
    "showProfit" to showProfit, "staffProfitPer" to staffProfitPer, "staffProfitPer2" to staffProfitPer2,
    "staffProfitJoin" to staffProfitJoin, "staffProfitJoin2" to staffProfitJoin2,
    "profitDetails" to profitDetails.map { mapOf("name" to it.name, "value" to it.value, "userId" to it.userId, "profit" to it.profit) },
    "salePersonProfit" to salePersonProfit, "getcarPersonProfit" to getcarPersonProfit, "profitType" to profitType,
)

/**
 * Positional, with 24 arguments. Flags such as modifyPrice, getCost and modifyCost are not among
 * them, so the service's authority checks read those flags from the raw record.
 */
private fun Any?.toBillAuthority(): BillAuthority = asMap().orEmpty().let {
    BillAuthority(
        it["roles"].asList(), it["authorityTip"].asString(), it["modifyBasicInfo"].asBoolean(), it["staffSaleMoney"].asDoubleValue(),
        it["getHeche"].asBoolean(), it["coreStaffGetHeche"].asBoolean(), it["getcarPersonGetHeche"].asBoolean(),
        it["salePersonGetHeche"].asBoolean(), it["getSale"].asBoolean(), it["onlyAllowCoreStaffGetSale"].asBoolean(),
        it["getcarPersonGetSale"].asBoolean(), it["salePersonGetSale"].asBoolean(), it["getSaleMoney"].asBoolean(),
        it["coreStaffGetSaleMoney"].asBoolean(), it["getcarPersonGetSaleMoney"].asBoolean(), it["salePersonGetSaleMoney"].asBoolean(),
        it["onlyAllowStaffSale"].asBoolean(), it["onlyAllowCoreStaffSale"].asBoolean(), it["onlyAllowGetcarPersonSale"].asBoolean(),
        it["onlyAllowSalePersonSale"].asBoolean(), it["getMaintenance"].asBoolean(), it["coreStaffGetMaintenance"].asBoolean(),
        it["getcarPersonGetMaintenance"].asBoolean(), it["salePersonGetMaintenance"].asBoolean(),
    )
}

/**
 * The notepad person keeps only a name and a numeric userId.
 */
private fun Any?.toNotepad(): BillDetailNotepad = asMap().orEmpty().let {
    BillDetailNotepad(
        it["id"].asLong(), it["content"].asString(), it["imgList"].asStringList(),
        it["person"].asMap().orEmpty().let { person -> BillDetailNotepadPerson(person["name"].asString(), person["userId"].asLong()) },
        it["date"].asString(),
    )
}

private fun BillDetailNotepad.toPlainMap() = mapOf(
    "id" to id, "content" to content, "imgList" to imgList, "person" to mapOf("name" to person.name, "userId" to person.userId), "date" to date,
)

/**
 * Defaults for missing keys: type common, sex 男, targetType 账本, and a fixed text for
 * customerOrigin. The nested bill keeps only its billId.
 */
private fun Any?.toBillCustomer(): BillCustomer = asMap().orEmpty().let {
    BillCustomer(
        id = it["id"].asLong(), customerId = it["customerId"].asLong(), lastCustomerId = it["lastCustomerId"].asLong(),
        userId = it["userId"].asLong(), bookId = it["bookId"].asLong(), billId = it["billId"].asLong(), token = it["token"].asString(),
        sell = it["sell"].asBoolean(), type = it["type"].asString("common"), customerOrigin = it["customerOrigin"].asString("车商记"),
        location = it["location"].asString(), level = it["level"].asInt(), fromIntroducer = it["fromIntroducer"].asBoolean(),
        introducer = it["introducer"].asString(), customerSource = it["customerSource"].asString(),
        customerSourceId = it["customerSourceId"].asLong(), nickname = it["nickname"].asString(), phone = it["phone"].asString(),
        sex = it["sex"].asString("男"), hadWx = it["hadWx"].asBoolean(), wechat = it["wechat"].asString(), wx = it["wx"].asString(),
        idcard = it["idcard"].asString(), birthday = it["birthday"].asString(), birthdayAlarm = it["birthdayAlarm"].asString(),
        alarmDate = it["alarmDate"].asString(), alarmMembers = it["alarmMembers"].asList().filterNotNull(),
        newLicence = it["newLicence"].asString(), soldGuarantee = it["soldGuarantee"].asString(),
        soldGuaranteeId = it["soldGuaranteeId"].asLong(), guaranteeRemarks = it["guaranteeRemarks"].asString(),
        guaranteeImgList = it["guaranteeImgList"].asStringList(), buyType = it["buyType"].asString(),
        bill = BillCustomerTargetBill(it["bill"].asMap()?.get("billId").asLong()), targetCarId = it["targetCarId"].asLong(),
        targetId = it["targetId"].asLong(), targetType = it["targetType"].asString("账本"),
        interestedCars = it["interestedCars"].asList().filterNotNull(), startPrice = it["startPrice"].asString(),
        endPrice = it["endPrice"].asString(), carAge = it["carAge"].asString(), startAge = it["startAge"].asString(),
        endAge = it["endAge"].asString(), startLicenceDate = it["startLicenceDate"].asString(),
        endLicenceDate = it["endLicenceDate"].asString(), carTypes = it["carTypes"].asStringList(),
        carBrands = it["carBrands"].asStringList(), hadDisplace = it["hadDisplace"].asBoolean(),
        disLicenseAttribution = it["disLicenseAttribution"].asString(),
        disCarSystem = it["disCarSystem"].asMap().orEmpty().let { car ->
            BillCustomerDisCarSystem(
                car["carSystem"].asString(), car["carMotor"].asString(), car["carGearbox"].asString(), car["carBrandId"].asString(),
                car["carSeriesId"].asString(), car["carId"].asString(),
            )
        },
        disFirstLicenceDate = it["disFirstLicenceDate"].asString(), disVehicleMileage = it["disVehicleMileage"].asString(),
        disCarColor = it["disCarColor"].asString(), outColors = it["outColors"].asStringList(),
        innerColors = it["innerColors"].asStringList(), buyPoints = it["buyPoints"].asStringList(), buyDate = it["buyDate"].asString(),
        remarks = it["remarks"].asString(), imgList = it["imgList"].asStringList(), followPersonId = it["followPersonId"].asLong(),
        followPerson = it["followPerson"].asMap().orEmpty().let { person ->
            BillCustomerFollowPerson(person["userId"].asLong(), person["name"].asString(), person["portrait"].asString())
        },
        followPersonRecords = it["followPersonRecords"].asList().filterNotNull(),
        followRecords = it["followRecords"].asList().filterNotNull(), followCount = it["followCount"].asInt(),
        nextFollowDate = it["nextFollowDate"].asString(), orderTime = it["orderTime"].asString(), orderDate = it["orderDate"].asString(),
        sellCars = it["sellCars"].asList().filterNotNull(), lostReason = it["lostReason"].asString(),
        lostSummary = it["lostSummary"].asString(),
        createPerson = it["createPerson"].asMap().orEmpty().let { person ->
            BillCustomerCreatePerson(person["userId"].asLong(), person["phone"].asString(), person["name"].asString(), person["portrait"].asString())
        },
        createTime = it["createTime"].asString(),
    )
}

/**
 * Writes back the same keys that toBillDetail reads for the customer, with bill reduced to
 * {billId}.
 */
private fun BillCustomer.toPlainMap() = mapOf(
    "id" to id, "customerId" to customerId, "lastCustomerId" to lastCustomerId, "userId" to userId, "bookId" to bookId,
    "billId" to billId, "token" to token, "sell" to sell, "type" to type, "customerOrigin" to customerOrigin, "location" to location,
    "level" to level, "fromIntroducer" to fromIntroducer, "introducer" to introducer, "customerSource" to customerSource,
    "customerSourceId" to customerSourceId, "nickname" to nickname, "phone" to phone, "sex" to sex, "hadWx" to hadWx,
    "wechat" to wechat, "wx" to wx, "idcard" to idcard, "birthday" to birthday, "birthdayAlarm" to birthdayAlarm,
    "alarmDate" to alarmDate, "alarmMembers" to alarmMembers, "newLicence" to newLicence, "soldGuarantee" to soldGuarantee,
    "soldGuaranteeId" to soldGuaranteeId, "guaranteeRemarks" to guaranteeRemarks, "guaranteeImgList" to guaranteeImgList,
    "buyType" to buyType, "bill" to mapOf("billId" to bill.billId), "targetCarId" to targetCarId, "targetId" to targetId,
    "targetType" to targetType, "interestedCars" to interestedCars, "startPrice" to startPrice, "endPrice" to endPrice,
    "carAge" to carAge, "startAge" to startAge, "endAge" to endAge, "startLicenceDate" to startLicenceDate,
    "endLicenceDate" to endLicenceDate, "carTypes" to carTypes, "carBrands" to carBrands, "hadDisplace" to hadDisplace,
    "disLicenseAttribution" to disLicenseAttribution,
    "disCarSystem" to mapOf(
        "carSystem" to disCarSystem.carSystem, "carMotor" to disCarSystem.carMotor, "carGearbox" to disCarSystem.carGearbox,
        "carBrandId" to disCarSystem.carBrandId, "carSeriesId" to disCarSystem.carSeriesId, "carId" to disCarSystem.carId,
    ),
    "disFirstLicenceDate" to disFirstLicenceDate, "disVehicleMileage" to disVehicleMileage, "disCarColor" to disCarColor,
    "outColors" to outColors, "innerColors" to innerColors, "buyPoints" to buyPoints, "buyDate" to buyDate, "remarks" to remarks,
    "imgList" to imgList, "followPersonId" to followPersonId,
    "followPerson" to mapOf("userId" to followPerson.userId, "name" to followPerson.name, "portrait" to followPerson.portrait),
    "followPersonRecords" to followPersonRecords, "followRecords" to followRecords, "followCount" to followCount,
    "nextFollowDate" to nextFollowDate, "orderTime" to orderTime, "orderDate" to orderDate, "sellCars" to sellCars,
    "lostReason" to lostReason, "lostSummary" to lostSummary,
    "createPerson" to mapOf("userId" to createPerson.userId, "phone" to createPerson.phone, "name" to createPerson.name, "portrait" to createPerson.portrait),
    "createTime" to createTime,
)
