/*
 * Lists the cars that came back when a send failed. Only Bill entries in the bills param are kept,
 * and each is copied into a ShareBillsErrBill once, on first composition. Every row shows the car
 * system in bold and, under it, a line made of the non-blank details.
 */
package cn.valrorio.book.pages.book.car.share.bills.err

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Bill

/**
 * 页面：发送失败的车辆
 *
 * 店铺选择页（share/stores）发送车辆时，服务器退回的车辆（已在该店铺中）以 bills 带入，逐一列出。
 */
@Composable
fun BookCarShareBillsErrErrPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val state = remember {
        // A missing or non-List param, and any element that is not a Bill, are dropped without
        // notice.
        val bills = (params["bills"] as? List<*>).orEmpty().filterIsInstance<Bill>().map {
            ShareBillsErrBill(
                billId = it.billId,
                firstLicenceDate = it.firstLicenceDate,
                carSystem = it.carSystem,
                carMotor = it.carMotor,
                carGearbox = it.carGearbox,
                vehicleMileage = it.vehicleMileage,
                carType = it.carType,
                externalBiddingPrice = it.externalBiddingPrice
            )
        }
        // With nothing left, valid is false and only the nav bar is drawn.
        ShareBillsErrPageState(valid = bills.isNotEmpty(), bills = bills)
    }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F5F5F5))) {
        NavBar(title = "以下车辆已在店铺中", onBackClick = onBack)
        if (state.valid) {
            LazyColumn(modifier = Modifier.weight(1f)) {
                // billId is the row key, so two bills with the same id would be rejected by
                // LazyColumn.
                items(state.bills, key = { it.billId }) { bill ->
                    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
                        Text(text = bill.carSystem, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.color_000000))
                        // A blank part is dropped before joining: an empty first-licence date,
                        // mileage "3.5", motor "2.0T" and an empty gearbox give "3.5万公里 | 2.0T".
                        Text(
                            text = listOf(bill.firstLicenceDate, bill.vehicleMileage.takeIf { it.isNotBlank() }?.let { "${it}万公里" }.orEmpty(), bill.carMotor, bill.carGearbox)
                                .filter { it.isNotBlank() }.joinToString(" | "),
                            fontSize = 13.sp,
                            color = colorResource(R.color.color_8B8B8B),
                            modifier = Modifier.padding(top = 5.dp)
                        )
                    }
                }
            }
        }
    }
}
