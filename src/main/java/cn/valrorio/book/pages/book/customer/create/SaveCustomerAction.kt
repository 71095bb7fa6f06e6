/*
 * Packages the customer-save step so the page can run it either as a stored object or as a single
 * call. Both SaveCustomerAction and saveCustomerAction take the bill service, logger, coroutine
 * scope, storage, page key and every form state holder, and hand them unchanged to saveCustomer,
 * which does the actual saving. The class captures everything once at construction and exposes a
 * suspend invoke. The top-level function takes the same inputs on each call instead. Neither adds
 * logic of its own, so any change to saveCustomer's parameter list has to be mirrored in both
 * places.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 保存客户的挂起操作：持有表单各项状态，调用时转交给 saveCustomer。
 */
internal class SaveCustomerAction(
    private val sellBillService: BillService,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val actionLoading: MutableState<Boolean>,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val formStartPrice: MutableState<String>,
    private val formEndPrice: MutableState<String>,
    private val formNickname: MutableState<String>,
    private val formPhone: MutableState<String>,
    private val formWechat: MutableState<String>,
    private val formWx: MutableState<String>,
    private val formSex: MutableState<String>,
    private val formHadWx: MutableState<Boolean>,
    private val formFromIntroducer: MutableState<Boolean>,
    private val formIntroducer: MutableState<String>,
    private val formCustomerSource: MutableState<String>,
    private val formNextFollowDate: MutableState<String>,
    private val formOrderDate: MutableState<String>,
    private val formLevel: MutableIntState,
    private val formRemarks: MutableState<String>,
    private val formImgList: MutableState<List<String>>,
    private val formNewLicence: MutableState<String>,
    private val formIdcard: MutableState<String>,
    private val formBirthday: MutableState<String>,
    private val formBirthdayAlarm: MutableState<String>,
    private val formAlarmDate: MutableState<String>,
    private val formAlarmMembers: MutableState<List<Map<String, Any?>>>,
    private val formSoldGuarantee: MutableState<String>,
    private val formSoldGuaranteeId: MutableState<Long>,
    private val formGuaranteeRemarks: MutableState<String>,
    private val formGuaranteeImgList: MutableState<List<String>>,
    private val formBuyType: MutableState<String>,
    private val formCarTypes: MutableState<List<String>>,
    private val formCarBrands: MutableState<List<CarBrandOption>>,
    private val formCarAge: MutableState<String>,
    private val formStartAge: MutableState<String>,
    private val formEndAge: MutableState<String>,
    private val formStartLicenceDate: MutableState<String>,
    private val formEndLicenceDate: MutableState<String>,
    private val formOutColors: MutableState<List<String>>,
    private val formInnerColors: MutableState<List<String>>,
    private val formBuyPoints: MutableState<List<String>>,
    private val formBuyDate: MutableState<String>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val formTargetType: MutableState<String>,
    private val formTargetId: MutableState<Long>,
    private val formTargetCarId: MutableState<Long>,
    private val formSellBill: MutableState<BillDetail?>,
    private val sellBillDirty: MutableState<Boolean>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    private val formFollowPersonName: MutableState<String>,
    private val formFollowPersonPortrait: MutableState<String>,
    private val formCustomerTypeText: MutableState<String>,
    private val storage: StorageUtil,
    private val pageStateKey: String,
    private val finishingPage: MutableState<Boolean>,
    private val latestOnBack: State<() -> Unit>,
) {
    // Declared as a suspend operator, so whoever holds this object runs it as action() from inside
    // a coroutine, and a plain click handler has to launch it first. The fields are MutableState
    // and State holders rather than their values. Because of that, saveCustomer sees whatever the
    // form contains at the moment invoke runs, not what it contained when the object was built.
    // Anything it assigns to those holders is seen by the composition that reads them. The
    // latestOnBack holder likewise yields the back callback that is current at call time, not one
    // captured earlier.
    suspend operator fun invoke() {
        // Arguments are passed by position, so this list must follow saveCustomer's parameter
        // order exactly. Many neighbours share a type, such as the long run of
        // MutableState<String> fields like formPhone, formWechat and formWx. Swapping two of them
        // would still compile and would silently store one field's text under another. When
        // adding, removing or reordering a form field, update the constructor, this list and
        // saveCustomerAction together.
        saveCustomer(
            sellBillService, logger, scope, actionLoading, customer, bookId,
            formStartPrice, formEndPrice, formNickname, formPhone, formWechat, formWx, formSex,
            formHadWx, formFromIntroducer, formIntroducer, formCustomerSource,
            formNextFollowDate, formOrderDate, formLevel, formRemarks, formImgList,
            formNewLicence, formIdcard, formBirthday, formBirthdayAlarm, formAlarmDate,
            formAlarmMembers, formSoldGuarantee, formSoldGuaranteeId, formGuaranteeRemarks,
            formGuaranteeImgList, formBuyType, formCarTypes, formCarBrands, formCarAge,
            formStartAge, formEndAge, formStartLicenceDate, formEndLicenceDate,
            formOutColors, formInnerColors, formBuyPoints, formBuyDate, formInterestedCars,
            formTargetType, formTargetId, formTargetCarId, formSellBill, sellBillDirty,
            isCreate, delList, failList, currentTab, formInterestedCarCards, formFollowPersonName,
            formFollowPersonPortrait, formCustomerTypeText, storage, pageStateKey, finishingPage, latestOnBack,
        )
    }
}

