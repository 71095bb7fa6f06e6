package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

// Composable helpers that each place one car-related section inside the
// truck content of the basic page, passing the shared service and page state
// through to the section composable.

@Composable
fun pageBasicTruckContentLambda134(
    service: BillService,
    rightContent: () -> Unit,
) = KeysCount(service = service, rightContent = rightContent)

/**
 * Colour is required only when the page is in sell-car mode; state.isSellCar is read on each
 * recomposition, so toggling it updates the field.
 */
@Composable
fun pageBasicTruckContentLambda135(service: BillService, state: PageBasicState) =
    CarColor(service = service, required = state.isSellCar)

@Composable
fun pageBasicTruckContentLambda136(
    service: BillService,
    state: PageBasicState,
    rightContent: () -> Unit,
) = TransferTimes(service = service, required = state.isSellCar, rightContent = rightContent)

@Composable
fun pageBasicTruckContentLambda137(service: BillService) =
    LicenseNumber(service = service)

/**
 * The parameter named rightContent is handed to CarNumber as prefixContent, so this lambda renders
 * before the number field, not after it; the last car number is read from the service at each
 * recomposition.
 */
@Composable
fun pageBasicTruckContentLambda138(
    service: BillService,
    rightContent: @Composable () -> Unit,
) = CarNumber(service = service, lastCarNum = service.lastCarNum, prefixContent = rightContent)

@Composable
fun pageBasicTruckContentLambda139(service: BillService) =
    AttachedStatus(service = service)

@Composable
fun pageBasicTruckContentLambda140(service: BillService) =
    AttachedCompany(service = service)

@Composable
fun pageBasicTruckContentLambda141(service: BillService, rightContent: @Composable () -> Unit) =
    CarIntroduce(service = service, prefixContent = rightContent)

/**
 * In these three-slot helpers prefixContent is composable but rightContent is a plain callback, so
 * rightContent cannot emit UI here.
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

@Composable
fun pageBasicTruckContentLambda144(service: BillService, rightContent: @Composable () -> Unit) =
    CarLabel(service = service, rightContent = rightContent)

@Composable
fun pageBasicTruckContentLambda145(service: BillService, rightContent: @Composable () -> Unit) =
    CarStatus(service = service, rightContent = rightContent)

@Composable
fun pageBasicTruckContentLambda146(service: BillService, rightContent: () -> Unit) =
    SalePeriod(service = service, rightContent = rightContent)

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

@Composable
fun pageBasicTruckContentLambda148(service: BillService) =
    CarportNumber(service = service)

/**
 * Deposit shares the isSellCar rule with colour and transfer times, while the price and staff
 * money below use showSaleMoney instead.
 */
@Composable
fun pageBasicTruckContentLambda149(service: BillService, state: PageBasicState, rightContent: @Composable () -> Unit) =
    DepositLabel(service = service, rightContent = rightContent, required = state.isSellCar)

/**
 * Price and staff money are both required by state.showSaleMoney, so the two flags can differ and
 * must not be merged.
 */
@Composable
fun pageBasicTruckContentLambda150(service: BillService, state: PageBasicState, rightContent: @Composable () -> Unit) =
    CarPrice(service = service, required = state.showSaleMoney, rightContent = rightContent)

@Composable
fun pageBasicTruckContentLambda151(service: BillService, state: PageBasicState, rightContent: () -> Unit) =
    StaffMoney(service = service, rightContent = rightContent, required = state.showSaleMoney)

@Composable
fun pageBasicTruckContentLambda152(service: BillService, rightContent: () -> Unit) =
    StaffRemarks(service = service, rightContent = rightContent)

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

@Composable
fun pageBasicTruckContentLambda154(service: BillService, rightContent: @Composable () -> Unit) =
    SaleInfo(service = service, rightContent = rightContent)

/**
 * As with CarNumber, the rightContent argument becomes Claim's prefixContent, so it is shown in
 * the leading slot.
 */
@Composable
fun pageBasicTruckContentLambda155(
    service: BillService,
    rightContent: @Composable () -> Unit,
) = Claim(service = service, prefixContent = rightContent)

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
