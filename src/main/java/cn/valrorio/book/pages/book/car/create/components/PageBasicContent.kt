/*
 * Renders the basic-info tab of the bill editor as one LazyColumn with five items: a header, a
 * section chosen by the bill's car type, a footer, the show-more button and a bottom spacer. Every
 * row reads and writes the shared BillService, while this function keeps no state of its own. The
 * caller owns the scroll position, the show-more flag and the version counters. Row edits report
 * back through onModified, which marks the service modified, or through narrower callbacks such as
 * onVinChanged and onAssessAmountsChanged. The header and the type section are keyed on
 * dataVersion and vinQueryKey, so bumping either counter rebuilds them; the footer is not keyed.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService

// The basic info tab: header, the section for the bill's car type, the footer and the "more" button.
@Composable
fun PageBasicContent(
    modifier: Modifier,
    listState: LazyListState,
    dataVersion: Int,
    service: BillService,
    pageBasicState: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onBillBoardClick: () -> Unit,
    hasUnsavedVehicleChanges: () -> Boolean,
    onSavedAlbumReturned: (Boolean) -> Unit,
    onVinChanged: () -> Unit,
    onLicenseDateChanged: () -> Unit,
    onAutoBookApplied: () -> Unit,
    onCarSystemSelected: () -> Unit,
    onManualCarSystemInputFocusChange: (Boolean) -> Unit,
    vinAutoOpenVersion: Int,
    vinAutoQueryVersion: Int,
    onVinAutoQueryConsumed: () -> Unit,
    onAssessAmountsChanged: () -> Unit,
    showMore: Boolean,
    onShowMoreChange: (Boolean) -> Unit,
    vinQueryKey: Int,
) {
    val state = pageBasicState
    // Turns a nullable-valued map into the non-null map that onNavigate takes. Null entries are
    // dropped first, so the later !! cannot throw. For example, {"id" to 3, "from" to null}
    // reaches onNavigate as {"id" to 3}. Most rows navigate through this. CarSystem instead passes
    // params ?: emptyMap() straight to onNavigate, and CompulsoryInsurance gets onNavigate itself,
    // so neither of their maps is filtered here.
    val navigate: (String, Map<String, Any?>) -> Unit = { route, params ->
        onNavigate(route, params.filterValues { it != null }.mapValues { it.value!! })
    }
    // This is the default edit callback handed to rows that change the bill. It only flags the
    // service, and nothing on this page is recomposed by it directly.
    val onModified: () -> Unit = { service.markModified() }
    // The bill is marked modified before the assessment listener runs, so that listener already
    // sees a modified bill. Only the four price rows in the footer (estPrice, servCosts,
    // assessPrice, ownerPrice) use this callback instead of onModified.
    val onPriceModified: () -> Unit = {
        onModified()
        onAssessAmountsChanged()
    }
    // The pickup / sale / maintenance rows: each section shows them under its own conditions.
    val getcarInfo: @Composable () -> Unit = { GetcarInfo(service, onNavigate = navigate, onModified = onModified) }
    // These slots are built once per composition and shared by the header, all three type sections
    // and the footer. Each container decides whether to call its slot, which is what the flags
    // passed alongside are for. Unlike getcarInfo, these six rows get only navigate and no
    // onModified callback.
    val saleInfo: @Composable () -> Unit = { SaleInfo(service, onNavigate = navigate) }
    val claim: @Composable () -> Unit = { Claim(service, onNavigate = navigate) }
    val maintain: @Composable () -> Unit = { Maintain(service, onNavigate = navigate) }
    val mileageRecord: @Composable () -> Unit = { MileageRecord(service, onNavigate = navigate) }
    val battery: @Composable () -> Unit = { Battery(service, onNavigate = navigate) }
    val detectReport: @Composable () -> Unit = { DetectReport(service, onNavigate = navigate) }

    Surface {
        // Scrolling is driven by the listState the caller passes in, so the caller can read or
        // restore the scroll position. The grey background fills the whole list, including the
        // area behind short content.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState
        ) {
            item {
                // key() ties this item's identity to both counters. When dataVersion or
                // vinQueryKey changes (for example dataVersion going from 3 to 4 after a reload),
                // Compose drops everything remembered inside the header and composes it again from
                // the current bill. Without the key, rows that copy bill fields into remembered
                // state would keep showing stale values.
                key(dataVersion, vinQueryKey) {
                    // The visibility flags are passed by position, so their order must match
                    // BasicInfoHeader's parameter list; the type sections take a similar run of
                    // the same flags. The header gets all three vehicle-system slots (car, truck,
                    // motor) and the rows shared with the sections. All three system slots forward
                    // the same onAutoBookApplied, onCarSystemSelected and focus callbacks. Because
                    // of that, the page reacts the same way whichever system row is shown.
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
                        BasicInfoHeaderContent(
                            profitStatus = { ProfitStatus(service, onModified = onModified) },
                            billBoard = { BillBoard(service.bill, state.showSaleMoney, onClick = onBillBoardClick) },
                            location = { Location(service, onNavigate = navigate, onModified = onModified) },
                            exitPerson = { ExitPerson(service, onNavigate = navigate) },
                            assessPerson = { AssessPerson(service, onNavigate = navigate, onModified = onModified) },
                            getcarInfo = getcarInfo,
                            saleInfo = saleInfo,
                            claim = claim,
                            maintain = maintain,
                            mileageRecord = mileageRecord,
                            battery = battery,
                            detectReport = detectReport,
                            vin = {
                                Vin(
                                    service,
                                    onNavigate = navigate,
                                    onModified = onVinChanged,
                                    autoOpenRequestKey = vinAutoOpenVersion,
                                    autoQueryRequestKey = vinAutoQueryVersion,
                                    onAutoQueryConsumed = onVinAutoQueryConsumed,
                                )
                            },
                            engineNumber = { EngineNumber(service) },
                            carSystem = {
                                CarSystem(
                                    service,
                                    isSellCar = state.isSellCar,
                                    onNavigate = { route, params -> onNavigate(route, params ?: emptyMap()) },
                                    onModified = onModified,
                                    onAutoBookApplied = onAutoBookApplied,
                                    onCarSystemSelected = onCarSystemSelected,
                                    onManualInputFocusChange = onManualCarSystemInputFocusChange,
                                )
                            },
                            truckSystem = {
                                TruckSystem(
                                    service,
                                    isSellCar = state.isSellCar,
                                    onNavigate = navigate,
                                    onModified = onModified,
                                    onAutoBookApplied = onAutoBookApplied,
                                    onCarSystemSelected = onCarSystemSelected,
                                    onManualInputFocusChange = onManualCarSystemInputFocusChange,
                                )
                            },
                            motorSystem = {
                                MotorSystem(
                                    service,
                                    isSellCar = state.isSellCar,
                                    onNavigate = navigate,
                                    onModified = onModified,
                                    onAutoBookApplied = onAutoBookApplied,
                                    onCarSystemSelected = onCarSystemSelected,
                                    onManualInputFocusChange = onManualCarSystemInputFocusChange,
                                )
                            },
                        )
                    )
                }
            }
            item {
                // This item uses the same keys as the header, so a data-version or VIN-query bump
                // resets the type section too. A carType that is not blank and not one of the
                // three literals below matches no branch, and the item then renders nothing. Every
                // branch receives the same thirteen arguments before its content object; only the
                // content slots differ between car, truck and motorcycle. All three use
                // onLicenseDateChanged for FirstLicenceDate rather than onModified.
                key(dataVersion, vinQueryKey) {
                    // Only three carType values render a section; a new car's blank type is a 私家车, as the VIN row reads it.
                    when (service.bill.carType.ifBlank { "私家车" }) {
                        "私家车" -> BasicInfoCar(
                            service,
                            state.isShowMoreContentInitialized,
                            showMore,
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
                            BasicInfoCarContent(
                                carBatteryType = { CarBatteryType(service) },
                                firstLicenceDate = { FirstLicenceDate(service, isSellCar = state.isSellCar, onModified = onLicenseDateChanged) },
                                departureDate = { DepartureDate(service) },
                                environmentStandard = { EnvironmentStandard(service, onModified = onModified) },
                                carColor = { CarColor(service, isSellCar = state.isSellCar) },
                                vehicleMileage = { VehicleMileage(service) },
                                location = { Location(service, onNavigate = navigate, onModified = onModified) },
                                keysCount = { KeysCount(service, onModified = onModified) },
                                annualInspection = { AnnualInspection(service) },
                                compulsoryInsurance = { CompulsoryInsurance(service, onNavigate = onNavigate) },
                                commercialInsurance = { CommercialInsurance(service, onNavigate = navigate) },
                                useProperty = { UseProperty(service) },
                                zuoweiCount = { ZuoweiCount(service, onModified = onModified) },
                                transferTimes = { TransferTimes(service, isSellCar = state.isSellCar, onModified = onModified) },
                                registransferTimes = { RegistransferTimes(service, onModified = onModified) },
                                pledgeTimes = { PledgeTimes(service, onModified = onModified) },
                                carIntroduce = { CarIntroduce(service, onNavigate = navigate) },
                                kaipiao = { Kaipiao(service, onNavigate = navigate, onModified = onModified) },
                                procedureMat = { ProcedureMat(service, onNavigate = navigate, onModified = onModified) },
                                carLabel = { CarLabel(service, onNavigate = navigate) },
                                salePeriod = { SalePeriod(service, onModified = onModified) },
                                carport = { Carport(service, onNavigate = navigate, onModified = onModified) },
                                carportNumber = { CarportNumber(service) },
                                carNumber = { CarNumber(service, lastCarNum = service.lastCarNum) },
                                licenseNumber = { LicenseNumber(service) },
                                depositLabel = { DepositLabel(service, isSellCar = state.isSellCar, onNavigate = navigate) },
                                carPrice = { CarPrice(service, showSaleMoney = state.showSaleMoney, onNavigate = navigate) },
                                staffMoney = { StaffMoney(service) },
                                staffRemarks = { StaffRemarks(service, onModified = onModified) },
                                getcarInfo = getcarInfo,
                                saleInfo = saleInfo,
                                claim = claim,
                                maintain = maintain,
                                mileageRecord = mileageRecord,
                                battery = battery,
                                detectReport = detectReport,
                            )
                        )

                        "卡车货车" -> BasicInfoTruck(
                            service,
                            state.isShowMoreContentInitialized,
                            showMore,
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
                            BasicInfoTruckContent(
                                specialCar = { SpecialCar(service, onModified = onModified) },
                                tonnageLevel = { required, _ -> TonnageLevel(service, required = required, onModified = onModified) },
                                firstLicenceDate = { FirstLicenceDate(service, isSellCar = state.isSellCar, onModified = onLicenseDateChanged) },
                                trailerType = { required -> TrailerType(service, required = required, onModified = onModified) },
                                suspendType = { required -> SuspendType(service, required = required, onModified = onModified) },
                                axlesNumber = { required -> AxlesNumber(service, required = required) },
                                truckMeasure = { TruckMeasure(service, onModified = onModified) },
                                environmentStandard = { EnvironmentStandard(service, onModified = onModified) },
                                truckSeating = { TruckSeating(service, onModified = onModified) },
                                vehicleMileage = { VehicleMileage(service) },
                                departureDate = { DepartureDate(service) },
                                reductionGears = { ReductionGears(service) },
                                annualInspection = { AnnualInspection(service) },
                                compulsoryInsurance = { CompulsoryInsurance(service, onNavigate = onNavigate) },
                                commercialInsurance = { CommercialInsurance(service, onNavigate = navigate) },
                                carMotor = { CarMotor(service) },
                                carGearbox = { CarGearbox(service) },
                                tractionWeight = { TractionWeight(service) },
                                containerType = { ContainerType(service) },
                                containerLength = { ContainerLength(service) },
                                selfWeight = { SelfWeight(service) },
                                ratedWeight = { RatedWeight(service) },
                                loadWeight = { LoadWeight(service) },
                                scrapDate = { ScrapDate(service, onModified = onModified) },
                                agitatorTank = { AgitatorTank(service) },
                                keysCount = { KeysCount(service, onModified = onModified) },
                                carColor = { CarColor(service, isSellCar = state.isSellCar) },
                                transferTimes = { TransferTimes(service, isSellCar = state.isSellCar, onModified = onModified) },
                                licenseNumber = { LicenseNumber(service) },
                                carNumber = { CarNumber(service, lastCarNum = service.lastCarNum) },
                                attachedStatus = { AttachedStatus(service) },
                                attachedCompany = { AttachedCompany(service) },
                                carIntroduce = { CarIntroduce(service, onNavigate = navigate) },
                                kaipiao = { Kaipiao(service, onNavigate = navigate, onModified = onModified) },
                                procedureMat = { ProcedureMat(service, onNavigate = navigate, onModified = onModified) },
                                carLabel = { CarLabel(service, onNavigate = navigate) },
                                salePeriod = { SalePeriod(service, onModified = onModified) },
                                carport = { Carport(service, onNavigate = navigate, onModified = onModified) },
                                carportNumber = { CarportNumber(service) },
                                depositLabel = { DepositLabel(service, isSellCar = state.isSellCar, onNavigate = navigate) },
                                carPrice = { CarPrice(service, showSaleMoney = state.showSaleMoney, onNavigate = navigate) },
                                staffMoney = { StaffMoney(service) },
                                staffRemarks = { StaffRemarks(service, onModified = onModified) },
                                getcarInfo = getcarInfo,
                                saleInfo = saleInfo,
                                claim = claim,
                                maintain = maintain,
                                mileageRecord = mileageRecord,
                                battery = battery,
                                detectReport = detectReport,
                            )
                        )

                        "摩托车" -> BasicInfoMotor(
                            service,
                            state.isShowMoreContentInitialized,
                            showMore,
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
                            BasicInfoMotorContent(
                                firstLicenceDate = { FirstLicenceDate(service, isSellCar = state.isSellCar, onModified = onLicenseDateChanged) },
                                departureDate = { DepartureDate(service) },
                                environmentStandard = { EnvironmentStandard(service, onModified = onModified) },
                                carColor = { CarColor(service, isSellCar = state.isSellCar) },
                                vehicleMileage = { VehicleMileage(service) },
                                motorScrapDate = { MotorScrapDate(service, onModified = onModified) },
                                location = { Location(service, onNavigate = navigate, onModified = onModified) },
                                keysCount = { KeysCount(service, onModified = onModified) },
                                annualInspection = { AnnualInspection(service) },
                                compulsoryInsurance = { CompulsoryInsurance(service, onNavigate = onNavigate) },
                                commercialInsurance = { CommercialInsurance(service, onNavigate = navigate) },
                                motorType = { MotorType(service, onModified = onModified) },
                                transferTimes = { TransferTimes(service, isSellCar = state.isSellCar, onModified = onModified) },
                                zuoweiCount = { ZuoweiCount(service, onModified = onModified) },
                                useProperty = { UseProperty(service) },
                                carIntroduce = { CarIntroduce(service, onNavigate = navigate) },
                                kaipiao = { Kaipiao(service, onNavigate = navigate, onModified = onModified) },
                                procedureMat = { ProcedureMat(service, onNavigate = navigate, onModified = onModified) },
                                carLabel = { CarLabel(service, onNavigate = navigate) },
                                salePeriod = { SalePeriod(service, onModified = onModified) },
                                carport = { Carport(service, onNavigate = navigate, onModified = onModified) },
                                carportNumber = { CarportNumber(service) },
                                carNumber = { CarNumber(service, lastCarNum = service.lastCarNum) },
                                licenseNumber = { LicenseNumber(service) },
                                depositLabel = { DepositLabel(service, isSellCar = state.isSellCar, onNavigate = navigate) },
                                carPrice = { CarPrice(service, showSaleMoney = state.showSaleMoney, onNavigate = navigate) },
                                staffMoney = { StaffMoney(service) },
                                staffRemarks = { StaffRemarks(service, onModified = onModified) },
                                getcarInfo = getcarInfo,
                                saleInfo = saleInfo,
                                claim = claim,
                                maintain = maintain,
                                mileageRecord = mileageRecord,
                                battery = battery,
                                detectReport = detectReport,
                            )
                        )
                    }
                }
            }
            item {
                // The footer sits outside any key(), so it is not reset when dataVersion or
                // vinQueryKey changes. It only recomposes when its inputs change.
                // service.bill.saleStatus is read at composition time and passed as a plain value.
                // The footer receives showMore and isShowMoreContentInitialized, the same two
                // values the type sections get.
                BasicInfoFooter(
                    service,
                    state.isShowMoreContentInitialized,
                    showMore,
                    state.isStaff,
                    state.isCreateBill,
                    state.isAssess,
                    service.bill.saleStatus,
                    state.isXny,
                    state.showDetection,
                    state.getDetection,
                    BasicInfoFooterContent(
                        getcarInfo = getcarInfo,
                        saleInfo = saleInfo,
                        claim = claim,
                        maintain = maintain,
                        mileageRecord = mileageRecord,
                        battery = battery,
                        detectReport = detectReport,
                        estPrice = { EstPrice(service, onModified = onPriceModified) },
                        servCosts = { ServCosts(service, onModified = onPriceModified) },
                        assessPrice = { AssessPrice(service, onModified = onPriceModified) },
                        ownerPrice = { OwnerPrice(service, onModified = onPriceModified) },
                    )
                )
            }
            item {
                // The button only shows the caller's showMore and reports taps through
                // onShowMoreChange. The new value has to come back in as showMore before the
                // button, the type sections and the footer reflect it.
                BasicMoreBtn(isShowMore = showMore, onShowMoreChange = onShowMoreChange)
            }
            item {
                // Lets the last item scroll clear of the system navigation bar.
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}
