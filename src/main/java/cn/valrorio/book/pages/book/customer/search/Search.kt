/*
 * Renders a customer search results page from route params that may arrive as maps, JSONObjects or
 * JSON strings. toSearchRouteState turns those params into a SearchRouteState, which holds the
 * book's role data and four record lists, and the page shows one section per non-empty list.
 * Tapping a customer first runs a permission check and then navigates to the customer route;
 * tapping a bill goes straight to the car route with an edit title. The converters at the bottom
 * fall back to defaults instead of throwing when input is missing or malformed.
 */
package cn.valrorio.book.pages.book.customer.search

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.Item
import cn.valrorio.book.pages.book.customer.customer.components.item.CustomerBillItem
import cn.valrorio.book.pages.book.customer.customer.components.item.toCustomerBillInfo
import cn.valrorio.book.pages.book.customer.models.createCustomerListItem
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"

/**
 * Forwards to BookCustomerSearchSearchPage with its default modifier; the two wrappers below do
 * exactly the same.
 */
@Composable
fun Search(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  BookCustomerSearchSearchPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CustomerSearchSearchPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  BookCustomerSearchSearchPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerSearchSearchPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  BookCustomerSearchSearchPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCustomerSearchSearchPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  // Parsing runs once per params value rather than on every recomposition; a new params value
  // rebuilds the whole state.
  val state = remember(params) { toSearchRouteState(params) }
  // Click lambdas read these holders when tapped, so they call the newest onBack or onNavigate
  // even when only the callbacks change and the state is not rebuilt.
  val latestOnBack = rememberUpdatedState(onBack)
  val latestOnNavigate = rememberUpdatedState(onNavigate)

  // Keyed on Unit, so the keyboard is hidden once when the page enters composition, not on each
  // recomposition.
  LaunchedEffect(Unit) {
    Uni.hideKeyboard()
  }

  Column(
    modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    NavBar(title = "手机号搜索客户", onBackClick = latestOnBack.value)
    // weight(1f) gives this scrolling column all the height left below the NavBar.
    Column(
      modifier = Modifier.fillMaxWidth().weight(1f)
        .background(colorResource(R.color.color_F0F0F0))
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Only this section passes first = true, which selects the shorter header layout; "my",
      // "sold" and "lost" are passed to Item as its type.
      SearchCustomerSection("未成交客户", true, "my", state.mys, state.book.bookRole) { customer ->
        openCustomer(state, latestOnNavigate, customer)
      }
      SearchCustomerSection("销售老客户", false, "sold", state.solds, state.book.bookRole) { customer ->
        openCustomer(state, latestOnNavigate, customer)
      }
      SearchBillSection("卖车老客户", state.stocks, state.book.bookRole) { bill ->
        openBill(latestOnNavigate, bill)
      }
      SearchCustomerSection("以前战败的客户", false, "lost", state.fails, state.book.bookRole) { customer ->
        openCustomer(state, latestOnNavigate, customer)
      }
      // Leaves empty room after the last section so it can scroll clear of the screen bottom.
      Spacer(Modifier.height(120.dp))
    }
  }
}

