/*
 * A Compose screen that reads four entity lists from dbManager and shows each one as a table card,
 * with a button to reload them. DatabaseDemoPage keeps the loading flag, the error text and the
 * built tables in remembered state. loadDatabaseData fills that state in a coroutine, and the page
 * body shows the spinner, the error or the cards depending on it. Each build*Table function turns
 * one entity list into a DatabaseTableData of column names, string rows and a count.
 * DatabaseTableCard draws that data as a grid of fixed-width DatabaseCell texts. orDash and
 * truncate replace blank strings with "-" and shorten long ones before they reach a cell.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.database.entities.UserEntity
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.launch

/**
 * onBack is only handed to the NavBar back button. All page state sits in remembered
 * MutableStates, so it survives recomposition and changes to it redraw the body.
 */
@Composable
fun DatabaseDemoPage(onBack: () -> Unit) {
    val logger = remember { Logger("DatabaseDemo") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the tables from the last load that succeeded. A failed load leaves this list as it
    // was, but the error view is drawn in its place.
    val tableDataList = remember { mutableStateOf<List<DatabaseTableData>>(emptyList()) }
    // Starts true so the first frame shows the loading view before the LaunchedEffect has run a
    // load.
    val loading = remember { mutableStateOf(true) }
    // An empty string means there is no error, and the body tests it with isNotBlank.
    val errorMsg = remember { mutableStateOf("") }

    // The colours are resolved once per composition and passed down to every card, so the cards do
    // not look them up again.
    val bgColor = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)
    val subTextColor = colorResource(R.color.color_8B8B8B)

    // Both the LaunchedEffect and the refresh button call this, and each call launches a new
    // coroutine in the remembered scope. Quick repeated taps can therefore run loads that overlap,
    // and whichever finishes last sets the tables.
    fun loadDatabaseData() {
        scope.launch {
            // Both values are reset before querying, so a refresh after a failure shows the
            // spinner rather than the old message.
            loading.value = true
            errorMsg.value = ""
            try {
                // The four queries run one after another. If any of them throws, the later ones
                // are skipped and the tables are not replaced at all, so the screen never mixes
                // old and new tables.
                val users = dbManager.listUserEntities()
                val books = dbManager.listBookEntities()
                val booksets = dbManager.listBooksetEntities()
                val shops = dbManager.listShopEntities()

                // The order of this list is the order in which the cards appear on screen: users,
                // books, booksets, then shops.
                tableDataList.value = listOf(
                    buildUserTable(users),
                    buildBookTable(books),
                    buildBooksetTable(booksets),
                    buildShopTable(shops)
                )
            } catch (e: Exception) {
                // Only the exception message goes to the logger, so no stack trace is logged.
                logger.error("[DatabaseDemo] loadDatabaseData error", e.message)
                // Falls back to toString when the message is null, so the user never sees the word
                // "null" as the reason.
                errorMsg.value = "加载数据失败: ${e.message ?: e.toString()}"
            } finally {
                // Runs after success and after failure alike. Without it, a thrown exception would
                // leave the spinner up for good.
                loading.value = false
            }
        }
    }

    // The Unit key makes this run once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadDatabaseData()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right-hand text reloads all four tables in place, using the same path as the first
        // load.
        NavBar(
            title = "数据库查看器",
            onBackClick = onBack,
            onRightClick = { loadDatabaseData() },
            rightText = "刷新",
            rightTextColor = Color(0xFF007DFF),
            rightTextFontSize = 16
        )

        // Loading is checked before the error, and the error before the content, so a reload hides
        // both the old error and the old tables.
        if (loading.value) {
            DatabaseLoadingView()
        } else if (errorMsg.value.isNotBlank()) {
            DatabaseErrorView(errorMsg.value)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgColor)
                    .verticalScroll(rememberScrollState())
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every table gets one card followed by a 15dp gap, including after the last card.
                tableDataList.value.forEach { tableData ->
                    DatabaseTableCard(tableData, cardBg, borderColor, textColor, subTextColor)

                    Spacer(modifier = Modifier.height(15.dp))
                }

                // 数据库路径信息
                Text(
                    text = "数据库路径: ${context.getDatabasePath(dbManager.dbName).absolutePath}",
                    color = subTextColor,
                    fontSize = displayService.getFontSize(10f).sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 30.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * A centred spinner with a label. It is shown whenever the loading flag is true.
 */
@Composable
private fun DatabaseLoadingView() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.width(50.dp),
            color = Color(0xFF007DFF)
        )
        Text(
            text = "正在加载数据库...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}

/**
 * errorMsg already starts with the failure text built in loadDatabaseData, and this view puts the
 * "错误" label in front of it.
 */
@Composable
private fun DatabaseErrorView(errorMsg: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "错误 $errorMsg",
            color = Color(0xFFFF4D4F),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier.padding(20.dp),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Draws a header with the table name and record count, then either a placeholder or a grid of one
 * header row plus one row per entry.
 */
@Composable
private fun DatabaseTableCard(
    table: DatabaseTableData,
    cardBg: Color,
    borderColor: Color,
    textColor: Color,
    subTextColor: Color
) {
    // shadow clips to the rounded shape because its elevation is positive. The background then
    // paints the same 8dp shape, so the card corners stay rounded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(8.dp))
            .background(cardBg, RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the top corners are rounded, so the header fits into the top of the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color(0xFFF8F9FA),
                    RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                )
                .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = table.name,
                color = textColor,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            // table.count comes from the entity list size in each build function, so it equals the
            // number of rows drawn.
            Text(
                text = "(${table.count} 条记录)",
                color = subTextColor,
                fontSize = displayService.getFontSize(12f).sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        // With no rows, the column-name header is not drawn at all; only the placeholder is.
        if (table.rows.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RoundedCornerShape(bottomEnd = 8.dp, bottomStart = 8.dp))
                    .padding(30.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无数据",
                    color = subTextColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        } else {
            // Each cell is 100dp wide, so the 10-column book table is 1000dp wide. That can be
            // wider than the card, which is why the header and the rows scroll sideways together.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RoundedCornerShape(bottomEnd = 8.dp, bottomStart = 8.dp))
                    .horizontalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Rows are a fixed 40dp high, so text is cut to two lines with an ellipsis rather
                // than growing the row.
                Row(
                    modifier = Modifier.height(40.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Headers line up with the data because every cell has the same width and each
                    // build function returns rows with exactly as many values as it has column
                    // names.
                    table.columns.forEach { colName ->
                        DatabaseCell(
                            text = colName,
                            fontSize = 11f,
                            textColor = colorResource(R.color.color_606060),
                            backgroundColor = colorResource(R.color.color_F0F0F0),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Striped rows: even indexes (0, 2, …) use the card background and odd ones use
                // the grey.
                table.rows.forEachIndexed { rowIndex, row ->
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .background(if (rowIndex % 2 == 0) cardBg else colorResource(R.color.color_F0F0F0)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The transparent cell background lets the row's stripe colour show
                        // through.
                        row.forEach { cellValue ->
                            DatabaseCell(
                                text = cellValue,
                                fontSize = 10f,
                                textColor = textColor,
                                backgroundColor = Color.Transparent,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every cell is 100dp wide with 6dp padding and at most two lines. Its font size goes through
 * displayService.getFontSize, like the other text on this page.
 */
@Composable
private fun DatabaseCell(
    text: String,
    fontSize: Float,
    textColor: Color,
    backgroundColor: Color,
    fontWeight: FontWeight
) {
    Text(
        text = text,
        modifier = Modifier
            .width(100.dp)
            .background(backgroundColor)
            .padding(6.dp),
        color = textColor,
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = fontWeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

/**
 * The token and session id are cut to 20 characters and the JSON to 50. All other text fields only
 * have blanks replaced with "-".
 */
private fun buildUserTable(users: List<UserEntity>): DatabaseTableData {
    val columns = listOf("id", "user_id", "phone", "nick_name", "avatar", "token", "session_id", "json_data")
    val rows = users.map { user ->
        listOf(
            user.id.toString(),
            user.userId.toString(),
            user.phone.orDash(),
            user.nickName.orDash(),
            user.avatar.orDash(),
            user.token.truncate(20),
            user.sessionId.truncate(20),
            user.jsonData.truncate(50)
        )
    }
    // The count is users.size, which equals the number of rows because map produces exactly one
    // row per user.
    return DatabaseTableData("UserEntity (用户表)", columns, rows, users.size)
}

/**
 * The numeric fields go through toString, and the text fields go through orDash or truncate.
 */
private fun buildBookTable(books: List<BookEntity>): DatabaseTableData {
    val columns = listOf("id", "user_id", "book_id", "book_name", "book_type", "book_role", "manager_role", "contact_count", "stock_count", "json_data")
    val rows = books.map { book ->
        listOf(
            book.id.toString(),
            book.userId.toString(),
            book.bookId.toString(),
            book.bookName.orDash(),
            book.bookType.orDash(),
            book.bookRole.orDash(),
            book.managerRole.toString(),
            book.contactCount.toString(),
            book.stockCount.toString(),
            book.jsonData.truncate(50)
        )
    }
    return DatabaseTableData("BookEntity (账本表)", columns, rows, books.size)
}

/**
 * members and uid are shown with toString, while role and date use the blank-to-dash rule.
 */
private fun buildBooksetTable(booksets: List<BooksetEntity>): DatabaseTableData {
    val columns = listOf("id", "user_id", "bs_id", "name", "members", "uid", "role", "date", "json_data")
    val rows = booksets.map { bs ->
        listOf(
            bs.id.toString(),
            bs.userId.toString(),
            bs.bsId.toString(),
            bs.name.orDash(),
            bs.members.toString(),
            bs.uid.toString(),
            bs.role.orDash(),
            bs.date.orDash(),
            bs.jsonData.truncate(50)
        )
    }
    return DatabaseTableData("BooksetEntity (账套表)", columns, rows, booksets.size)
}

/**
 * The store fields follow the same pattern; vipStatus is treated as text, so a blank value shows
 * as "-".
 */
private fun buildShopTable(shops: List<ShopEntity>): DatabaseTableData {
    val columns = listOf("id", "user_id", "store_id", "store_name", "store_number", "contact_count", "stock_count", "vip_status", "json_data")
    val rows = shops.map { shop ->
        listOf(
            shop.id.toString(),
            shop.userId.toString(),
            shop.storeId.toString(),
            shop.storeName.orDash(),
            shop.storeNumber.orDash(),
            shop.contactCount.toString(),
            shop.stockCount.toString(),
            shop.vipStatus.orDash(),
            shop.jsonData.truncate(50)
        )
    }
    return DatabaseTableData("ShopEntity (店铺表)", columns, rows, shops.size)
}

/**
 * Anything that is only whitespace counts as blank too, so "  " becomes "-". Unlike truncate, this
 * never shortens a value.
 */
private fun String.orDash(): String = if (isBlank()) "-" else this

// Blank values show as "-", long ones are cut to maxLength and marked with "..."
private fun String.truncate(maxLength: Int): String {
    if (isBlank()) {
        return "-"
    }
    // With maxLength 20, a 25-character token becomes its first 20 characters plus "...", 23 in
    // all. A token of exactly 20 characters is returned unchanged.
    return if (length > maxLength) substring(0, maxLength) + "..." else this
}
