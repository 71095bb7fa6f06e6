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
    private val customer: MutableState<Map<String, Any>?>,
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
    private val formAlarmMembers: MutableState<List<Map<String, Any>>>,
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
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val formTargetType: MutableState<String>,
    private val formTargetId: MutableState<Long>,
    private val formTargetCarId: MutableState<Long>,
    private val formSellBill: MutableState<BillDetail?>,
    private val sellBillDirty: MutableState<Boolean>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any>>>,
    private val failList: MutableState<List<Map<String, Any>>>,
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
    // Suspends until saveCustomer returns, so a caller launching this in a coroutine sees the save
    // finished or failed before its next step. Every argument is a State holder rather than its
    // value, so saveCustomer reads the form as it stands at call time, not as it stood when this
    // action was built, and can write back to the same holders the page observes (loading flag,
    // sell bill, delete and fail lists, finishing flag).
    suspend operator fun invoke() {
        // Arguments are passed by position in the order saveCustomer declares them; many
        // neighbours share the type MutableState<String> or MutableState<Long>, so swapping two of
        // them still compiles but saves one field's value under another. Keep this list, the
        // constructor and saveCustomer's parameters in the same order when adding or removing a
        // field. latestOnBack is a State so the back callback read at save time is the newest one,
        // not the one captured when the action was created.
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
