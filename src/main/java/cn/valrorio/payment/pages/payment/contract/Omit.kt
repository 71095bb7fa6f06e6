/*
 * Shows a page listing the books whose userId equals the `target` read from `map`, each with a
 * toggle for whether a ContractOmitSetting for that book is open. `books` and `omits` are
 * remembered MutableState lists that the page hands to top-level helpers. `loadData` fills them
 * once `target` passes validation. A tap goes through `toggleBook`, which changes `omits` at once,
 * saves the whole list, and restores the previous list if the save fails. Leaving through the nav
 * bar fires a refresh event carrying `target` before `onBack` runs.
 */
package cn.valrorio.payment.pages.payment.contract

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.services.getPaymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Saves run in this file-level scope rather than the composition scope, so leaving the page does
 * not cancel them. SupervisorJob keeps one failed save from cancelling the others, and Main keeps
 * state writes and Uni calls on the main thread.
 */
private val omitSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

@Composable
fun ContractOmitPage(map: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Recomputed only when `map` changes; any value of 0 or below is treated as invalid by the
    // effect below.
    val target = remember(map) { map["target"].asLong() }
    val books = remember { mutableStateOf<List<Book>>(emptyList()) }
    val omits = remember { mutableStateOf<List<ContractOmitSetting>>(emptyList()) }

    val bgColor = colorResource(R.color.color_F0F0F0)
    val cardColor = colorResource(R.color.color_FFFFFF)
    val mainTextColor = colorResource(R.color.color_333333)
    val subTextColor = colorResource(R.color.color_A9A9A9)
    val borderColor = colorResource(R.color.color_DCDCDC)

    // Keyed on Unit, so this runs once per entry into composition and is not rerun if `map`, and
    // with it `target`, changes later.
    LaunchedEffect(Unit) {
        if (target <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Passes the composition scope, so the settings fetch started inside loadData is cancelled
        // when the page leaves composition.
        loadData(target, scope, books, omits)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        NavBar(
            "设置账本使用权限",
            true,
            false,
            cardColor,
            mainTextColor,
            mainTextColor,
            onBackClick = {
                EventUtil.fireSticky(CONTRACT_OMIT_REFRESH_EVENT, mapOf("target" to target))
                onBack()
            }
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bgColor)
                .verticalScroll(scrollState)
        ) {
            // Reading omits.value through isOpen during composition makes every row recompose
            // whenever toggleBook or loadData replaces the list.
            books.value.forEach { book ->
                val open = isOpen(omits, book)
                ContractOmitBookRow(
                    book = book,
                    open = open,
                    cardColor = cardColor,
                    mainTextColor = mainTextColor,
                    subTextColor = subTextColor,
                    borderColor = borderColor,
                    onClick = { toggleBook(target, omits, book) }
                )
            }
            Spacer(Modifier.height(100.dp))
        }
    }
}

/**
 * Books load synchronously in the caller, and any exception there is logged and turned into an
 * empty list. Settings load in a coroutine on `scope`, so rows can first render switched off and
 * then update.
 */
private fun loadData(target: Long, scope: CoroutineScope, books: MutableState<List<Book>>, omits: MutableState<List<ContractOmitSetting>>) {
    // Repeats the caller's guard so that a direct call with a non-positive target loads nothing.
    if (target <= 0L) return
    val loadedBooks = try {
        getBookService().getBooks().filter { it.userId == target }
    } catch (e: Exception) {
        logger.error("[PaymentContractOmit] load books error", e.message)
        emptyList()
    }
    books.value = loadedBooks
    scope.launch {
        omits.value = getPaymentService().getContractOmitSettings(target)
    }
}

/**
 * A book counts as on only if some setting with its bookId has open set; a book with no setting
 * shows as off.
 */
private fun isOpen(omits: MutableState<List<ContractOmitSetting>>, book: Book): Boolean {
    return omits.value.any { it.bookId == book.bookId && it.open }
}

