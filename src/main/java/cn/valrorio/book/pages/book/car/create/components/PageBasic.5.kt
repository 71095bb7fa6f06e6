package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

/**
 * Forwards to Claim with the same arguments. The return type is inferred from Claim, so changing
 * what Claim returns changes this signature too. There is no onNext here, so this step does not
 * advance on its own.
 */
@Composable internal fun pageBasicCarClaim(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
) = Claim(
  service = service,
  onNavigate = onNavigate,
)

/**
 * Forwards to Maintain and passes onNext straight through. It adds no logic of its own, so any
 * extra condition before advancing has to live in Maintain or in the caller's onNext.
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
 * Forwards to MileageRecord unchanged, including onNext. Like the other wrappers it is internal,
 * so callers outside this module cannot reach the sections directly.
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
 * Forwards to Battery. As with the claim and report wrappers, there is no onNext, so this section
 * can only leave through onNavigate.
 */
@Composable internal fun pageBasicCarBattery(
  service: BillService,
  onNavigate: (modelKey: String, modelExpr: Map<String, Any?>) -> Unit,
) = Battery(
  service = service,
  onNavigate = onNavigate,
)

/**
 * Forwards to DetectReport with only the service and onNavigate. Every wrapper shares the
 * onNavigate shape of a model key plus an expression map whose values may be null. Callers must
 * therefore accept null entries rather than assume each key holds a value.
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
