package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getBookService

data class InvestmentBook(
    val bookId: Long = 0,
    val bookRole: String? = null,
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val contacts: List<Map<String, Any?>> = emptyList(),
)

data class InvestmentAccount(
    val id: Long = 0,
    val name: String? = null,
)

data class InvestmentPerson(
    val name: String? = null,
    val userId: Long = 0,
    val portrait: String? = null,
)

data class InvestmentBill(
    val id: Long = 0,
    val createTime: Long = 0,
    val saleStatus: String? = null,
    val title: String? = null,
    val carId: Long? = null,
    val carPlate: String? = null,
    val fkMoney: String? = null,
    val remark: String? = null,
    val waybillId: Long? = null,
)

internal data class RouteState(
    val title: String = "",
    val isAdd: Boolean = false,
    val defaultSaleStatus: Int = 0,
    val book: InvestmentBook = InvestmentBook(),
    val account: InvestmentAccount = InvestmentAccount(),
    val investmentBill: InvestmentBill = InvestmentBill(),
    val payBill: InvestmentBill = InvestmentBill(),
)

@Composable
private fun InvestmentImagesRow(
    images: List<String>,
    onChoose: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        images.forEachIndexed { index, item ->
            Box(modifier = Modifier.padding(end = 6.dp).size(55.dp), contentAlignment = Alignment.TopEnd) {
                ImageThumb(item, width = 55.dp, height = 55.dp, contentScale = ContentScale.Crop, modifier = Modifier.clickable { onPreview(index) })
                // The delete badge is drawn after the thumbnail inside a TopEnd-aligned box, so it
                // sits over the thumbnail's top-right corner and takes taps there.
                androidx.compose.foundation.Image(painter = painterResource(id = R.drawable.delete_red), contentDescription = null, modifier = Modifier.padding(top = 1.dp, end = 1.dp).size(15.dp).clickable { onDelete(index) })
            }
        }
        // The add tile is drawn only while fewer than 5 images are shown, so the row stops
        // offering new picks at 5.
        if (images.size < 5) {
            androidx.compose.foundation.Image(painter = painterResource(id = R.drawable.upload_img), contentDescription = null, modifier = Modifier.size(55.dp).clickable { onChoose() }, contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Any status other than "投入" gets the transfer-out title.
 */
fun defaultBill(status: String) = InvestmentBill(
    saleStatus = status,
    title = if (status == "投入") "投入金额" else "转出金额"
)

private fun Map<String, Any?>.toRouteState(): RouteState {
    // Accepts route data either wrapped under "data" or passed flat.
    val data = this["data"].asMap() ?: this
    var title = data["title"].asString("记一笔投资款")
    var isAdd = title == "记一笔投资款" || title.isNullOrBlank()
    // Without a nested "book", only bookId is read from the flat map, falling back to the current
    // book service id.
    val book = data["book"].asMap()?.toInvestmentBook()
        ?: InvestmentBook(bookId = data["bookId"].asLong(getBookService().getBookId()))
    val account = data["account"].asMap()?.toInvestmentAccount()
        ?: InvestmentAccount(
            id = data["accountId"].asLong(),
            name = data["accountName"].asString()
        )
    var investmentBill = defaultBill("投入")
    var payBill = defaultBill("转出")
    var defaultSaleStatus = 0
    // A route bill always switches to edit mode. It replaces only the bill matching its status;
    // the other bill keeps its default.
    data["bill"].asMap()?.let { bill ->
        val routeBill = bill.toInvestmentBill()
        // A caller-supplied custom title is kept; only the default or a blank title becomes
        // "修改投资款".
        title = if (title.isNullOrBlank() || title == "记一笔投资款") "修改投资款" else title
        isAdd = false
        // Only "转出" selects index 1. Any other status, including null, selects 0 and goes into
        // investmentBill.
        defaultSaleStatus = if (routeBill.saleStatus == "转出") 1 else 0
        if (routeBill.saleStatus == "转出") {
            payBill = routeBill
        } else {
            investmentBill = routeBill
        }
    }
    // A blank title falls back by mode, so a blank route title without a bill reads "记一笔投资款".
    if (title.isNullOrBlank()) {
        title = if (isAdd) "记一笔投资款" else "修改投资款"
    }
    return RouteState(title, isAdd, defaultSaleStatus, book, account, investmentBill, payBill)
}

private fun Map<String, Any?>.toInvestmentBook() = InvestmentBook(
    bookId = this["bookId"].asLong(),
    bookRole = this["bookRole"].asString(),
    managerRole = this["managerRole"].asBoolean(),
    bookDetails = this["bookDetails"].asBoolean(true),
    contacts = this["contacts"].asRecordList()
)

/**
 * Uses the same keys toInvestmentBook reads, so a book survives a round trip through route data.
 */
private fun InvestmentBook.toRouteMap() = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
    "bookDetails" to bookDetails,
    "contacts" to contacts
)

private fun Map<String, Any?>.toInvestmentAccount() = InvestmentAccount(
    id = this["id"].asLong(),
    name = this["name"].asString().ifBlank { this["itemName"].asString() },
)

private fun Map<String, Any?>.toInvestmentPerson() = InvestmentPerson(
    name = this["name"].asString(),
    userId = this["userId"].asLong(),
    portrait = this["portrait"].asString().ifBlank { this["portraitUrl"].asString() }
)
