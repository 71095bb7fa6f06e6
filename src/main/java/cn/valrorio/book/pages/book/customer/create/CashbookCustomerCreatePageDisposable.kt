/*
 * Tears down the customer create page's event subscriptions when the page's effect is disposed,
 * then either snapshots the form or clears its stored state. The class keeps references to the
 * page's Compose state holders, its scroll state and one subscription token per event. dispose()
 * first unsubscribes every listener. It then reads two flags to choose the next step. When the
 * page is not finishing but a child navigation is pending, the form fields go through
 * buildSavePayload into a map and are saved with the UI state under pageStateKey; in every other
 * case that key is cleared.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

/**
 * Receives mutable state holders rather than plain values, so the flags and form fields are read
 * when dispose runs, not when the object is built. Each callback id is paired with the
 * subscription token created for that event.
 */
internal class CashbookCustomerCreatePageDisposable(
    private val bindBillsSub: String,
    private val followRecordCallbackId: String,
    private val followSub: String,
    private val customerSourceCallbackId: String,
    private val customerSourceSub: String,
    private val followPersonCallbackId: String,
    private val followPersonSub: String,
    private val carTypesCallbackId: String,
    private val carTypesSub: String,
    private val carBrandsCallbackId: String,
    private val carBrandsSub: String,
    private val outColorsCallbackId: String,
    private val outColorsSub: String,
    private val innerColorsCallbackId: String,
    private val innerColorsSub: String,
    private val buyPointsCallbackId: String,
    private val buyPointsSub: String,
    private val interestedCarsCallbackId: String,
    private val interestedCarsSub: String,
    private val memberCallbackId: String,
    private val memberSub: String,
    private val soldGuaranteeCallbackId: String,
    private val soldGuaranteeSub: String,
    private val wxCallbackId: String,
    private val wxSub: String,
    private val pageStateKey: String,
    private val finishingPage: MutableState<Boolean>,
    private val childNavigationPending: MutableState<Boolean>,
    private val customer: MutableState<CustomerCreateUiModel?>,
    private val formStartPrice: MutableState<Double>,
    private val formEndPrice: MutableState<Double>,
    private val formNickname: MutableState<String>,
    private val formPhone: MutableState<String>,
    private val formWechat: MutableState<String>,
    private val formWx: MutableState<String>,
    private val formSex: MutableState<Double>,
    private val formHadWx: MutableState<Double>,
    private val formFromIntroducer: MutableState<Double>,
    private val formIntroducer: MutableState<String>,
    private val formCustomerSource: MutableState<String>,
    private val formNextFollowDate: MutableState<String>,
    private val formOrderDate: MutableState<String>,
    private val formLevel: MutableIntState,
    private val formRemarks: MutableState<String>,
    private val formImgList: MutableState<ArrayList<String>>,
    private val formNewLicence: MutableState<Double>,
    private val formIdcard: MutableState<String>,
    private val formBirthday: MutableState<String>,
    private val formBirthdayAlarm: MutableState<Double>,
    private val formAlarmDate: MutableState<String>,
    private val formAlarmMembers: MutableState<ArrayList<String>>,
    private val formSoldGuarantee: MutableState<CustomerSoldGuaranteeUiModel?>,
    private val formSoldGuaranteeId: MutableState<String>,
    private val formGuaranteeRemarks: MutableState<String>,
    private val formGuaranteeImgList: MutableState<ArrayList<String>>,
    private val formBuyType: MutableState<Double>,
    private val formCarTypes: MutableState<ArrayList<String>>,
    private val formCarBrands: MutableState<ArrayList<String>>,
    private val formCarAge: MutableState<Double?>,
    private val formStartAge: MutableState<Double>,
    private val formEndAge: MutableState<Double>,
    private val formStartLicenceDate: MutableState<String>,
    private val formEndLicenceDate: MutableState<String>,
    private val formOutColors: MutableState<ArrayList<String>>,
    private val formInnerColors: MutableState<ArrayList<String>>,
    private val formBuyPoints: MutableState<ArrayList<String>>,
    private val formBuyDate: MutableState<String>,
    private val formInterestedCars: MutableState<ArrayList<CustomerInterestedCarUiModel>>,
    private val formTargetType: MutableState<Double>,
    private val formTargetId: MutableState<Double>,
    private val bookId: MutableState<String>,
    private val formTargetCarId: MutableState<String>,
    private val buyFormScrollState: ScrollState,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<ArrayList<CustomerInterestedCarUiModel>>,
    private val failList: MutableState<ArrayList<BuyRecord>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<CustomerCreateUiModel?>
) : DisposableEffectResult {

    // Compose calls this when the owning DisposableEffect leaves composition or restarts.
    // Unsubscribing comes before the save-or-clear branch, so listeners are removed whichever
    // branch runs.
    override fun dispose() {
        // 清理订阅
        EventUtil.off("bind-bills.update", bindBillsSub)
        // Each call passes an event name together with the token from the same picker's
        // subscription. Keep the pairs aligned when adding or removing a picker.
        EventUtil.off(followRecordCallbackId, followSub)
        EventUtil.off(customerSourceCallbackId, customerSourceSub)
        EventUtil.off(followPersonCallbackId, followPersonSub)
        EventUtil.off(carTypesCallbackId, carTypesSub)
        EventUtil.off(carBrandsCallbackId, carBrandsSub)
        EventUtil.off(outColorsCallbackId, outColorsSub)
        EventUtil.off(innerColorsCallbackId, innerColorsSub)
        EventUtil.off(buyPointsCallbackId, buyPointsSub)
        EventUtil.off(interestedCarsCallbackId, interestedCarsSub)
        EventUtil.off(memberCallbackId, memberSub)
        EventUtil.off(soldGuaranteeCallbackId, soldGuaranteeSub)
        EventUtil.off(wxCallbackId, wxSub)
        // Worked cases: finishing=false and pending=true saves a snapshot. finishing=true with
        // pending=true clears. finishing=false with pending=false also clears. Only a page that is
        // being left for a child screen, and is not closing, keeps its state.
        if (!finishingPage.value && childNavigationPending.value) {
            // UI-only state (scroll position, current tab, expanded flag, delete and fail lists,
            // sell bill) is passed as separate arguments. The editable fields travel in payload,
            // built by buildSavePayload and flattened with toMap().
            savePageSnapshot(
                key = pageStateKey,
                buyFormScrollState = buyFormScrollState,
                customer = customer,
                formInterestedCars = formInterestedCars,
                isCreate = isCreate,
                delList = delList,
                failList = failList,
                currentTab = currentTab,
                buyFormExpanded = buyFormExpanded,
                formSellBill = formSellBill,
                payload = buildSavePayload(
                    customer = customer,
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
                    bookId = bookId,
                    formTargetCarId = formTargetCarId
                ).toMap()
            )
        } else {
            // Clearing in every other case means no stale snapshot remains under pageStateKey
            // after a real exit.
            CreatePageStateStore.clear(pageStateKey)
        }
    }
}
