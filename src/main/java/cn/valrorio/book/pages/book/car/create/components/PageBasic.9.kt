package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

// Field sections shown in the motor content of the basic page.

@Composable
fun PageBasicMotorContentMotorType(
    service: BillService,
    onAction: () -> Unit
) {
    MotorType(
        service,
        onCrChange = onAction
    )
}

@Composable
fun PageBasicMotorContentTransferTimes(service: BillService, state: PageBasicState, onAction: () -> Unit) {
    TransferTimes(
        service = service,
        isSecondHand = state.isSellCar(),
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentZuoweiCount(service: BillService, onAction: () -> Unit) {
    ZuoweiCount(
        service,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentUseProperty(service: BillService) {
    UseProperty(
        service
    )
}


@Composable
fun PageBasicMotorContentCarIntroduce(service: BillService, content: MotorContentComponent) {
    CarIntroduce(
        service,
        content = content,
    )
}
@Composable
fun PageBasicMotorContentKaipiao(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    Kaipiao(
        service,
        content = content,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentProcedureMat(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    ProcedureMat(
        service,
        content = content,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentCarLabel(service: BillService, content: MotorContentComponent) {
    CarLabel(
        service,
        content=content
    )
}

@Composable
fun PageBasicMotorContentCarStatus(service: BillService, content: MotorContentComponent) {
    CarStatus(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentSalePeriod(service: BillService, onAction: () -> Unit) {
    SalePeriod(
        service,
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentCarport(service: BillService, content: MotorContentComponent, onAction: () -> Unit) {
    Carport(
        service,
        content = content,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentCarportNumber(service: BillService) {
    CarportNumber(service)
}
@Composable
fun PageBasicMotorContentCarNumber(service: BillService, content: MotorContentComponent) {
    CarNumber(
        service,
        lastCarNum = service.getLastCarNum(),
        content = content
    )
}

@Composable
fun PageBasicMotorContentLicenseNumber(service: BillService) {
    LicenseNumber(
        service
    )
}

@Composable
fun PageBasicMotorContentDepositLabel(service: BillService, state: PageBasicState, content: MotorContentComponent) {
    DepositLabel(
        service,
        isSecondHand = state.isSellCar(),
        content = content,
    )
}

@Composable
fun PageBasicMotorContentCarPrice(service: BillService, state: PageBasicState, content: MotorContentComponent) {
    CarPrice(
        service,
        defaultCompetition = state.getShowSaleMoney(),
        content = content
    )
}

@Composable
fun PageBasicMotorContentStaffMoney(service: BillService, state: PageBasicState, onAction: () -> Unit) {
    StaffMoney(
        service,
        defaultShow = state.getShowSaleMoney(),
        onValChange = onAction
    )
}

@Composable
fun PageBasicMotorContentStaffRemarks(service: BillService, onAction: () -> Unit) {
    StaffRemarks(
        service,
        onValChange = onAction
    )
}
@Composable
fun PageBasicMotorContentGetcarInfo(service: BillService, content: MotorContentComponent, onSecondAction: () -> Unit) {
    GetcarInfo(
        service,
        content = content,
        onSecondAction = onSecondAction
    )
}
@Composable
fun PageBasicMotorContentSaleInfo(service: BillService, content: MotorContentComponent) {
    SaleInfo(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentClaim(service: BillService, content: MotorContentComponent) {
    Claim(
        service,
        content = content
    )
}

@Composable
fun PageBasicMotorContentMaintain(service: BillService, content: MotorContentComponent, onSecondAction: () -> Unit) {
    Maintain(
        service,
        content = content,
        onSecondAction = onSecondAction
    )
}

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
    Battery(
        service,
        content = content
    )
}
