/*
 * Lists the user's books so one can be picked for publishing wholesale, then passes the chosen
 * book's id and name to the bills route. Four public composables all lead to one private screen.
 * The screen loads books once per params value, records a page visit on the IO dispatcher, and
 * keeps the returned page id in state that drives a leave effect. Each row shows the book name and
 * a role badge. A tap goes through onSelectClick, which rejects bad ids, repeated taps and members
 * without one of two roles before it navigates.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point that the three aliases below delegate to; it passes every argument unchanged to the
 * private screen.
 */
@Composable
fun DiscoverWholesalePublishBooksPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  WholesalePublishBooksScreen(params, onBack, onNavigate)
}

@Composable
fun WholesalePublishBooksPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  DiscoverWholesalePublishBooksPage(params, onBack, onNavigate)
}

@Composable
fun BooksPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  DiscoverWholesalePublishBooksPage(params, onBack, onNavigate)
}

@Composable
fun Books(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  DiscoverWholesalePublishBooksPage(params, onBack, onNavigate)
}

@Composable
private fun WholesalePublishBooksScreen(
  params: Map<String, Any?>,
  onBack: () -> Unit,
  onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  // Scope tied to this composition, so the delayed guard release launched by onSelectClick is
  // cancelled when the screen leaves.
  val coroutineScope = rememberCoroutineScope()
  val books = remember { mutableStateOf(emptyList<Book>()) }
  // Starts at 0 and changes only when the visit call succeeds; if the call fails it stays 0 and
  // the error message is logged.
  val pageId = remember { mutableIntStateOf(0) }
  // Holds the id of the book whose navigation is being guarded, or null when no tap is guarded.
  val navigatingBookId = remember { mutableStateOf<Long?>(null) }
  val pageColor = colorResource(R.color.color_F0F0F0)
  val cardColor = colorResource(R.color.color_FFFFFF)
  val textColor = colorResource(R.color.color_333333)
  val subTextColor = colorResource(R.color.color_A9A9A9)
  val dividerColor = colorResource(R.color.color_DCDCDC)

  // Keyed on params, so a new params map reruns both steps and cancels any run still in progress;
  // books load before the visit call starts.
  LaunchedEffect(params) {
    loadBooks(books)
    runCatching { pageId.intValue = withContext(Dispatchers.IO) { wholesalePublishBooksVisitPage() } }
        .onFailure { logger.error("[WholesalePublishBooksPage] visitPage error", it.message) }
  }
  // Keyed on the page id, so once the visit call replaces 0 the effect is disposed and recreated
  // with the new id.
  DisposableEffect(pageId.intValue) { WholesalePublishBooksLeaveEffect(coroutineScope, pageId) }
  Column(
      modifier = Modifier.fillMaxSize().background(pageColor),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    NavBar(
        title = "选择账本",
        navBackgroundColor = cardColor,
        titleColor = textColor,
        onBackClick = onBack,
    )
    // Empty covers both no books at all and a list whose books were all the overview type removed
    // in loadBooks.
    if (books.value.isEmpty()) {
      EmptyBooks(subTextColor, Modifier.weight(1f))
    } else {
      // Rows are keyed by bookId, so the loaded books must have distinct ids, because LazyColumn
      // rejects duplicate keys.
      LazyColumn(
          modifier = Modifier.fillMaxWidth().weight(1f).background(pageColor),
          content = {
            items(books.value, key = { it.bookId }) { book ->
              WholesaleBookRow(book, cardColor, textColor, subTextColor, dividerColor) {
                onSelectClick(onNavigate, coroutineScope, navigatingBookId, book)
              }
            }
          },
      )
    }
  }
}

/**
 * Runs on the calling thread inside the LaunchedEffect and removes every book whose type equals
 * OVERVIEW_BOOK_TYPE before writing the list to state.
 */
private fun loadBooks(books: MutableState<List<Book>>) {
  books.value = bookService.getBooks().filter { it.bookType != OVERVIEW_BOOK_TYPE }
}

