package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

/**
 * Wraps Battery as its own composable taking only the service and the navigation callback, so it
 * can be passed wherever a content lambda is expected. onNavigate is passed by name, so this call
 * still binds correctly if Battery's parameter order changes. Any other Battery parameters keep
 * their defaults here, and no onModified callback is given.
 */
@Composable
fun pageBasicTruckContentLambda158(service: BillService, onNavigate: (String, Map<String, Any>) -> Unit) = Battery(service, onNavigate = onNavigate)

/**
 * Same wrapper shape as the Battery one above, for DetectReport. It forwards only the service and
 * onNavigate, so DetectReport edits reach no onModified callback through this path. Keep the
 * parameter list the same as the neighbouring wrappers, because callers treat these functions as
 * interchangeable slot contents.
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