/**
 * Function form of SaveCustomerAction, for callers that keep the states themselves and want to
 * save without building an object first. It must be called from a coroutine or another suspend
 * function. It takes the same inputs as the class constructor, with the bill service named
 * service, and keeps nothing between calls.
 */
internal suspend fun saveCustomerAction(
    service: BillService,
    logger: Logger,
    scope: CoroutineScope,
    actionLoading: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>?>,
    bookId: MutableState<Long>,
    formStartPrice: MutableState<String>,
    formEndPrice: MutableState<String>,
    formNickname: MutableState<String>,
    formPhone: MutableState<String>,
    formWechat: MutableState<String>,
    formWx: MutableState<String>,
    formSex: MutableState<String>,
    formHadWx: MutableState<Boolean>,
    formFromIntroducer: MutableState<Boolean>,
    formIntroducer: MutableState<String>,
    formCustomerSource: MutableState<String>,
    formNextFollowDate: MutableState<String>,
    formOrderDate: MutableState<String>,
    formLevel: MutableIntState,
    formRemarks: MutableState<String>,
    formImgList: MutableState<List<String>>,
    formNewLicence: MutableState<String>,
    formIdcard: MutableState<String>,
    formBirthday: MutableState<String>,
    formBirthdayAlarm: MutableState<String>,
    formAlarmDate: MutableState<String>,
    formAlarmMembers: MutableState<List<Map<String, Any?>>>,
    formSoldGuarantee: MutableState<String>,
    formSoldGuaranteeId: MutableState<Long>,
    formGuaranteeRemarks: MutableState<String>,
    formGuaranteeImgList: MutableState<List<String>>,
    formBuyType: MutableState<String>,
    formCarTypes: MutableState<List<String>>,
    formCarBrands: MutableState<List<CarBrandOption>>,
    formCarAge: MutableState<String>,
    formStartAge: MutableState<String>,
    formEndAge: MutableState<String>,
    formStartLicenceDate: MutableState<String>,
    formEndLicenceDate: MutableState<String>,
    formOutColors: MutableState<List<String>>,
    formInnerColors: MutableState<List<String>>,
    formBuyPoints: MutableState<List<String>>,
    formBuyDate: MutableState<String>,
    formInterestedCars: MutableState<List<Map<String, Any?>>>,
    formTargetType: MutableState<String>,
    formTargetId: MutableState<Long>,
    formTargetCarId: MutableState<Long>,
    formSellBill: MutableState<BillDetail?>,
    sellBillDirty: MutableState<Boolean>,
    isCreate: MutableState<Boolean>,
    delList: MutableState<List<Map<String, Any?>>>,
    failList: MutableState<List<Map<String, Any?>>>,
    currentTab: MutableIntState,
    formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    formFollowPersonName: MutableState<String>,
    formFollowPersonPortrait: MutableState<String>,
    formCustomerTypeText: MutableState<String>,
    storage: StorageUtil,
    pageStateKey: String,
    finishingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // Named arguments bind each value to the parameter of the same name. Reordering saveCustomer's
    // parameters therefore leaves this call correct, unlike the positional call in
    // SaveCustomerAction. Renaming a parameter makes this call fail to compile, which points to
    // the spot that needs updating.
    saveCustomer(
        service = service,
        logger = logger,
        scope = scope,
        actionLoading = actionLoading,
        customer = customer,
        bookId = bookId,
        formStartPrice = formStartPrice,
        formEndPrice = formEndPrice,
        formNickname = formNickname,
        formPhone = formPhone,
        formWechat = formWechat,
        formWx = formWx,
        formSex = formSex,
        formHadWx = formHadWx,
        formFromIntroducer = formFromIntroducer,
        formIntroducer = formIntroducer,
        formCustomerSource = formCustomerSource,
        formNextFollowDate = formNextFollowDate,
        formOrderDate = formOrderDate,
        formLevel = formLevel,
        formRemarks = formRemarks,
        formImgList = formImgList,
        formNewLicence = formNewLicence,
        formIdcard = formIdcard,
        formBirthday = formBirthday,
        formBirthdayAlarm = formBirthdayAlarm,
        formAlarmDate = formAlarmDate,
        formAlarmMembers = formAlarmMembers,
        formSoldGuarantee = formSoldGuarantee,
        formSoldGuaranteeId = formSoldGuaranteeId,
        formGuaranteeRemarks = formGuaranteeRemarks,
        formGuaranteeImgList = formGuaranteeImgList,
        formBuyType = formBuyType,
        formCarTypes = formCarTypes,
        formCarBrands = formCarBrands,
        formCarAge = formCarAge,
        formStartAge = formStartAge,
        formEndAge = formEndAge,
        formStartLicenceDate = formStartLicenceDate,
        formEndLicenceDate = formEndLicenceDate,
        formOutColors = formOutColors,
        formInnerColors = formInnerColors,
        formBuyPoints = formBuyPoints,
        formBuyDate = formBuyDate,
        formInterestedCars = formInterestedCars,
        formTargetType = formTargetType,
        formTargetId = formTargetId,
        formTargetCarId = formTargetCarId,
        formSellBill = formSellBill,
        sellBillDirty = sellBillDirty,
        isCreate = isCreate,
        delList = delList,
        failList = failList,
        currentTab = currentTab,
        formInterestedCarCards = formInterestedCarCards,
        formFollowPersonName = formFollowPersonName,
        formFollowPersonPortrait = formFollowPersonPortrait,
        formCustomerTypeText = formCustomerTypeText,
        storage = storage,
        pageStateKey = pageStateKey,
        finishingPage = finishingPage,
        latestOnBack = latestOnBack
    )
}