private fun onSelectClick(
  onNavigate: (String, Map<String, Any?>) -> Unit,
  coroutineScope: CoroutineScope,
  navigatingBookId: MutableState<Long?>,
  book: Book,
) {
  val bookId = book.bookId
  // Zero or negative ids count as invalid and stop here with a failure toast.
  if (bookId <= 0) {
    Uni.showFailToast("账本信息异常，请重新选择")
    return
  }
  // A second tap on the same book within the release window does nothing, while a tap on a
  // different book still goes through.
  if (navigatingBookId.value == bookId) return
  // Only the two roles compared here may publish; any other role gets a modal whose confirm button
  // tries to phone the owner.
  if (book.bookRole != "管理员" && book.bookRole != "合伙人") {
    Uni.showModal(
        content =
            "您不是此账本内的合伙人，只有合伙人身份才能发布批发，如需发布批发，请联系此账本的创建人为您更改身份",
        cancelText = "取消",
        confirmText = "联系创建人",
    ) { result ->
      if (result.confirm) contactOwner(book)
    }
    return
  }
  // Set before navigating, so taps that arrive during the transition are caught by the guard
  // above.
  navigatingBookId.value = bookId
  onNavigate(BILLS_ROUTE, mapOf("bookId" to bookId, "bookName" to book.bookName))
  // Release the repeat-click guard shortly after navigating
  coroutineScope.launch {
    delay(600.toLong())
    // Clears the guard only if no other book has taken it since; for example, tapping book 5 and
    // then book 7 within 600 ms leaves 7 guarded when the release for 5 fires.
    if (navigatingBookId.value == bookId) navigatingBookId.value = null
  }
}

private fun contactOwner(book: Book) {
  // A missing owner and a missing phone both become an empty string, so both cases end at the
  // blank check with a toast.
  val phone = book.owner?.phone.orEmpty()
  if (phone.isBlank()) {
    Uni.showFailToast("未找到创建人电话")
    return
  }
  Uni.makePhoneCall(phone)
}

@Composable
private fun EmptyBooks(textColor: Color, modifier: Modifier = Modifier) {
  Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Text("暂无账本", color = textColor, fontSize = displayService.getFontSize(14f).sp)
  }
}

@Composable
internal fun WholesaleBookRow(
  book: Book,
  backgroundColor: Color,
  textColor: Color,
  secondaryTextColor: Color,
  dividerColor: Color,
  onClick: () -> Unit,
) {
  Column(modifier = Modifier.fillMaxWidth()) {
    // The whole 60 dp row is the click target, while the inner column takes the width left after
    // the trailing icon.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(60.dp)
                .background(backgroundColor)
                .clickable(onClick = onClick)
                .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(
          modifier = Modifier.weight(1f).height(60.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.Start,
      ) {
        Text(
            text = book.bookName,
            color = textColor,
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        RoleBadge(book, secondaryTextColor)
      }
      Icon(symbol = "\ueac3", iconSize = 11f, iconColor = secondaryTextColor)
    }
    HorizontalDivider(thickness = 0.5f.dp, color = dividerColor)
  }
}

@Composable
private fun RoleBadge(book: Book, secondaryTextColor: Color) {
  val icon = roleIconRes(book)
  // The image shows only when the book has managerRole or one of the two publishing roles and a
  // drawable exists; for example, role 员工 without managerRole falls to the text branch even though
  // roleIconRes would return book_member.
  if ((book.managerRole || book.bookRole == "管理员" || book.bookRole == "合伙人") && icon != null) {
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.padding(top = 2.5f.dp).size(width = 54.dp, height = 12.dp),
        contentScale = ContentScale.Fit,
    )
  } else {
    Text(
        text = book.roleName,
        modifier = Modifier.padding(top = 2.5f.dp),
        color = secondaryTextColor,
        fontSize = displayService.getFontSize(12f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
  }
}

private fun roleIconRes(book: Book): Int? {
  // Checks run in order, so a partner with managerRole gets book_manager and never reaches the
  // plain partner case; unknown roles give null, which makes RoleBadge show text.
  return when {
    book.bookRole == "管理员" -> R.drawable.book_root
    book.bookRole == "合伙人" && book.managerRole -> R.drawable.book_manager
    book.bookRole == "合伙人" -> R.drawable.book_partner
    book.bookRole == "核心员工" -> R.drawable.book_core
    book.bookRole == "员工" -> R.drawable.book_member
    else -> null
  }
}

/**
 * Internal rather than private, so other files in the same module can log through it.
 */
internal val logger = Logger("WholesalePublishBooksPage")
/**
 * Books of this type are removed by loadBooks.
 */
private const val OVERVIEW_BOOK_TYPE = "总览账本"
/**
 * Route passed to onNavigate with bookId and bookName once a book passes every check in
 * onSelectClick.
 */
private const val BILLS_ROUTE = "pages/discover/wholesale/publish/bills/bills"
