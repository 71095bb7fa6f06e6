/*
 * Lays out the basic-info tab of a bill as a lazy column: header, one section picked by
 * service.bill.carType, footer, a more button and bottom spacing. Each section gets a content
 * object whose slots are lambdas built here; most forward the shared BillService, plus flags from
 * PageBasicState, to one field composable. Edits come back through two callbacks that mark the
 * service modified and notify the caller; car-info edits also bump a counter that keys the header
 * and section so both are recreated. Footer price editors share one action that reports both a
 * modification and an assess-amount change.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.key
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService

// The basic tab of another version (a PageBasic taking a PageBasicState, with its header, car / truck / motor
// sections, footer and positional update scope); the create page calls the PageBasic of PageBasic.kt.
// Moved here unchanged from PageBasic.kt, left out of the build.

// The basic info page: header, the section for the bill's car type, the footer and the "more" button.
@Composable
fun PageBasic(
    service: BillService,
    state: PageBasicState,
    listState: LazyListState,
    refreshKey: Int,
    headerFirst: Int,
    headerSecond: Int,
    onHeaderAction: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onAction: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onSave: () -> Unit = {},
    isSaveEnabled: () -> Boolean = { service.isSaveButtonEnabled(service.isModifyBill) },
    onStaffChange: (Boolean) -> Unit = {},
    onCarInfoChanged: () -> Unit = {},
    onBillChanged: () -> Unit = {},
    onSelectImage: () -> Unit = {},
    onMoreClick: () -> Unit = {},
    onDetectionChange: (Boolean) -> Unit = {},
    onShowMoreChange: (Boolean) -> Unit = {},
    onIndexChange: (Int, Int) -> Unit = { _, _ -> }
) {
    // Local expanded flag; only onFooterMore reads it, so only the first footer more press reports
    // onShowMoreChange(true), while the sections take isShowMore from state.
    var showMore by remember { mutableStateOf(false) }
    // Bumped by car-info edits; it is part of the header and section keys, so a move from 0 to 1
    // drops both and composes them again with fresh remembered state.
    var refreshCount by remember { mutableIntStateOf(0) }

    // Order matters: the service is marked modified, the caller is told, then the counter moves,
    // so the recreated rows read the service after both have run.
    val onCarInfoModified: () -> Unit = {
        service.markModified()
        onCarInfoChanged()
        refreshCount++
    }
    // Bill edits skip the counter, so they do not recreate the header or section.
    val onBillModified: () -> Unit = {
        service.markModified()
        onBillChanged()
    }
    // Expands the extra content first if it is still collapsed.
    val onFooterMore: () -> Unit = {
        if (!showMore) {
            showMore = true
            // onShowMoreChange(true) is reported before onMoreClick runs.
            onShowMoreChange(true)
        }
        onMoreClick()
    }

    Surface {
        // The caller owns listState, so the scroll position is held by the caller rather than by
        // this column.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            item {
                // Bumping refreshCount recreates the header.
                key(refreshCount, refreshKey) {
                    // The header takes the page flags by position and a content object built from
                    // both edit callbacks, the back and save actions, the save predicate, the
                    // staff, image and detection handlers and the header index pair.
                    BasicInfoHeader(
                        service,
                        state.isStaff,
                        state.isCreateBill,
                        state.isAssess,
                        state.showGetcarInfo,
                        state.showSaleInfo,
                        state.showMaintenance,
                        state.isXny,
                        state.showDetection,
                        state.getDetection,
                        pageBasicHeaderContent(
                            service,
                            state,
                            onAction,
                            onBack,
                            onSave,
                            onStaffChange,
                            onBillModified,
                            onCarInfoModified,
                            isSaveEnabled,
                            onSelectImage,
                            onDetectionChange,
                            headerFirst,
                            headerSecond,
                            onHeaderAction
                        )
                    )
                }
            }
            // The section shares the header's keys, so a new refreshKey from the caller recreates
            // both together.
            item {
                // Bumping refreshCount recreates the car-type section.
                key(refreshCount, refreshKey) {
                    // Exact match of the bill's car type against three literals; any other value
                    // leaves this item empty while header and footer still show. The truck branch
                    // adapts onAction: its content hands maps with nullable values, so null
                    // entries are dropped and the rest unwrapped, e.g. entries a and b with b null
                    // arrive as a only.
                    when (service.bill.carType) {
                        "\u79c1\u5bb6\u8f66" -> BasicInfoCar(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicCarContent(service, state, onAction, onBillModified, onCarInfoModified)
                        )

                        "\u5361\u8f66\u8d27\u8f66" -> BasicInfoTruck(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicTruckContent(service, state, { key, expr -> onAction(key, expr.filterValues { it != null }.mapValues { it.value!! }) }, onBillModified, onCarInfoModified)
                        )

                        "\u6469\u6258\u8f66" -> BasicInfoMotor(
                            service,
                            state.isShowMoreContentInitialized,
                            state.isShowMore,
                            state.isSellCar,
                            state.isAssess,
                            state.isStaff,
                            state.showGetcarInfo,
                            state.showSaleInfo,
                            state.showMaintenance,
                            state.isXny,
                            state.showDetection,
                            state.getDetection,
                            state.isCreateBill,
                            pageBasicMotorContent(service, state, onAction, onBillModified, onCarInfoModified)
                        )
                    }
                }
            }
            item {
                // The footer is not keyed by refreshCount, so car-info edits do not recreate it;
                // saleStatus is read from the bill on each composition, and its navigation uses
                // the same null-dropping adapter as the truck section.
                BasicInfoFooter(
                    service,
                    state.isShowMoreContentInitialized,
                    state.isShowMore,
                    state.isStaff,
                    state.isCreateBill,
                    state.isAssess,
                    service.bill.saleStatus,
                    state.isXny,
                    state.showDetection,
                    state.getDetection,
                    pageBasicFooterContent(service, { key, expr -> onAction(key, expr.filterValues { it != null }.mapValues { it.value!! }) }, onBillModified, onFooterMore)
                )
            }
            item {
                // The button shows state.isShowMore and reports each toggle both to local showMore
                // and to the caller.
                BasicMoreBtn(
                    isShowMore = state.isShowMore,
                    onShowMoreChange = {
                        showMore = it
                        onShowMoreChange(it)
                    }
                )
            }
            item {
                // navigationBarsPadding on an empty Spacer gives the last item the height of the
                // system navigation bar, so the footer can scroll clear of it.
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}

/**
 * Forwards only the service to EngineNumber.
 */
