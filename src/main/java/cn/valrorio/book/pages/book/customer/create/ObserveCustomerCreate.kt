/*
 * Fills the Compose state holders of a customer create/edit form in one coroutine by running three
 * suspend loaders in a fixed order: customer detail fields, then interested cars, then the
 * sell-car bill. All three loaders receive the same customer map and bookId. The latter two also
 * read isCreate, and each loader finishes before the next one starts. Once loading ends, a sell
 * customer gets a bill baseline captured on the service and its dirty flag cleared. Every run that
 * completes then bumps formBaselineVersion, which marks the form as freshly initialised.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.book.pages.book.customer.create.components.buy_car.components.BuyCarCardItemData
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger

/**
 * 客户创建/编辑页的表单加载链路。
 *
 * 链路：[loadCustomerDetail] → [loadInterestedCars] → [loadSellCarDetail]。
 *
 * 加载完成后，卖车客户调用 [BillService.captureCurrentBillBaseline] 保存基线并重置 sellBillDirty；
 * 最后递增 formBaselineVersion。
 */
suspend fun observeCustomerCreate(
    sellBillService: BillService,
    customer: MutableState<Map<String, Any?>?>,
    bookId: MutableState<Long>,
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
    isCreate: MutableState<Boolean>,
    formSellBill: MutableState<BillDetail>,
    sellBillDirty: MutableState<Boolean>,
    formBaselineVersion: MutableIntState,
) {
    // 加载客户表单
    loadCustomerDetail(
        customer, bookId, formNickname, formPhone,
        formWechat, formWx, formSex, formHadWx, formFromIntroducer, formIntroducer,
        formCustomerSource, formNextFollowDate, formOrderDate, formLevel, formRemarks,
        formImgList, formNewLicence, formIdcard, formBirthday, formBirthdayAlarm,
        formAlarmDate, formAlarmMembers, formSoldGuarantee, formSoldGuaranteeId, formGuaranteeRemarks,
        formGuaranteeImgList, formStartPrice, formEndPrice, formBuyType, formCarTypes, formCarBrands,
        formCarAge, formStartAge, formEndAge, formStartLicenceDate,
        formEndLicenceDate, formOutColors, formInnerColors, formBuyPoints, formBuyDate, formTargetType,
        formTargetId, formTargetCarId, formInterestedCars, formInterestedCarCards,
        formFollowPersonName, formFollowPersonPortrait, formCustomerTypeText, logger
    )

    // 加载意向车辆
    loadInterestedCars(
        customer, bookId, isCreate, formTargetType, formTargetId,
        formInterestedCars, formInterestedCarCards, formTargetCarId, logger
    )

    // 加载卖车详情
    loadSellCarDetail(sellBillService, customer, formSellBill, bookId, isCreate, logger)

    // 表单初始化完成 → 捕获基线
    if (isSellCustomer(customer)) {
        // This is reached only after all three loaders have returned, so the baseline is taken
        // from the fully loaded state rather than a partial one. Customers that isSellCustomer
        // rejects skip this block, and their sellBillDirty keeps whatever value it already had.
        sellBillService.captureCurrentBillBaseline()
        // The flag is cleared right after the baseline is captured. It therefore starts as false
        // against a baseline that matches the bill just loaded.
        sellBillDirty.value = false
    }
    // This runs on every completed load, whatever the customer type. For example, it goes from 0
    // to 1 after the first load and from 1 to 2 after a reload. If any loader above throws, the
    // exception propagates and the version is left unchanged.
    formBaselineVersion.intValue++
}
