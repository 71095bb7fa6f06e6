/*
 * Lets the user pick a book to send a vehicle bill into. Route params are unpacked once into bill
 * and owner maps, and the shared book list is filtered into the rows shown. Tapping a row runs
 * sendToBook. It checks the user's permission and asks for confirmation. Then, on a coroutine, it
 * checks the VIN against the target book and sends the car only when no existing bill is found.
 * The bill map, owner map and coroutine scope are captured by every row's click handler.
 */
package cn.valrorio.discover.pages.discover.wholesale.books

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.services.wholesaleService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route opened when the VIN check finds an existing car bill, so the user can view that bill
 * instead of sending a duplicate.
 */
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"

@Composable
fun DiscoverWholesaleBooksPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the route data is rebuilt only when a different params map arrives.
    val data = remember(params) { citywideRouteData(params) }
    // Prefers the "bill" map and falls back to "car" only when "bill" is empty. For example,
    // params holding only a "car" entry send that car.
    val billData = remember(data) { data.cwMap("bill").ifEmpty { data.cwMap("car") } }
    // Passed to sendCar as the owner of the sent car.
    val ownerData = remember(data) { data.cwMap("owner") }
    // The key is whatever bookManagerService.books holds on this composition, so the filter reruns only when
    // that value changes by equality.
    val books = remember(bookManagerService.books) {
        // Keeps only books with a positive id whose type is not "总览账本". A book with bookId 0 is
        // dropped even if its type matches.
        bookManagerService.books
            .filter { it.bookId > 0L && it.bookType != "总览账本" }
    }
    val scope = rememberCoroutineScope()
    // Runs in order: a permission gate, a confirmation modal, a VIN duplicate check, then the
    // send. Each step returns early on refusal.
    fun sendToBook(book: Book) {
        // Blocks the send unless the user is "管理员" or the book allows carCreate. For example, a
        // member with carCreate true passes.
        if (book.bookRole != "管理员" && !book.carCreate) {
            // A null owner or blank phone gives false, which hides the cancel button and turns the
            // confirm button into a plain acknowledgement.
            val hasPhone = !book.owner?.phone.orEmpty().isNullOrBlank()
            Uni.showModal(
                content = "您在此账本内没有上车权限，不能发送到此账本。",
                showCancel = hasPhone,
                cancelText = "取消",
                confirmText = if (book.owner?.phone.orEmpty().isNullOrBlank()) "知道了" else "联系创建人",
                success = { result ->
                    if (result.confirm && !book.owner?.phone.orEmpty().isNullOrBlank()) {
                        // Dials only when the user confirmed and the owner phone is non-blank, the
                        // same check that chose the button label.
                        Uni.makePhoneCall(book.owner?.phone.orEmpty())
                    }
                },
            )
            // Stops here so a user without permission never reaches the send confirmation.
            return
        }
        Uni.showModal(
            content = "确定发送至【${book.bookName}】账本吗？",
            showCancel = true,
            confirmText = "确定发送",
            success = { result ->
                if (result.confirm) {
                    // Launched in the composition's scope, so the work is cancelled if this page
                    // leaves composition.
                    scope.launch {
                        Uni.showLoading(title = "正在发送车辆")
                        // A VIN already present in the target book points to the existing car bill
                        val checkResult = withContext(Dispatchers.IO) {
                            wholesaleService.checkVin(
                                bookId = book.bookId,
                                carVin = billData.cwText("carVIN"),
                            )
                        }
                        // Any missing, null or non-numeric "billId" becomes 0L and means no
                        // duplicate. A value of "123" becomes 123L and takes the duplicate path.
                        val carBillId = checkResult?.get("billId")?.toString()?.toLongOrNull() ?: 0L
                        if (carBillId > 0L) {
                            // The loading overlay is closed here because this path returns before
                            // the send's own hideLoading.
                            Uni.hideLoading()
                            val status = checkResult?.get("status")?.toString().orEmpty()
                            // A blank status still yields readable text in the message.
                            val statusText = status.ifBlank { "现有" }
                            Uni.showModal(
                                content = "该车架号已在${statusText}车辆里，不能重复发送",
                                showCancel = true,
                                cancelText = "取消",
                                confirmText = "去查看",
                                success = { viewResult ->
                                    if (viewResult.confirm) {
                                        // Opens the existing bill in edit mode. isAssess is true
                                        // only when the returned status is exactly "评估".
                                        onNavigate(
                                            CAR_CREATE_ROUTE,
                                            mapOf(
                                                "title" to "修改车辆",
                                                "bill" to mapOf("billId" to carBillId, "bookId" to book.bookId),
                                                "isAssess" to (status == "评估"),
                                            ),
                                        )
                                    }
                                },
                            )
                            // Ends the coroutine without calling sendCar.
                            return@launch
                        }
                        val ok = withContext(Dispatchers.IO) {
                            // billId is read from "billId", with billData's "id" reading passed as
                            // the second argument. The owner map and the runtime user id go with
                            // it.
                            wholesaleService.sendCar(
                                bookId = book.bookId,
                                billId = billData.cwLong("billId", billData.cwLong("id")),
                                userId = userService.getRuntimeUserId(),
                                owner = ownerData,
                            )
                        }
                        // Closes the loading overlay whether the send succeeded or failed.
                        Uni.hideLoading()
                        if (ok.success) {
                            Uni.showSuccessToast("发送成功")
                            // Leaves the page after a successful send, so the same car cannot be
                            // sent again from this screen.
                            onBack()
                        } else {
                            // Shows the message returned with the failed result.
                            Uni.showFailToast(ok.message)
                        }
                    }
                }
            },
        )
    }
    CitywideTradePage(title = "选择账本", onBack = onBack) {
        // Shows the empty-state text when filtering leaves no books.
        if (books.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无可发送账本",
                    color = colorResource(id = R.color.color_969696),
                    fontSize = 14.sp,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by bookId, so bookIds must be distinct within the filtered list,
                // as LazyColumn requires unique keys.
                items(books, key = { it.bookId }) { book ->
                    BookRow(book = book, onClick = { sendToBook(book) })
                }
            }
        }
    }
}

@Composable
private fun BookRow(book: Book, onClick: () -> Unit) {
    // The whole row, badge and name included, is one click target that calls the supplied onClick.
    Column(modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onClick)) {
        Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .background(CitywideTradeRed)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "账",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The weight gives the name all width left after the badge and arrow. A blank name
            // shows "未命名账本", and long names are cut to one line with an ellipsis.
            Text(
                text = book.bookName.ifBlank { "未命名账本" },
                modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "›",
                color = colorResource(id = R.color.color_969696),
                fontSize = 24.sp,
            )
        }
        // A thin divider under each row separates it from the next.
        HorizontalDivider(color = colorResource(id = R.color.color_EDEDED), thickness = 0.5.dp)
    }
}
/**
 * Another entry point that passes the same params, onBack and onNavigate straight to
 * DiscoverWholesaleBooksPage.
 */
@Composable
fun BooksPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) = DiscoverWholesaleBooksPage(params, onBack, onNavigate)