@Composable
fun pageBasicHeaderEngineNumber(service: BillService) {
    EngineNumber(service)
}

@Composable
fun pageBasicHeaderCarSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onChanged: (String) -> Unit
) {
    // isSellCar is called on state at each composition; the remaining callbacks pass through
    // unchanged.
    CarSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onChanged = onChanged
    )
}

@Composable
fun pageBasicHeaderTruckSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onSelected: () -> Unit,
    onChanged: (String) -> Unit
) {
    // Same forwarding as the car system row, plus onSelected.
    TruckSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onSelected = onSelected,
        onChanged = onChanged
    )
}

@Composable
fun pageBasicHeaderMotorSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onSelected: () -> Unit,
    onChanged: (String) -> Unit
) {
    // Same forwarding as the truck row, into MotorSystem.
    MotorSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onSelected = onSelected,
        onChanged = onChanged
    )
}

// Builds the composable slots shown in the basic info section of a car bill.
@Composable
private fun pageBasicCarContent(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit
): BasicInfoCarContent = BasicInfoCarContent(
    carBatteryType = {
        carBatteryType(service)
    },
    firstLicenceDate = {
        firstLicenceDate(
            service = service,
            state = state,
            onModified = onModified
        )
    },
    departureDate = {
        departureDate(service)
    },
    environmentStandard = {
        environmentStandard(service, onModified)
    },
    carColor = {
        carColor(service, state)
    },
    vehicleMileage = {
        vehicleMileage(service, state, onModified)
    },
    location = {
        location(service, onNavigate, onModified)
    },
    keysCount = {
        keysCount(service, onModified)
    },
    energyType = {
        pageBasicCarSlot79(service = service)
    },
    manufacturer = {
        pageBasicCarSlot80(service = service, onNavigate = onNavigate)
    },
    chooseModelNumber = {
        pageBasicCarSlot81(service = service, onNavigate = onNavigate)
    },
    environmentalProtectionStandard = {
        pageBasicCarSlot82(service)
    },
    market = {
        pageBasicCarSlot83(service)
    },
    yearModel = {
        pageBasicCarSlot84(service, state, onModified)
    },
    issueDate = {
        pageBasicCarSlot85(service, onModified)
    },
    registerDate = {
        pageBasicCarSlot86(service, onModified)
    },
    carType = {
        pageBasicCarSlot87(service, onNavigate)
    },
    licencePlateColor = {
        pageBasicCarSlot88(service, onNavigate, onModified)
    },
    licencePlateType = {
        pageBasicCarSlot89(service, onNavigate, onModified)
    },
    licencePlateNattyType = {
        pageBasicCarSlot90(service, onNavigate)
    },
    country = {
        pageBasicCarSlot91(service, onNavigate)
    },
    hasEtc = {
        pageBasicCarSlot92(service, onModified)
    },
    hasLeaseSign = {
        pageBasicCarSlot93(service, onNavigate, onModified)
    },
    isTransfer = {
        pageBasicCarSlot94(service)
    },
    hasPlate = {
        pageBasicCarSlot95(service, onNavigate)
    },
    hasSpareTyre = {
        pageBasicCarSlot96(service)
    },
    driveType = {
        pageBasicCarSlot97(service, state, onNavigate)
    },
    gearbox = {
        pageBasicCarSlot98(service, state, onNavigate)
    },
    dischargeStandard = {
        pageBasicCarSlot99(service, state, onModified)
    },
    carItemColor = {
        pageBasicCarSlot100(service, onTextInputModified)
    },
    authorityCode = {
        pageBasicCarSlot101(service, onNavigate, onModified)
    },
    rpmChoice = {
        pageBasicCarSlot102(service, onNavigate)
    },
    instrumentPanelScreen = {
        pageBasicCarSlot103(service, onNavigate)
    },
    tireSpecification = {
        pageBasicCarSlot104(service, onNavigate, onModified)
    },
    environmentProtectionStandard2 = {
        pageBasicCarSlot105(service, onNavigate, onModified)
    },
    buyCarType = {
        pageBasicCarSlot106(service, onNavigate)
    },
    leaseType = {
        pageBasicCarSlot107(service, onNavigate)
    }
)

