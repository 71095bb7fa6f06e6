package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

/**
 * Builds the basic-info page as an ordered list of composable rows; list order is display order,
 * so moving an entry moves its row on screen. state is read when each lambda runs, so rows see
 * current isSellCar and showSaleMoney values. rightContent is shared across rows, and every
 * rightClick opens the same create-sale panel. CarNumber is handed service.lastCarNum, read at
 * composition, not at list creation.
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
