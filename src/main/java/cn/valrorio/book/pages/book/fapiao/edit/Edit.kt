/*
 * Builds the invoice entry form and saves it. Route params become a book, a bill and one
 * EditFapiaoData held in a MutableState, and every field edit replaces that state with a changed
 * copy. On first composition a form with no seller id takes the first company the server lists,
 * and a listener on "fapiao.goods" writes a picked good into the row whose index was stored just
 * before opening the goods page. Saving validates the form, posts through saveOrNextResponse off
 * the main thread, fires "fapiao.reload" and opens the preview with the id the server returned.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val API_GET_COMPANY = "book/fapiao/getCompany"
/**
 * The goods picker sends its choice back through the "fapiao.goods" event, not as a return value.
 */
private const val ROUTE_GOODS = "pages/book/fapiao/goods/goods/goods"
private const val ROUTE_PREVIEW = "pages/book/fapiao/preview/preview"

private val logger = Logger("FapiaoEdit")

/**
 * 开票信息：填写购买方、车辆（收购/销售发票）或货物行（增值税发票），保存后去预览开票。
 * 销售方取账本的第一个开票公司；货物经商品页选择（"fapiao.goods"）。
 */
@Composable
fun BookFapiaoEditEditPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // book keeps the book id together with the book map stripped of null values; remember(params)
    // rebuilds it only when the params object changes.
    val book = remember(params) { params["book"].asMap().orEmpty().let { EditBookInfo(it["bookId"].asLong(), it.filterNotNullValues()) } }
    val bill = remember(params) { params["bill"].asMap().orEmpty().toEditBillInfo() }
    // This state is remembered without a key, unlike book and bill, so a new params object does
    // not wipe what the user has typed.
    val fapiao = remember { mutableStateOf(toEditFapiaoData(params, bill).normalizeGoods()) }
    // This holds the index of the goods row the picker was opened for. The click handler writes it
    // before navigating, and the event listener reads it when the pick arrives.
    val goodsIndex = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Only a form with sid 0 or less gets a seller filled in, so an edited draft keeps its own
        // seller. If the request fails, loadCompanys returns an empty list and the seller fields
        // stay as they were.
        if (fapiao.value.sid <= 0L) loadCompanys(book).firstOrNull()?.let { company ->
            fapiao.value = fapiao.value.copy(
                sid = company.id, sName = company.sName, sCode = company.sCode, sTaxno = company.sTaxno,
                sAddress = company.sAddress, sAccount = company.sAccount, sPhone = company.sPhone
            )
        }
    }
    DisposableEffect(Unit) {
        // The listener is registered once for the page's lifetime, and the id it returns is what
        // onDispose passes to off.
        val goodsId = EventUtil.on("fapiao.goods") { payload ->
            val picked = payload.asMap() ?: return@on
            val index = goodsIndex.intValue
            // Only the row at the stored index changes; an index past the end matches no row, so
            // the pick is dropped. The picker's taxRate key is stored in the row's raxRate field.
            fapiao.value = fapiao.value.copy(goods = fapiao.value.goods.mapIndexed { i, goods ->
                if (i != index) goods
                else goods.copy(goodsName = picked["goodsName"].asString(), goodsCode = picked["goodsCode"].asString(), raxRate = picked["taxRate"].asString())
            })
        }
        // Removing the listener here stops picks from reaching this form after the page has gone.
        onDispose { EventUtil.off("fapiao.goods", goodsId) }
    }

    // data is the snapshot this composition renders, while update always applies its change to the
    // latest fapiao.value, so two edits made before the next recomposition both survive.
    val data = fapiao.value
    val update: ((EditFapiaoData) -> EditFapiaoData) -> Unit = { change -> fapiao.value = change(fapiao.value) }
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // An id above 0 means an invoice that already exists; here that only changes the title.
        NavBar(title = if (data.id > 0) "修改开票信息" else "开票信息", onBackClick = onBack)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            EditSection("${data.buyerPrefix}方信息")
            EditRow("单位名称/姓名", data.bName) { v -> update { it.copy(bName = v) } }
            EditRow("代码/身份证号", data.bIdcard) { v -> update { it.copy(bIdcard = v) } }
            EditRow("住址", data.bAddress) { v -> update { it.copy(bAddress = v) } }
            EditRow("电话", data.bPhone) { v -> update { it.copy(bPhone = v) } }
            EditRow("开户行及账号", data.bBank) { v -> update { it.copy(bBank = v) } }
            EditRow("邮箱", data.bEmail) { v -> update { it.copy(bEmail = v) } }
            EditSection("${data.sellerPrefix}方：${data.sName}")
            // Vehicle invoices show the car fields, and every other invoice shows the goods rows
            // with their add button.
            if (data.isVehicleInvoice) {
                EditSection("车辆信息")
                EditRow("开票金额", data.carPrice) { v -> update { it.copy(carPrice = v) } }
                EditRow("车牌号", data.carNum) { v -> update { it.copy(carNum = v) } }
                EditRow("车架号", data.vin) { v -> update { it.copy(vin = v) } }
                EditRow("登记证号", data.regNum) { v -> update { it.copy(regNum = v) } }
                EditRow("厂牌型号", data.brandModel) { v -> update { it.copy(brandModel = v) } }
                EditRow("车辆类型", data.carType) { v -> update { it.copy(carType = v) } }
                EditRow("车管所名称", data.carOffice) { v -> update { it.copy(carOffice = v) } }
            } else {
                // There is one section per goods row, titled from 1 because the index starts at 0.
                data.goods.forEachIndexed { index, goods ->
                    EditSection("第${index + 1}行货物")
                    Text(
                        text = goods.goodsName.ifBlank { "选择货物或应税劳务服务名称" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF))
                            .clickable {
                                // The index must be stored before navigating, because the result
                                // only comes back later through the "fapiao.goods" listener.
                                goodsIndex.intValue = index
                                onNavigate(ROUTE_GOODS, mapOf("bookId" to book.bookId, "code" to goods.goodsCode))
                            }
                            .padding(horizontal = 15.dp, vertical = 15.dp),
                        color = colorResource(if (goods.goodsName.isBlank()) R.color.color_C4C4C4 else R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp
                    )
                    // The new row is built from the row as it was composed here plus the edited
                    // value, and replaceAt puts it at index while the other rows stay as they are
                    // in the latest state.
                    EditRow("开票金额", goods.goodsPrice) { v -> update { it.copy(goods = it.goods.replaceAt(index, goods.copy(goodsPrice = v))) } }
                    EditRow("税率", goods.raxRate) { v -> update { it.copy(goods = it.goods.replaceAt(index, goods.copy(raxRate = v))) } }
                }
                // Each tap adds an empty FapiaoGoods at the end of the list.
                Text(
                    text = "+ 添加一行",
                    modifier = Modifier.fillMaxWidth().clickable { update { it.copy(goods = it.goods + FapiaoGoods()) } }.padding(15.dp),
                    color = colorResource(R.color.color_C40000),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
            EditRow("备注", data.comment) { v -> update { it.copy(comment = v) } }
        }
        // Taps are ignored while saving is true, which onSave sets for the length of the request,
        // so repeated taps during a save do nothing.
        Text(
            text = "下一步",
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_C40000))
                .clickable(enabled = !saving.value) { scope.launch { onSave(fapiao, book, bill, saving, onNavigate) } }
                .padding(vertical = 14.dp),
            color = colorResource(R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun EditSection(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
        color = colorResource(R.color.color_606060),
        fontSize = displayService.getFontSize(13f).sp
    )
}