@Composable
fun carBatteryType(service: BillService) {
    // Passes only the service; no change callback is wired for this row.
    CarBatteryType(service)
}

@Composable
fun firstLicenceDate(
    service: BillService,
    state: PageBasicState,
    onModified: () -> Unit
) {
    // Backs the firstLicenceDate slot of the car content; isSellCar comes from state and edits
    // report through onModified.
    FirstLicenceDate(service, isSellCar = state.isSellCar(), onModified = onModified)
}

@Composable
fun departureDate(service: BillService) {
    // Service only, like carBatteryType.
    DepartureDate(service)
}

@Composable
fun environmentStandard(
    service: BillService,
    onModified: () -> Unit
) {
    // Edits report through onModified.
    EnvironmentStandard(service, onModified = onModified)
}

@Composable
fun carColor(
    service: BillService,
    state: PageBasicState
) {
    // Takes the sell-car flag from state but no change callback.
    CarColor(
        service = service,
        isSellCar = state.isSellCar()
    )
}

@Composable
fun vehicleMileage(
    service: BillService,
    state: PageBasicState,
    onModified: () -> Unit
) {
    // Mileage edits report through onModified, with the sell-car flag from state.
    VehicleMileage(
        service = service,
        isSellCar = state.isSellCar(),
        onModified = onModified
    )
}

@Composable
fun location(
    service: BillService,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit
) {
    // The only wrapper in this group that takes both a navigation and a modification callback.
    Location(service, onNavigate = onNavigate, onModified = onModified)
}

@Composable
fun keysCount(
    service: BillService,
    onModified: () -> Unit
) {
    // Key count edits report through onModified.
    KeysCount(service, onModified = onModified)
}

/**
 * Not composable itself: returns 24 composable lambdas that run only when the caller composes
 * them, in the order listed. rightContent is shared by every entry that takes it,
 * showCreateSalePanel is the rightClick for every entry that has one, and isSellCar and
 * showSaleMoney are read as properties when each lambda runs.
 */
fun pageBasicCarContent(
    service: BillService,
    state: PageBasicState,
    rightContent: @Composable () -> Unit,
    showCreateSalePanel: () -> Unit
) = listOf<@Composable () -> Unit>(
    { AnnualInspection(service) },
    { CompulsoryInsurance(service,
        rightContent = rightContent) },
    { CommercialInsurance(service,
        rightContent = rightContent) },
    { UseProperty(service) },
    { ZuoweiCount(service) },
    { TransferTimes(service,
        isSellCar = state.isSellCar, rightClick = showCreateSalePanel) },
    { RegistransferTimes(service,
        rightClick = showCreateSalePanel) },
    { PledgeTimes(service, rightClick = showCreateSalePanel) },
    { CarIntroduce(service, rightContent = rightContent) },
    { Kaipiao(service, rightContent = rightContent, rightClick = showCreateSalePanel) },
    { ProcedureMat(service, rightContent = rightContent, rightClick = showCreateSalePanel) },
    { CarLabel(service, rightContent = rightContent) },
    { CarStatus(service, rightContent = rightContent) },
    { SalePeriod(service, rightClick = showCreateSalePanel) },
    { Carport(service, rightContent = rightContent, rightClick = showCreateSalePanel) },
    { CarportNumber(service) },
    { CarNumber(service, lastCarNum = service.lastCarNum, rightContent = rightContent) },
    { LicenseNumber(service) },
    { DepositLabel(service, isSellCar = state.isSellCar, rightContent = rightContent) },
    { CarPrice(service, showSaleMoney = state.showSaleMoney,
            rightContent = rightContent) },
    { StaffMoney(service,
        showSaleMoney = state.showSaleMoney, rightClick = showCreateSalePanel) },
    { StaffRemarks(service, rightClick = showCreateSalePanel) },
    { GetcarInfo(service, rightContent = rightContent, rightClick = showCreateSalePanel) },
    { SaleInfo(service = service, rightContent = rightContent) },
)

/**
 * Forwards to Claim; unlike the content lambdas above, navigation here takes a map with nullable
 * values.
 */
@Composable internal fun pageBasicCarClaim(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
) = Claim(
  service = service,
  onNavigate = onNavigate,
)

/**
 * Forwards to Maintain, passing onNext through unchanged.
 */
@Composable internal fun pageBasicCarMaintain(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
  onNext: () -> Unit,
) = Maintain(
  service = service,
  onNavigate = onNavigate,
  onNext = onNext,
)

/**
 * Same shape as pageBasicCarMaintain, for MileageRecord.
 */
@Composable internal fun pageBasicCarMileageRecord(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
  onNext: () -> Unit,
) = MileageRecord(
  service = service,
  onNavigate = onNavigate,
  onNext = onNext,
)

/**
 * Forwards to Battery with nullable-value navigation.
 */
@Composable internal fun pageBasicCarBattery(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
) = Battery(
  service = service,
  onNavigate = onNavigate,
)

/**
 * Forwards to DetectReport with nullable-value navigation.
 */
@Composable internal fun pageBasicCarDetectReport(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
) = DetectReport(
  service = service,
  onNavigate = onNavigate,
)