@Composable
private fun SearchSectionHeader(title: String, first: Boolean) {
  // The top padding sits outside the fixed height, so a first header takes 20 + 20 = 40dp and any
  // other header takes 5 + 50 = 55dp.
  Row(
    modifier = Modifier.fillMaxWidth()
      .padding(top = if (first) 20.dp else 5.dp)
      .height(if (first) 20.dp else 50.dp)
      .padding(start = 17.5.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title,
      color = colorResource(R.color.color_272727),
      fontSize = displayService.getFontSize(15f).sp,
      fontWeight = FontWeight.Medium,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

@Composable
private fun SearchCustomerSection(
  title: String,
  first: Boolean,
  type: String,
  items: List<Map<String, Any?>>,
  bookRole: String,
  onItemClick: (Map<String, Any?>) -> Unit,
) {
  // Returning before the header hides the whole section, title included, when the list is empty.
  if (items.isEmpty()) return
  SearchSectionHeader(title, first)
  items.forEach { customer ->
    val item = remember(customer) { createCustomerListItem(customer) }
    // Keeps one lambda per customer and callback, so Item does not get a new onClick on every
    // recomposition.
    val onClick = remember(customer, onItemClick) { { onItemClick(customer) } }
    Item(
      type = type,
      item = item,
      bookRole = bookRole,
      onClick = onClick,
    )
  }
}

@Composable
private fun SearchBillSection(
  title: String,
  items: List<Map<String, Any?>>,
  bookRole: String,
  onItemClick: (Map<String, Any?>) -> Unit,
) {
  if (items.isEmpty()) return
  SearchSectionHeader(title, false)
  items.forEach { bill ->
    val billInfo = remember(bill) { bill.toCustomerBillInfo() }
    val onClick = remember(bill, onItemClick) { { onItemClick(bill) } }
    // Every bill shows the fixed "库存" status. Padding comes before clip and clickable, so the tap
    // area is the inset rounded card.
    CustomerBillItem(
      item = billInfo,
      status = "库存",
      bookRole = bookRole,
      modifier = Modifier.padding(horizontal = 15.dp).clip(RoundedCornerShape(7.dp)).clickable(onClick = onClick),
    )
  }
}

// Admins and members allowed to see all customers pass; others only see customers they follow.
private fun canViewCustomer(state: SearchRouteState, customer: Map<String, Any?>): Boolean {
  if (state.book.bookRole == "管理员" || state.book.getCustomer) return true
  // A missing or unparsable followPersonId becomes 0; a string such as " 42 " is trimmed and read
  // as 42 before the comparison.
  return asLong(customer["followPersonId"]) == userService.user.userId
}

private fun openCustomer(
  state: SearchRouteState,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  customer: Map<String, Any?>,
) {
  // On denial, a single-button modal is shown and navigation is skipped.
  if (!canViewCustomer(state, customer)) {
    Uni.showModal(
      title = "提示",
      content = "您暂无权限查看该客户信息！如有需要请联系账本管理员把您设置成该客户的跟进人。",
      showCancel = false,
    )
    return
  }
  // The customer map sent here is the normalized copy built by asRecordList.
  latestOnNavigate.value(ROUTE_CUSTOMER_CREATE, mapOf("customer" to customer))
}

private fun openBill(
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  bill: Map<String, Any?>,
) {
  latestOnNavigate.value(ROUTE_CAR_CREATE, mapOf("title" to "修改车辆", "bill" to bill))
}

private fun toSearchRouteState(params: Map<String, Any?>): SearchRouteState {
  // When book is absent, the book data falls back to the defaults: bookId 0, bookRole "" and
  // getCustomer false.
  val source = asMap(params) ?: emptyMap<String, Any?>()
  val book = asMap(source["book"]) ?: emptyMap<String, Any?>()
  return SearchRouteState(
    book = toSearchBookData(book),
    mys = asRecordList(source["mys"]),
    solds = asRecordList(source["solds"]),
    fails = asRecordList(source["fails"]),
    stocks = asRecordList(source["stocks"]),
  )
}

private fun toSearchBookData(map: Map<String, Any?>): SearchBookData =
  SearchBookData(
    bookId = asLong(map["bookId"]),
    bookRole = asString(map["bookRole"]),
    getCustomer = asBoolean(map["getCustomer"]),
  )

private fun asMap(value: Any?): Map<String, Any?>? {
  // JSONObject.NULL is handled like Kotlin null, so both give null.
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is Map<*, *> -> value.entries.associate { "${it.key}" to normalizeJsonValue(it.value) }
    is JSONObject -> value.toMapValue()
    is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
    else -> null
  }
}

/**
 * Entries that are not map-like are dropped. For example, [{"a":1}, 5, "x"] yields a single
 * record, because 5 and "x" make asMap return null.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
  if (value == null || value == JSONObject.NULL) return emptyList()
  return when (value) {
    is JSONArray -> value.toListValue().mapNotNull { asMap(it) }
    is Collection<*> -> value.mapNotNull { asMap(it) }
    is Array<*> -> value.mapNotNull { asMap(it) }
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull { asMap(it) } }
      .getOrDefault(emptyList())
    else -> emptyList()
  }
}

/**
 * Numbers and booleans are turned into text, so 3 gives "3"; maps, lists and other types give
 * defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
  if (value == null || value == JSONObject.NULL) return defaultValue
  return when (value) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> defaultValue
  }
}

/**
 * toLong truncates, so 3.9 gives 3; " 12 " gives 12; "1.5" fails toLongOrNull and gives
 * defaultValue; true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long =
  when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
  }

/**
 * Numbers go through toInt first, so 0.5 gives false; " Yes " gives true; unknown words such as
 * "2" give defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean =
  when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
      "0", "false", "no", "off" -> false
      "1", "true", "yes", "on" -> true
      else -> defaultValue
    }
    else -> defaultValue
  }

/**
 * linkedMapOf keeps the order that keys() yields, and opt reads each value without throwing.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
  val result = linkedMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    result[key] = normalizeJsonValue(opt(key))
  }
  return result
}

private fun JSONArray.toListValue(): List<Any?> {
  // The list is sized to length() up front, since it gets exactly one element per index.
  val result = ArrayList<Any?>(length())
  for (index in 0 until length()) {
    result.add(normalizeJsonValue(opt(index)))
  }
  return result
}

/**
 * Recurses through nested objects, arrays, maps and collections, so the result holds only Kotlin
 * maps, lists and plain values.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
  JSONObject.NULL -> null
  is JSONObject -> value.toMapValue()
  is JSONArray -> value.toListValue()
  is Map<*, *> -> value.entries.associate { "${it.key}" to normalizeJsonValue(it.value) }
  is Collection<*> -> value.map { normalizeJsonValue(it) }
  else -> value
}
