package cn.valrorio.book.pages.book.car.export_car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import coil.compose.AsyncImage

/**
 * 页面：车辆账单
 *
 * 路由参数即 bill/get/export/data 的结果（车辆信息与成本、收入、利润三部分）。
 */
@Composable
fun BookCarExportCarExportCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val bill = remember(params) { readExportBill(params) }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(title = "车辆账单", onBackClick = onBack)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (bill.firstImg.isNotBlank()) {
                AsyncImage(model = bill.firstImg, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(200.dp))
            }
            Text(text = "${bill.pinpai} ${bill.chexing}", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(15.dp))
            listOf(
                "车架号" to bill.vin, "初次上牌" to bill.firstLicenceDate, "出厂日期" to bill.departureDate,
                "发动机/变速箱" to bill.motorGearbox, "过户次数" to bill.transferTimes, "年检到期" to bill.annualInspection,
                "交强险到期" to bill.compulsoryInsurance, "商业险到期" to bill.commercialInsurance, "表显里程" to bill.vehicleMileage,
                "车牌归属地" to bill.licenseAttribution, "车辆所在地" to bill.carLocation, "使用性质" to bill.useProperty,
                "车身颜色" to bill.carColor, "钥匙数" to bill.keysCount
            ).filter { it.second.isNotBlank() }.forEach { (name, value) -> ExportLine(name, value) }
            ExportFinance("成本", bill.cost, FinanceRenderType.Cost)
            ExportFinance("收入", bill.sale, FinanceRenderType.Sale)
            ExportFinance("利润", bill.profit, FinanceRenderType.Profit)
        }
    }
}

@Composable
private fun ExportLine(name: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp, 10.dp)) {
        Text(text = name, fontSize = 14.sp, color = colorResource(id = R.color.color_999999), modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 14.sp)
    }
}

@Composable
private fun ExportFinance(title: String, section: ExportFinanceSection, type: FinanceRenderType) {
    Text(text = "$title：%.2f元".format(section.money), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(15.dp, 12.dp))
    section.items.forEach { item ->
        // Costs are paid by someone, sales received by someone; profit rows carry neither.
        val person = when (type) {
            FinanceRenderType.Cost -> item.payer
            FinanceRenderType.Sale -> item.payee
            FinanceRenderType.Profit -> ""
        }
        ExportLine(listOf(item.name, person, item.date).filter { it.isNotBlank() }.joinToString(" "), "%.2f".format(item.money))
    }
}

private fun readExportBill(params: Map<String, Any?>): ExportBillData {
    fun text(key: String) = params[key]?.toString().orEmpty()
    return ExportBillData(
        billId = text("billId").toDoubleOrNull()?.toLong() ?: 0L,
        bookId = text("bookId").toDoubleOrNull()?.toLong() ?: 0L,
        pinpai = text("pinpai"), chexing = text("chexing"), firstImg = text("firstImg"), vin = text("vin"),
        firstLicenceDate = text("firstLicenceDate"), departureDate = text("departureDate"), motorGearbox = text("motorGearbox"),
        transferTimes = text("transferTimes"), annualInspection = text("annualInspection"),
        compulsoryInsurance = text("compulsoryInsurance"), commercialInsurance = text("commercialInsurance"),
        vehicleMileage = text("vehicleMileage"), licenseAttribution = text("licenseAttribution"), carLocation = text("carLocation"),
        useProperty = text("useProperty"), carColor = text("carColor"), keysCount = text("keysCount"),
        cost = readFinanceSection(params["cost"]), sale = readFinanceSection(params["sale"]), profit = readFinanceSection(params["profit"])
    )
}

private fun readFinanceSection(value: Any?): ExportFinanceSection {
    val section = value as? Map<*, *> ?: return ExportFinanceSection()
    return ExportFinanceSection(
        money = section["money"]?.toString()?.toDoubleOrNull() ?: 0.0,
        items = (section["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
            ExportFinanceItem(
                name = it["name"]?.toString().orEmpty(),
                money = it["money"]?.toString()?.toDoubleOrNull() ?: 0.0,
                payer = it["payer"]?.toString().orEmpty(),
                payee = it["payee"]?.toString().orEmpty(),
                date = it["date"]?.toString().orEmpty()
            )
        }
    )
}