// Builds every truck section; the sixth content slot keeps its default.
@Composable private fun pageBasicTruckContent(
  service: BillService,
  state: PageBasicState,
  onSelectNewly: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
  onNext: () -> Unit,
  onScanPlate: () -> Unit,
): BasicInfoTruckContent = BasicInfoTruckContent(
  isSpecialCarContent = { sync ->
    SpecialCar(service, sync = sync, onNext = onNext)
  },
  tonnageContent = { sync, required ->
    TonnageLevel(service, sync = sync, required = required, onNext = onNext)
  },
  basicCarContent = {
    pageBasicTruckContentLambda110(service, state, onNext)
  },
  vinContent = {
    pageBasicTruckContentLambda111(service, onNext, it)
  },
  plateContent = {
    pageBasicTruckContentLambda112(service, onNext, it)
  },
  cockpitLayoutContent = {
    pageBasicTruckContentLambda113(service, onScanPlate)
  },
  truckRoadContent = {
    pageBasicTruckContentLambda114(service, onNext)
  },
  truckRoofContent = {
    pageBasicTruckContentLambda115(service, onNext)
  },
  truckColorContent = {
    pageBasicTruckContentLambda116(service, state, onNext)
  },
  brandContent = {
    pageBasicTruckContentLambda117(service)
  },
  seriesContent = {
    pageBasicTruckContentLambda118(service)
  },
  modelContent = {
    pageBasicTruckContentLambda119(service)
  },
  dateContent = {
    pageBasicTruckContentLambda120(service, onNext)
  },
  businessContent = {
    pageBasicTruckContentLambda121(service)
  },
  truckDetailTypeContent = {
    pageBasicTruckContentLambda122(service, onSelectNewly)
  },
  truckCabinSubTypeContent = {
    pageBasicTruckContentLambda123(service, onSelectNewly)
  },
  truckDriveModeContent = {
    pageBasicTruckContentLambda124(service)
  },
  truckEmissionContent = {
    pageBasicTruckContentLambda125(service)
  },
  truckCabinContent = {
    pageBasicTruckContentLambda126(service)
  },
  cabinSubTypeContent = {
    pageBasicTruckContentLambda127(service)
  },
  longitudinalPositionContent = {
    pageBasicTruckContentLambda128(service)
  },
  isExternalContent = {
    pageBasicTruckContentLambda129(service)
  },
  isDualRearContent = {
    pageBasicTruckContentLambda130(service)
  },
  tireSpecificationContent = {
    pageBasicTruckContentLambda131(service)
  },
  grossWeightContent = {
    pageBasicTruckContentLambda132(service)
  },
  totalMassContent = {
    pageBasicTruckContentLambda133(service)
  },
  ratedDrawWeightContent = {
    pageBasicTruckContentLambda134(service, onNext)
  },
  truckDetailContent = {
    pageBasicTruckContentLambda135(service, state)
  },
  annualReviewContent = {
    pageBasicTruckContentLambda136(service, state, onNext)
  },
  isPassContent = {
    pageBasicTruckContentLambda137(service)
  },
  noExaminationContent = {
    pageBasicTruckContentLambda138(service, onSelectNewly)
  },
  permitQuantityContent = {
    pageBasicTruckContentLambda139(service)
  },
  lastRegisterDateContent = {
    pageBasicTruckContentLambda140(service)
  },
  isExpressContent = {
    pageBasicTruckContentLambda141(service, onSelectNewly)
  },
  mainDriveLightWidthContent = {
    pageBasicTruckContentLambda142(service, onSelectNewly, onNext)
  },
  mainDriveWidthContent = {
    pageBasicTruckContentLambda143(service, onSelectNewly, onNext)
  },
  isCanvasContent = {
    pageBasicTruckContentLambda144(service, onSelectNewly)
  },
  isJobContent = {
    pageBasicTruckContentLambda145(service, onSelectNewly)
  },
  seatNumberContent = {
    pageBasicTruckContentLambda146(service, onNext)
  },
  operatingRouteContent = {
    pageBasicTruckContentLambda147(service, onSelectNewly, onNext)
  },
  keyCharterWorkRouteContent = {
    pageBasicTruckContentLambda148(service)
  },
  billScoreContent = {
    pageBasicTruckContentLambda149(service, state, onSelectNewly)
  },
  billScoreTwoContent = {
    pageBasicTruckContentLambda150(service, state, onSelectNewly)
  },
  orgBillScoreContent = {
    pageBasicTruckContentLambda151(service, state, onNext)
  },
  orgBillScoreTwoContent = {
    pageBasicTruckContentLambda152(service, onScanPlate)
  },
  trailerPlateNoContent = {
    pageBasicTruckContentLambda153(service, onSelectNewly, onNext)
  },
  trailerVinContent = {
    pageBasicTruckContentLambda154(service, onSelectNewly)
  },
  trailerWidthContent = {
    pageBasicTruckContentLambda155(service, onSelectNewly)
  },
  trailerGroundMassContent = {
    pageBasicTruckContentLambda156(service, onSelectNewly, onNext)
  },
  trailerLengthContent = {
    pageBasicTruckContentLambda157(service, onSelectNewly, onNext)
  },
  trailerHeightContent = {
    pageBasicTruckContentLambda158(service, onSelectNewly)
  },
  trailerRemarkContent = {
    pageBasicTruckContentLambda159(service, onSelectNewly)
  },
)

// Truck-content section of the basic page: each function places one field group of the
// truck form for the given bill service.