/**
 * Updates the list before saving. Example: omits [(t, 7, false)] and a tap on book 7 gives idx 0,
 * so the list becomes [(t, 7, true)]; a tap on book 9, which has no entry, appends (t, 9, true).
 * Only the first entry matching a bookId is flipped, and the full list is sent to the service.
 */
private fun toggleBook(target: Long, omits: MutableState<List<ContractOmitSetting>>, book: Book) {
    val oldValue = omits.value
    val idx = omits.value.indexOfFirst { it.bookId == book.bookId }
    val newValue = omits.value.toMutableList()
    val open = if (idx >= 0) {
        val open = !newValue[idx].open
        newValue[idx] = newValue[idx].copy(open = open)
        open
    } else {
        newValue.add(ContractOmitSetting(target, book.bookId, true))
        true
    }
    omits.value = newValue
    // The loading indicator is hidden after the save returns, whatever the result.
    Uni.showLoading()
    omitSaveScope.launch {
        val result = getPaymentService().saveContractOmitSettings(target, newValue)
        Uni.hideLoading()
        if (result.success) {
            Uni.showSuccessToast(if (open) "已开启" else "已关闭")
        } else {
            // Roll back only if no later toggle has replaced the list meanwhile
            if (omits.value == newValue) {
                omits.value = oldValue
            }
            // A blank message from the service falls back to the default failure text.
            Uni.showFailToast(result.message.ifBlank { "操作失败" })
        }
    }
}

/**
 * Draws one 60dp row: the book name, then a role icon or the role name, then the toggle image,
 * followed by a hairline divider.
 */
@Composable
private fun ContractOmitBookRow(
    book: Book,
    open: Boolean,
    cardColor: Color,
    mainTextColor: Color,
    subTextColor: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(cardColor)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .height(60.dp)
                .padding(start = 15.dp)
        ) {
            // The two equal-weight spacers around the texts centre them vertically within the 60dp
            // column.
            Spacer(Modifier.weight(1f))
            Text(
                text = book.bookName,
                color = mainTextColor,
                fontSize = getDisplayService().getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (shouldShowRoleIcon(book)) {
                Image(
                    painter = painterResource(getBookRoleIcon(book)),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 1.dp, top = 2.dp, end = 10.dp)
                        .size(width = 54.dp, height = 12.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = book.roleName,
                    modifier = Modifier.padding(top = 2.dp, end = 10.dp),
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // toggle2 is drawn when the book is open and toggle1 otherwise; the whole row, not just
        // this image, handles the tap.
        Image(
            painter = painterResource(if (open) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 25.dp)
                .size(width = 38.dp, height = 23.dp),
            contentScale = ContentScale.Fit
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = borderColor)
}

/**
 * When this returns false, the row shows roleName as text instead, so getBookRoleIcon is called
 * only for rows that pass this check.
 */
private fun shouldShowRoleIcon(book: Book): Boolean {
    return book.managerRole || book.bookRole == "管理员" || book.bookRole == "合伙人"
}

/**
 * Checks run in order. Because of the guard above, the 核心员工 and 员工 branches are reached only when
 * managerRole is true; for example managerRole true with bookRole 员工 gives book_member. Any other
 * role also falls through to book_member.
 */
private fun getBookRoleIcon(book: Book): Int {
    if (book.bookRole == "管理员") return R.drawable.book_root
    if (book.bookRole == "合伙人" && book.managerRole) return R.drawable.book_manager
    if (book.bookRole == "合伙人" && !book.managerRole) return R.drawable.book_partner
    if (book.bookRole == "核心员工") return R.drawable.book_core
    if (book.bookRole == "员工") return R.drawable.book_member
    return R.drawable.book_member
}

/**
 * Event name fired on back, sent with a map carrying target.
 */
private const val CONTRACT_OMIT_REFRESH_EVENT = "payment.contract.omit.refresh"

/**
 * Its tag matches the prefix used in loadData's error message.
 */
private val logger = Logger("PaymentContractOmit")