@Composable
private fun EditRow(label: String, value: String, onChange: (String) -> Unit) {
    // The 0.5dp top padding comes before the white background, so a thin strip of the grey page
    // shows above each row and works as a divider.
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).padding(top = 0.5.dp).background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 15.dp).width(110.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp
        )
        // The field shows the value held in state and hands each keystroke to onChange, so the
        // text only changes once the state copy has been made.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f).padding(horizontal = 15.dp),
            textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, textAlign = TextAlign.End),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000))
        )
    }
}

/** Saves the invoice (book/fapiao/uptFapiao) and opens the preview with what the server kept. */
private suspend fun onSave(
    fapiao: MutableState<EditFapiaoData>,
    book: EditBookInfo,
    bill: EditBillInfo,
    saving: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // validationMessage returns an empty string when the form passes; any other text is shown as a
    // toast and nothing is sent.
    val message = fapiao.value.validationMessage()
    if (message.isNotEmpty()) {
        Uni.showToast(message)
        return
    }
    saving.value = true
    Uni.showLoading("保存中...")
    // Any exception from the request becomes null, so it goes through the same failure toast as a
    // non-200 reply.
    val response = try {
        withContext(Dispatchers.IO) { saveOrNextResponse(fapiao.value.toSaveMap(userService.user.userId, book.bookId, bill.billId)) }
    } catch (e: Throwable) {
        logger.error("[FapiaoEdit] onSave error", e.message ?: "")
        null
    }
    // The loading prompt and the saving flag are cleared before the result is checked, so the
    // button is enabled again after both failure and success.
    Uni.hideLoading()
    saving.value = false
    if (response == null || response.responseCode() != 200) {
        // The server's msg is used when it is present; a blank msg or a null response shows the
        // generic failure text.
        Uni.showFailToast(response?.get("msg").asString().ifBlank { "保存失败" })
        return
    }
    // A positive id from the server is written into the form; 0 or a missing id keeps the current
    // one, and the preview receives fapiao.value either way.
    val saved = response["data"].asMap()?.get("id").asLong()
    if (saved > 0) fapiao.value = fapiao.value.copy(id = saved)
    // The invoice list page listens for this event and reloads with its current filters.
    EventUtil.fire("fapiao.reload", null)
    onNavigate(ROUTE_PREVIEW, mapOf("book" to book.toRouteMap(), "bill" to bill.toRouteMap(), "fapiao" to fapiao.value.toRouteMap()))
}

