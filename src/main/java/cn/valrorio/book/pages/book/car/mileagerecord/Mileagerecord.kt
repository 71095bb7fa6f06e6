package cn.valrorio.book.pages.book.car.mileagerecord

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.car.maintenance.LinkRecordPage
import cn.valrorio.book.pages.book.car.maintenance.MaintenanceData
import cn.valrorio.book.pages.book.car.maintenance.maintenanceDataOf
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asString

/**
 * 页面：里程记录
 *
 * 路由带入 type（查看 / 修改）/ billId / bookId / carSystem / mileagerecord（{name: link|img, value}）/ canModifyInfo /
 * modifyMileagerecord / callbackId；修改时填链接并以 bill/modify/mileagerecord 保存（未保存的车辆只交回车辆页），
 * 再以 callbackId 把新的里程记录交回车辆页。
 */
@Composable
fun BookCarMileagerecordMileagerecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val pageParams = remember {
        MileagerecordPageParams(
            type = asString(params["type"], "查看"),
            billId = asLong(params["billId"]),
            bookId = asLong(params["bookId"]),
            carSystem = asString(params["carSystem"]),
            isXny = asBoolean(params["isXny"]),
            mileagerecord = mileagerecordDataOf(params["mileagerecord"]),
            canModifyInfo = asBoolean(params["canModifyInfo"], true),
            modifyMileagerecord = asBoolean(params["modifyMileagerecord"], asBoolean(params["modifyMaintenance"], true)),
            callbackId = asString(params["callbackId"], asString(params["event"])),
            closed = asBoolean(params["closed"])
        )
    }
    val editable = pageParams.type == "修改" && (pageParams.canModifyInfo || pageParams.modifyMileagerecord) && !pageParams.closed
    LinkRecordPage(
        "里程记录", "里程记录链接", "mileagerecord", MaintenanceData(pageParams.mileagerecord.name, pageParams.mileagerecord.value), editable,
        pageParams.carSystem, pageParams.billId, pageParams.callbackId, { value -> saveMileagerecord(pageParams, value) }, onBack
    )
}

/** 里程记录：与维保记录同样的 {name, value} 对象或其 JSON 文本 */
internal fun mileagerecordDataOf(raw: Any?): MileagerecordData = maintenanceDataOf(raw).let { MileagerecordData(it.name, it.value) }

private suspend fun saveMileagerecord(pageParams: MileagerecordPageParams, value: String): Map<String, Any?> =
    postMileagerecordUpdate(pageParams, value)
