package cn.valrorio.book.pages.book.car.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.core.utils.Logger

private val logger = Logger("BookCarRecords")

/**
 * Endpoint for the base record lists; items history comes from the separate v2 endpoint below.
 */
private const val API_GET_BILL_RECORD = "bill/get/record"    // 获取车辆历史变更存根基础记录
private const val API_GET_ITEMS_RECORD = "bill/get/items/record/v2"
private const val RECORD_LOADING_TEXT = "正在加载历史存根..."
private const val RECORD_LOAD_FAIL_TEXT = "加载历史存根失败，请重试！"
/**
 * Record type labels matched against record text, so they must stay identical to what the server
 * sends.
 */
private const val RECORD_TYPE_CAR_STAR = "车况标注"
private const val RECORD_TYPE_CUSTOMER_STAR = "客户级别"
private const val RECORD_TYPE_PROFIT_SETTING = "利润设置"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"


/**
 * 历史存根页面入口，转发到共享的存根页面。
 */
@Composable
fun Records(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Every entry point forwards unchanged to one shared page, so behaviour changes belong there,
    // not in these wrappers.
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** 历史存根兼容入口。 */
@Composable
fun RecordsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Kept only so existing route names still resolve; same forwarding as above.
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** 历史存根兼容入口。 */
@Composable
fun BookCarRecordsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Drops the platform font padding so that tightly stacked record rows keep their height.
 */
private val RecordsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Candidate keys for who made a change, tried in the listed order, so an earlier key wins when a
 * record carries several; records from different endpoints name this field differently.
 */
private val recordPersonFieldKeys = listOf(
    "person", "updatePerson", "uptPerson", "uptName", "operator",
    "modifier", "bookPerson", "createUser", "createPerson", "creator",
    "personName", "updatePersonName", "updateUserName", "createName",
    "operatorName", "modifierName", "staffName", "memberName",
    "personInfo", "operatorInfo", "modifierInfo",
)

/**
 * Candidate keys for when a change was made, in priority order like the person keys; exact matches
 * only, so a new spelling must be added here.
 */
private val recordTimeFieldKeys = listOf(
    "updateTime", "bookTime", "modifyTime", "createTime",
    "updateAt", "updatedAt", "createdAt", "time", "date", "day",
    "uptTime", "uptDate", "upt", "updateDate", "modifyDate",
)

/**
 * Names of the per-field history lists a base record may carry; a key missing from this list is
 * not shown as a history group, so a new field list added on the server side must be added here
 * too.
 */
private val baseRecordGroupKeys = listOf(
    "saleStatusList", "getCarMasterList", "getCarDateList", "licenseAttributionList", "carLocationList",
    "carVINList", "engineNumberList", "carSystemList", "huandianList", "firstLicenceDateList",
    "vehicleMileageList", "carColorList", "annualInspectionList", "compulsoryInsuranceList", "commercialInsuranceList",
    "environmentalStandardList", "usePropertyList", "zuoweishuList", "transferTimesList", "keysCountList",
    "departureDateList", "kaipiaoList", "procedureMatList", "specialCarList", "registransferTimesList",
    "pledgeTimesList", "tonnageLevelList", "scrapDateList", "motorBrandList", "energyTypeList", "displacementList",
    "horsepowerList", "truckActuatorList", "truckTypeList", "truckGearboxList", "truckLList", "truckWList",
    "truckHList", "rearAxleList", "tractionWeightList", "truckSeatingList", "attachedCompanyList", "selfWeightList",
    "ratedWeightList", "loadWeightList", "containerLengthList", "containerTypeList", "trailerTypeList",
    "suspendTypeList", "axlesNumberList", "truckMeasureList", "reductionGearsList", "agitatorTankList",
    "carLabelList", "carStatusList", "carStatusPersonList", "salePeriodList", "carportList", "carportNumberList",
    "carNumList", "licenseNumberList", "depositLabelList", "depositPersonList", "externalBiddingPriceList",
    "hallPriceList", "floorPriceList", "storeRemarksList", "showStaffMaintainList", "showCustomerMaintainList",
    "showStaffMaintain2List", "showCustomerMaintain2List", "showStaffMileagerecordList", "showCustomerMileagerecordList",
    "showStaffBatteryList", "showCustomerBatteryList", "colleaguePriceList", "colleagueRemarksList",
    "wholesalePriceList", "wholesaleDateList", "wholesaleRemarksList", "carStarList", "conditionRemarksList",
    "exitList", "assessList", "exitPersonList", "exitDateList", "assessPersonList", "assessDateList", "estPriceList",
    "estPriceRemarksList", "servCostsList", "servCostsRemarksList", "assessPriceList", "assessPriceRemarksList",
    "ownerPriceList", "ownerPriceRemarksList", "getCarChannelList", "carOwnerInfoList", "salePersonList",
    "saleDateList", "saleTypeList", "customerSourceList", "customerStarList", "carBuyerInfoList",
    "profitList", "carRemarksList", "staffSaleMoneyList", "staffRemarksList", "billAuthorityList",
    "profitSettingList", "hecheList2",
)