/**
 * Any failure is logged and turned into an empty list, so the caller just leaves the seller blank.
 */
private suspend fun loadCompanys(book: EditBookInfo): List<EditCompanyInfo> {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(API_GET_COMPANY, mapOf("userId" to userService.user.userId, "bookId" to book.bookId))
        }
        val data = response["data"]
        (data.asMap()?.get("list") ?: data).asMapList().map {
            EditCompanyInfo(it["id"].asLong(), it["sName"].asString(), it["sCode"].asString(), it["sTaxno"].asString(), it["sAddress"].asString(), it["sAccount"].asString(), it["sPhone"].asString(), it.filterNotNullValues())
        }
    } catch (e: Throwable) {
        logger.error("[FapiaoEdit] loadCompanys error", e.message ?: "")
        emptyList()
    }
}

/**
 * An index outside the list matches no element, so an equal list comes back.
 */
private fun <T> List<T>.replaceAt(index: Int, item: T): List<T> = mapIndexed { i, old -> if (i == index) item else old }

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.filterNotNullValues(): Map<String, Any> = filterValues { it != null } as Map<String, Any>

/**
 * These are the bill's car fields that toEditFapiaoData falls back to when the template invoice
 * has no value for them.
 */
private fun Map<String, Any?>.toEditBillInfo(): EditBillInfo = EditBillInfo(
    billId = this["billId"].asLong(),
    billType = this["billType"].asString(),
    carBrandId = this["carBrandId"].asString(),
    carSeriesId = this["carSeriesId"].asString(),
    carId = this["carId"].asString(),
    firstLicenceDate = this["firstLicenceDate"].asString(),
    departureDate = this["departureDate"].asString(),
    carType = this["carType"].asString(),
    truckType = this["truckType"].asString(),
    carSystem = this["carSystem"].asString(),
    carVIN = this["carVIN"].asString(),
    licenseNumber = this["licenseNumber"].asString(),
    raw = filterNotNullValues()
)

/** A template invoice (a former draft) fills the form; else the bill gives the car's fields. */
private fun toEditFapiaoData(params: Map<String, Any?>, bill: EditBillInfo): EditFapiaoData {
    // f is empty when no template invoice is passed in, so every s() call then returns its
    // fallback.
    val f = params["fapiao"].asMap().orEmpty()
    // ifBlank makes a blank template value fall back too; for example, carNum "" with bill
    // licenseNumber "A1" gives "A1".
    fun s(key: String, fallback: String = "") = f[key].asString().ifBlank { fallback }
    // type is taken from the template whenever it has the key, and from params["type"] only when
    // the key is absent.
    return EditFapiaoData(
        id = f["id"].asLong(), type = if (f.containsKey("type")) f["type"].asInt() else params["type"].asInt(),
        iType = s("iType"), iNo = s("iNo"), iCode = s("iCode"), machineNo = s("machineNo"), controlCode = s("controlCode"), checkCode = s("checkCode"),
        isTax = f["isTax"].asBoolean(true), comment = s("comment"),
        bName = s("bName"), bTaxno = s("bTaxno"), bIdcard = s("bIdcard"), bAddress = s("bAddress"), bPhone = s("bPhone"), bEmail = s("bEmail"),
        bBank = s("bBank"), bUrl = s("bUrl"),
        sid = f["sid"].asLong(), sName = s("sName"), sCode = s("sCode"), sTaxno = s("sTaxno"), sAddress = s("sAddress"), sAccount = s("sAccount"), sPhone = s("sPhone"),
        carId = s("carId", bill.carId), carPrice = s("carPrice"), carNum = s("carNum", bill.licenseNumber), vin = s("vin", bill.carVIN),
        regNum = s("regNum"), brandModel = s("brandModel", bill.carSystem), carType = s("carType", bill.carType), carOffice = s("carOffice"), carUrl = s("carUrl"),
        makeId = f["makeId"].asLong(), makeName = s("makeName"), makeTime = s("makeTime"), makeType = s("makeType", "01"),
        originalId = f["originalId"].asLong(), originalCode = s("originalCode"), originalNo = s("originalNo"),
        goods = f["goods"].asMapList().map { FapiaoGoods(it["goodsName"].asString(), it["goodsCode"].asString(), it["goodsPrice"].asString(), it["raxRate"].asString(), it["taxPrice"].asString()) },
        price = s("price"), taxPrice = s("taxPrice"), upperPrice = s("upperPrice"), lowerPrice = s("lowerPrice"),
        brandId = s("brandId", bill.carBrandId), seriesId = s("seriesId", bill.carSeriesId)
    )
}