@Composable
private fun pageBasicTruckContentLambda110(service: BillService, state: PageBasicState, onVehicleLicenceDateShowDialog: () -> Unit) {
    // Used for the truck content's basicCarContent slot; the onNext handed in becomes the date
    // dialog trigger, and isSellCar is read as a property.
    FirstLicenceDate(
        service,
        isSellCar = state.isSellCar,
        onShowDialog = onVehicleLicenceDateShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda111(service: BillService, onTrailerTypeShowDialog: () -> Unit, required: Boolean) {
    // required comes from the slot argument, as vinContent hands its own parameter through, and
    // onNext arrives as the dialog trigger.
    TrailerType(
        service,
        required = required,
        onShowDialog = onTrailerTypeShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda112(service: BillService, onSuspendTypeShowDialog: () -> Unit, required: Boolean) {
    // Used by plateContent; required and the dialog trigger pass through the same way as for
    // TrailerType.
    SuspendType(
        service,
        required = required,
        onShowDialog = onSuspendTypeShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda117(service: BillService) {
    // Used by brandContent; service only.
    DepartureDate(service)
}

@Composable
private fun pageBasicTruckContentLambda113(service: BillService, onTruckMeasureShowDialog: () -> Unit) {
    // Used by cockpitLayoutContent, where onScanPlate is what arrives as the dialog trigger.
    TruckMeasure(
        service,
        onShowDialog = onTruckMeasureShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda114(service: BillService, onEnvironmentStandardShowDialog: () -> Unit) {
    // Used by truckRoadContent; onNext arrives as the dialog trigger.
    EnvironmentStandard(
        service,
        onShowDialog = onEnvironmentStandardShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda118(service: BillService) {
    // Used by seriesContent; service only.
    AgitatorTank(service)
}

@Composable
private fun pageBasicTruckContentLambda119(service: BillService) {
    // Used by modelContent; service only.
    ReductionGears(service)
}

@Composable
private fun pageBasicTruckContentLambda116(service: BillService, state: PageBasicState, onVehicleMileageShowDialog: () -> Unit) {
    // Used by truckColorContent; the sell-car flag comes from state and onNext arrives as the
    // dialog trigger.
    VehicleMileage(
        service,
        isSellCar = state.isSellCar,
        onShowDialog = onVehicleMileageShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda120(service: BillService, onScrapDateShowDialog: () -> Unit) {
    // Used by dateContent; onNext arrives as the dialog trigger.
    ScrapDate(
        service,
        onShowDialog = onScrapDateShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda121(service: BillService) {
    // Used by businessContent; service only.
    AnnualInspection(service)
}

@Composable
private fun pageBasicTruckContentLambda122(service: BillService, onCompulsoryInsurancePickerShowDialog: (BillItem?, (() -> Unit)?) -> Unit) {
    // The picker callback takes an optional bill item and an optional completion lambda, either of
    // which may be null.
    CompulsoryInsurance(
        service,
        onShowDialog = onCompulsoryInsurancePickerShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda123(service: BillService, onCommercialInsurancePickerShowDialog: (BillItem?, (() -> Unit)?) -> Unit) {
    // Same callback shape as the compulsory insurance row.
    CommercialInsurance(
        service,
        onShowDialog = onCommercialInsurancePickerShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda124(service: BillService) {
    // Used by truckDriveModeContent; service only.
    CarMotor(service)
}

@Composable
private fun pageBasicTruckContentLambda125(service: BillService) {
    // Used by truckEmissionContent; service only.
    CarGearbox(service)
}

@Composable
private fun pageBasicTruckContentLambda126(service: BillService) {
    // Used by truckCabinContent; service only.
    TractionWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda127(service: BillService) {
    // Used by cabinSubTypeContent; service only.
    RearAxle(service)
}

@Composable
private fun pageBasicTruckContentLambda128(service: BillService) {
    // Used by longitudinalPositionContent; service only.
    ContainerType(service)
}

@Composable
private fun pageBasicTruckContentLambda129(service: BillService) {
    // Used by isExternalContent; service only.
    ContainerLength(service)
}

@Composable
private fun pageBasicTruckContentLambda115(service: BillService, onTruckSeatingShowDialog: () -> Unit) {
    // Used by truckRoofContent; onNext arrives as the dialog trigger.
    TruckSeating(
        service,
        onShowDialog = onTruckSeatingShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda130(service: BillService) {
    // Used by isDualRearContent; service only.
    SelfWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda131(service: BillService) {
    // Used by tireSpecificationContent; service only.
    RatedWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda132(service: BillService) {
    // Used by grossWeightContent; service only.
    LoadWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda133(service: BillService) {
    // Used by totalMassContent; service only.
    CarSize(service)
}

// Composable helpers that each place one car-related section inside the
// truck content of the basic page, passing the shared service and page state
// through to the section composable.

@Composable
fun pageBasicTruckContentLambda134(
    service: BillService,
    rightContent: () -> Unit,
) = KeysCount(service = service, rightContent = rightContent)

/**
 * Expression body that passes state.isSellCar as CarColor's required flag.
 */
@Composable
fun pageBasicTruckContentLambda135(service: BillService, state: PageBasicState) =
    CarColor(service = service, required = state.isSellCar)

/**
 * TransferTimes gets the sell-car flag as required and the caller's plain lambda as rightContent.
 */
@Composable
fun pageBasicTruckContentLambda136(
    service: BillService,
    state: PageBasicState,
    rightContent: () -> Unit,
) = TransferTimes(service = service, required = state.isSellCar, rightContent = rightContent)

/**
 * Service only.
 */
@Composable
fun pageBasicTruckContentLambda137(service: BillService) =
    LicenseNumber(service = service)

/**
 * The composable argument becomes CarNumber's prefixContent, and lastCarNum is read from the
 * service each time this composes.
 */
@Composable
fun pageBasicTruckContentLambda138(
    service: BillService,
    rightContent: @Composable () -> Unit,
) = CarNumber(service = service, lastCarNum = service.lastCarNum, prefixContent = rightContent)

/**
 * Service only.
 */
@Composable
fun pageBasicTruckContentLambda139(service: BillService) =
    AttachedStatus(service = service)

/**
 * Service only.
 */
@Composable
fun pageBasicTruckContentLambda140(service: BillService) =
    AttachedCompany(service = service)

/**
 * The composable argument becomes CarIntroduce's prefixContent.
 */
@Composable
fun pageBasicTruckContentLambda141(service: BillService, rightContent: @Composable () -> Unit) =
    CarIntroduce(service = service, prefixContent = rightContent)

/**
 * Kaipiao gets a composable prefix and a plain-lambda rightContent; the two parameters are told
 * apart by type.
 */
@Composable
fun pageBasicTruckContentLambda142(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = Kaipiao(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Same two-part shape as Kaipiao, for ProcedureMat.
 */
@Composable
fun pageBasicTruckContentLambda143(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = ProcedureMat(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Here the composable argument goes in as rightContent, not as a prefix.
 */
@Composable
fun pageBasicTruckContentLambda144(service: BillService, rightContent: @Composable () -> Unit) =
    CarLabel(service = service, rightContent = rightContent)

/**
 * Composable argument as rightContent, as for CarLabel.
 */
@Composable
fun pageBasicTruckContentLambda145(service: BillService, rightContent: @Composable () -> Unit) =
    CarStatus(service = service, rightContent = rightContent)

/**
 * rightContent is a plain lambda here.
 */
@Composable
fun pageBasicTruckContentLambda146(service: BillService, rightContent: () -> Unit) =
    SalePeriod(service = service, rightContent = rightContent)

/**
 * Same prefix and right-action shape as Kaipiao.
 */
@Composable
fun pageBasicTruckContentLambda147(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = Carport(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Service only.
 */
@Composable
fun pageBasicTruckContentLambda148(service: BillService) =
    CarportNumber(service = service)

/**
 * required follows state.isSellCar.
 */
@Composable
fun pageBasicTruckContentLambda149(service: BillService, state: PageBasicState, rightContent: @Composable () -> Unit) =
    DepositLabel(service = service, rightContent = rightContent, required = state.isSellCar)

/**
 * required follows state.showSaleMoney, not the sell-car flag.
 */
@Composable
fun pageBasicTruckContentLambda150(service: BillService, state: PageBasicState, rightContent: @Composable () -> Unit) =
    CarPrice(service = service, required = state.showSaleMoney, rightContent = rightContent)

/**
 * Same showSaleMoney flag as CarPrice, with a plain-lambda rightContent.
 */
@Composable
fun pageBasicTruckContentLambda151(service: BillService, state: PageBasicState, rightContent: () -> Unit) =
    StaffMoney(service = service, rightContent = rightContent, required = state.showSaleMoney)

/**
 * Plain-lambda rightContent only.
 */
@Composable
fun pageBasicTruckContentLambda152(service: BillService, rightContent: () -> Unit) =
    StaffRemarks(service = service, rightContent = rightContent)

/**
 * Same prefix and right-action shape as Carport.
 */
@Composable
fun pageBasicTruckContentLambda153(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = GetcarInfo(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Composable rightContent only.
 */
@Composable
fun pageBasicTruckContentLambda154(service: BillService, rightContent: @Composable () -> Unit) =
    SaleInfo(service = service, rightContent = rightContent)

/**
 * The composable argument becomes Claim's prefixContent.
 */
@Composable
fun pageBasicTruckContentLambda155(
    service: BillService,
    rightContent: @Composable () -> Unit,
) = Claim(service = service, prefixContent = rightContent)

/**
 * Same prefix and right-action shape as Kaipiao, for Maintain.
 */
@Composable
fun pageBasicTruckContentLambda156(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = Maintain(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Same prefix and right-action shape, for MileageRecord.
 */
@Composable
fun pageBasicTruckContentLambda157(
    service: BillService,
    prefixContent: @Composable () -> Unit,
    rightContent: () -> Unit,
) = MileageRecord(
    service = service,
    prefixContent = prefixContent,
    rightContent = rightContent
)

/**
 * Navigation here takes a map without null values, unlike the footer's.
 */
@Composable
fun pageBasicTruckContentLambda158(service: BillService, onNavigate: (String, Map<String, Any>) -> Unit) = Battery(service, onNavigate = onNavigate)

/**
 * Same non-null navigation as Battery.
 */
@Composable
fun pageBasicTruckContentLambda159(service: BillService, onNavigate: (String, Map<String, Any>) -> Unit) = DetectReport(service, onNavigate = onNavigate)

// 车辆基本信息部件内容
@Composable
private fun pageBasicMotorContent(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit
) = BasicInfoMotorContent(
    swFirstCarDate = { FirstLicenceDate(service, sellCarDate = state.isSellCar(), onModified = onModified) },
    swDepartureDate = { DepartureDate(service) },
    swEmit = { EnvironmentStandard(service, onModified = onModified) },
    swColor = { CarColor(service, sellCar = state.isSellCar()) },
    swMile = { VehicleMileage(service, sellCar = state.isSellCar(), onModified = onModified) },
    swScrapMotor = { MotorScrapDate(service, onModified = onModified) },
    swLocation = { Location(service, onModified = onModified, onNavigate = onNavigate) },
    swKey = { KeysCount(service, onModified = onModified) },
    swAnnualReview = { AnnualInspection(service) },
    swCompulsory = { CompulsoryInsurance(service, onNavigate = onNavigate) },
    swCommercial = { CommercialInsurance(service, onNavigate = onNavigate) },
    // 其余部件按构造参数位置传入
    { pageBasicMotorContentLambda171(service, onModified) },
    { pageBasicMotorContentLambda172(service, state, onModified) },
    { pageBasicMotorContentLambda173(service, onModified) },
    { pageBasicMotorContentLambda174(service) },
    { pageBasicMotorContentLambda175(service, onNavigate) },
    { pageBasicMotorContentLambda176(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda177(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda178(service, onNavigate) },
    { pageBasicMotorContentLambda179(service, onNavigate) },
    { pageBasicMotorContentLambda180(service, onModified) },
    { pageBasicMotorContentLambda181(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda182(service) },
    { pageBasicMotorContentLambda183(service, onNavigate) },
    { pageBasicMotorContentLambda184(service) },
    { pageBasicMotorContentLambda185(service, state, onNavigate) },
    { pageBasicMotorContentLambda186(service, state, onNavigate) },
    { pageBasicMotorContentLambda187(service, state, onModified) },
    { pageBasicMotorContentLambda188(service, onTextInputModified) },
    { pageBasicMotorContentLambda189(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda190(service, onNavigate) },
    { pageBasicMotorContentLambda191(service, onNavigate) },
    { pageBasicMotorContentLambda192(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda193(service, onNavigate, onModified) },
    { pageBasicMotorContentLambda194(service, onNavigate) },
    { pageBasicMotorContentLambda195(service, onNavigate) }
)

// Field sections shown in the motor content of the basic page.

@Composable
fun PageBasicMotorContentMotorType(
    service: BillService,
    onAction: () -> Unit
) {
    // The caller's action is wired to MotorType's onCrChange.
    MotorType(
        service,
        onCrChange = onAction
    )
}

@Composable
fun PageBasicMotorContentTransferTimes(service: BillService, state: PageBasicState, onAction: () -> Unit) {
    // state.isSellCar() feeds isSecondHand; value changes call onAction.
    TransferTimes(
        service = service,
        isSecondHand = state.isSellCar(),
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentZuoweiCount(service: BillService, onAction: () -> Unit) {
    // Value changes call onAction.
    ZuoweiCount(
        service,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentUseProperty(service: BillService) {
    // Service only; no change callback.
    UseProperty(
        service
    )
}


@Composable
fun PageBasicMotorContentCarIntroduce(service: BillService, content: MotorContentComponent) {
    // The shared MotorContentComponent is passed through unchanged.
    CarIntroduce(
        service,
        content = content,
    )
}
@Composable
fun PageBasicMotorContentKaipiao(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    // Takes both the shared content component and a value-change action.
    Kaipiao(
        service,
        content = content,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentProcedureMat(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    // Same component and value-change wiring as Kaipiao.
    ProcedureMat(
        service,
        content = content,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentCarLabel(service: BillService, content: MotorContentComponent) {
    // Component only.
    CarLabel(
        service,
        content=content
    )
}

@Composable
fun PageBasicMotorContentCarStatus(service: BillService, content: MotorContentComponent) {
    // Component only.
    CarStatus(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentSalePeriod(service: BillService, onAction: () -> Unit) {
    // Value changes call onAction.
    SalePeriod(
        service,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentCarport(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    // Same component and value-change wiring as Kaipiao.
    Carport(
        service,
        content = content,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentCarportNumber(service: BillService) {
    // Service only.
    CarportNumber(service)
}
@Composable
fun PageBasicMotorContentCarNumber(service: BillService, content: MotorContentComponent) {
    // lastCarNum is fetched with service.getLastCarNum() each time this composes.
    CarNumber(
        service,
        lastCarNum = service.getLastCarNum(),
        content = content
    )
}

@Composable
fun PageBasicMotorContentLicenseNumber(service: BillService) {
    // Service only.
    LicenseNumber(
        service
    )
}

@Composable
fun PageBasicMotorContentDepositLabel(service: BillService, state: PageBasicState, content: MotorContentComponent) {
    // isSecondHand follows state.isSellCar().
    DepositLabel(
        service,
        isSecondHand = state.isSellCar(),
        content = content,
    )
}

@Composable
fun PageBasicMotorContentCarPrice(service: BillService, state: PageBasicState, content: MotorContentComponent) {
    // state.getShowSaleMoney() feeds defaultCompetition.
    CarPrice(
        service,
        defaultCompetition = state.getShowSaleMoney(),
        content = content
    )
}

@Composable
fun PageBasicMotorContentStaffMoney(service: BillService, state: PageBasicState, onAction: () -> Unit) {
    // The same show-sale-money flag feeds defaultShow; value changes call onAction.
    StaffMoney(
        service,
        defaultShow = state.getShowSaleMoney(),
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentStaffRemarks(service: BillService, onAction: () -> Unit) {
    // Value changes call onAction.
    StaffRemarks(
        service,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentGetcarInfo(service: BillService, content: MotorContentComponent, onSecondAction: () -> Unit) {
    // onSecondAction is passed through together with the component.
    GetcarInfo(
        service,
        content = content,
        onSecondAction = onSecondAction
    )
}
@Composable
fun PageBasicMotorContentSaleInfo(service: BillService, content: MotorContentComponent) {
    // Component only.
    SaleInfo(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentClaim(service: BillService, content: MotorContentComponent) {
    // Component only.
    Claim(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentMaintain(service: BillService, content: MotorContentComponent, onSecondAction: () -> Unit) {
    // onSecondAction is passed through together with the component.
    Maintain(
        service,
        content = content,
        onSecondAction = onSecondAction
    )
}

/**
 * Same component and second-action wiring as Maintain.
 */
@Composable
fun PageBasicMotorContentMileageRecord(service: BillService, content: MotorContentComponent, onSecondAction: () -> Unit) {
    MileageRecord(
        service,
        content = content,
        onSecondAction = onSecondAction
    )
}
@Composable
fun PageBasicMotorContentBattery(service: BillService, content: MotorContentComponent) {
    // Component only.
    Battery(
        service,
        content = content
    )
}

/**
 * Overload taking only navigation: builds a PageBasicMotorContent in which detectReport is the one
 * slot given here.
 */
@Composable
private fun pageBasicMotorContent(
    service: BillService,
    onNavigate: (String, Map<String, Any?>) -> Unit,
): PageBasicMotorContent = PageBasicMotorContent(
    detectReport = { DetectReport(service, onNavigate = onNavigate) }
)

/**
 * Builds the footer's slots. The navigation rows get onNavigate, and the getcar, maintain and
 * mileage rows also get onModified; the four price rows share the combined action, and condition
 * level gets the service only. That action is remembered with both callbacks as keys, so it stays
 * the same lambda until one of them changes.
 */
@Composable
private fun pageBasicFooterContent(
    service: BillService,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onModified: () -> Unit,
    onAssessAmountsChanged: () -> Unit,
): BasicInfoFooterContent {
    // Price editors notify both the modification and the assess-amount listeners.
    val footerOnAction = remember(onModified, onAssessAmountsChanged) {
        {
            // The modification is reported before the assess-amount change.
            onModified()
            onAssessAmountsChanged()
        }
    }
    return BasicInfoFooterContent(
        getcarInfo = { GetcarInfo(service, onNavigate = onNavigate, onModified = onModified) },
        saleInfo = { SaleInfo(service, onNavigate = onNavigate) },
        claim = { Claim(service, onNavigate = onNavigate) },
        maintain = { Maintain(service, onNavigate = onNavigate, onModified = onModified) },
        mileageRecord = { MileageRecord(service, onNavigate = onNavigate, onModified = onModified) },
        battery = { Battery(service, onNavigate = onNavigate) },
        detectReport = { DetectReport(service, onNavigate = onNavigate) },
        estPrice = { EstPrice(service, onAction = footerOnAction) },
        servCosts = { ServCosts(service, onAction = footerOnAction) },
        assessPrice = { AssessPrice(service, onAction = footerOnAction) },
        ownerPrice = { OwnerPrice(service, onAction = footerOnAction) },
        conditionLevel = { ConditionLevel(service) },
    )
}

private fun pageBasicSetIntValue(
    state: MutableIntState,
    value: Int,
) {
    // Writes the value straight into the int state; the next read of intValue returns it.
    state.intValue = value
}

/**
 * Returns the lambda held by the State at call time; a later update to the State does not reach
 * the returned function.
 */
private fun pageBasicCallback(
    callback: State<(Int, Int) -> Unit>,
): (Int, Int) -> Unit = callback.value

/**
 * Forwards all 22 arguments to PageBasic, by position only, so the parameter order here must stay
 * in step with the callee's.
 */
@Composable
private fun pageBasicUpdateScope(
    modifier: Modifier,
    service: BillService,
    isEditable: Boolean,
    isReadOnly: Boolean,
    isCompact: Boolean,
    mode: Int,
    count: Int,
    level: Int,
    position: Int,
    limit: Int,
    onModified: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onAssessAmountsChanged: () -> Unit,
    onEvent3: () -> Unit,
    onEvent4: (Int) -> Unit,
    onEvent5: () -> Unit,
    onEvent6: () -> Unit,
    onEvent7: () -> Unit,
    onEvent8: () -> Unit,
    onEvent9: (Boolean) -> Unit,
    onEvent10: (Boolean) -> Unit,
    onEvent11: (Int, Int) -> Unit,
) {
    // Positional call: swapping two parameters of the same type, such as isEditable and
    // isReadOnly, moves values between slots without a compile error.
    PageBasic(modifier, service, isEditable, isReadOnly, isCompact, mode, count, level, position, limit, onModified, onNavigate, onAssessAmountsChanged, onEvent3, onEvent4, onEvent5, onEvent6, onEvent7, onEvent8, onEvent9, onEvent10, onEvent11)
}
