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
 * Entry point for saving the customer form. It passes every argument through to saveCustomer
 * unchanged, with the same names and in the same order. Because it is a suspend function, callers
 * must run it inside a coroutine. The `scope` argument is also forwarded, separately from the
 * caller's own context. Fields are passed as state holders, not plain values. That lets
 * saveCustomer read what each field holds at the moment of saving and write back to the same
 * holders the page observes. These include actionLoading, isCreate, delList, failList, currentTab
 * and finishingPage.
 */
internal suspend fun saveCustomerAction(
    service: BillService,
    logger: Logger,
    scope: CoroutineScope,
    actionLoading: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>>,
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
    // Named arguments are needed here. Many parameters share a type: dozens are
    // MutableState<String>, several are MutableState<Long> or MutableState<List<String>>. If two
    // were swapped by position, the code would still compile but values would go to the wrong
    // fields. Examples are formStartPrice and formEndPrice, or formTargetId and formTargetCarId.
    // When adding or removing a form field, change this signature and the forwarded list together,
    // keeping each name paired with itself. pageStateKey is a plain String and storage is shared
    // as is. latestOnBack is passed as a State, so the callee reads whatever back handler is
    // current when it calls it, not one captured when this function started.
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
