/*
 * Loads an existing customer's saved data into the Compose state holders of its edit form by
 * passing them to three loaders, one after another. Every field is a MutableState, except the
 * level, which is a MutableIntState, so the caller's UI sees each value as a loader writes it. The
 * customer map, bookId and logger go to every loader. The target type, id and car id, the
 * interested cars and their cards go to both the detail load and the interested-car load. Nothing
 * is returned: all results live in the states.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger

// Fills the form of an existing customer: detail first, then interested cars, then the sell bill.
suspend fun bindBillsSub(
    isCreate: MutableState<Boolean>,
    customer: MutableState<Map<String, Any?>?>,
    bookId: MutableState<Long?>,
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
    formStartPrice: MutableState<String>,
    formEndPrice: MutableState<String>,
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
    formTargetType: MutableState<String>,
    formTargetId: MutableState<Long>,
    formTargetCarId: MutableState<Long>,
    formInterestedCars: MutableState<List<Map<String, Any?>>>,
    formInterestedCarCards: MutableState<List<BuyCarCardItemData>>,
    formFollowPersonName: MutableState<String>,
    formFollowPersonPortrait: MutableState<String>,
    formCustomerTypeText: MutableState<String>,
    logger: Logger,
    sellBillService: BillService,
    formSellBill: MutableState<BillDetail?>,
) {
    // In create mode nothing is loaded, and every state keeps the value the caller gave it.
    if (isCreate.value) return
    // The user comes from the shared user service, not from a parameter.
    val user = getUserService().user
    // A userId of 0 or below ends the call before any loader runs.
    if (user.userId <= 0) return
    // customerId derives the id from the customer map. A result of 0 or below stops here, so each
    // loader below runs only for a positive id.
    if (customerId(customer) <= 0) return
    // The detail load runs first and fully awaits before the interested-car load, which writes the
    // same target and interested-car states.
    loadCustomerDetail(
        customer, bookId,
        formNickname, formPhone, formWechat, formWx, formSex, formHadWx, formFromIntroducer,
        formIntroducer, formCustomerSource, formNextFollowDate, formOrderDate, formLevel,
        formRemarks, formImgList, formNewLicence, formIdcard, formBirthday, formBirthdayAlarm,
        formAlarmDate, formAlarmMembers, formSoldGuarantee, formSoldGuaranteeId,
        formGuaranteeRemarks, formGuaranteeImgList,
        formStartPrice, formEndPrice, formBuyType, formCarTypes, formCarBrands, formCarAge,
        formStartAge, formEndAge, formStartLicenceDate, formEndLicenceDate,
        formOutColors, formInnerColors, formBuyPoints, formBuyDate,
        formTargetType, formTargetId, formTargetCarId, formInterestedCars, formInterestedCarCards,
        formFollowPersonName, formFollowPersonPortrait, formCustomerTypeText, logger,
    )
    // isCreate is handed on although it was false at entry, because the detail load suspends in
    // between and the state may have changed meanwhile.
    loadInterestedCars(
        customer, bookId, isCreate,
        formTargetType, formTargetId, formInterestedCars, formInterestedCarCards, formTargetCarId,
        logger,
    )
    // Only this load uses sellBillService and formSellBill. No call here catches, so an exception
    // from an earlier load means this one never runs.
    loadSellCarDetail(
        sellBillService, customer, formSellBill, bookId, isCreate, logger,
    )
}
