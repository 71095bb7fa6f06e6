package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BookCarLoanCompanyLoanCompanyPage(
    routeQuery: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBackRequested: () -> Unit = {},
    onCallbackRequested: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val backHandler = rememberPlmLatestState(onBackRequested)
    val callbackHandler = rememberPlmLatestState(onCallbackRequested)
    // routeState and bookData are seeded once from this value. The LaunchedEffect below overwrites
    // them whenever routeQuery changes.
    val initialState = remember(routeQuery) { routeQuery.toLoanCompanyRouteState() }
    var routeState by remember { mutableStateOf(initialState) }
    var bookData by remember { mutableStateOf(initialState.book) }
    var input by remember { mutableStateOf("") }
    var searchKey by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<LoanCompanyItem>>(emptyList()) }
    var currentItem by remember { mutableStateOf<LoanCompanyItem?>(null) }
    var resultText by remember { mutableStateOf("") }

    // Every message path also clears the loading indicator.
    fun showResult(text: String) {
        loading = false
        resultText = text
    }

    fun emitCallback(value: Map<String, Any?>) {
        val callbackId = routeState.callbackId.trim()
        // Without a callbackId the selection is not reported, but the page still navigates back.
        if (callbackId.isNotBlank()) callbackHandler.value(callbackId, value)
    }

    suspend fun loadList(keyword: String = searchKey, resetItem: Boolean = true) {
        loading = true
        val response = LoanCompanyApi.getLoanCompanyList(
            bookId = bookData.bookId,
            bookRole = bookData.bookRole,
            keyword = keyword,
            managerRole = bookData.managerRole,
        )
        val message = unwrapLoanCompanyResult(response)
        if (!message.ok) {
            items = emptyList()
            currentItem = null
            showResult(message.msg)
            return
        }
        val list = message.data
        items = list
        // The match is checked against the current searchKey, not the keyword argument, and only
        // items whose type is 1 can become currentItem.
        val matched = list.firstOrNull { it.name.trim() == searchKey.trim() && it.type == 1 }
        currentItem = matched
        if (resetItem) {
            input = ""
        } else if (matched != null) {
            input = matched.name
        }
        // An empty list is not an error. The server message is shown only when one is present;
        // otherwise resultText is left unchanged.
        if (list.isEmpty() && !message.message.isNullOrBlank()) showResult(message.message)
        loading = false
    }

    suspend fun addLoanCompany(name: String) {
        val cleanName = name.trim()
        if (cleanName.isBlank()) {
            showResult("请输入金融名字")
            return
        }
        loading = true
        val added = LoanCompanyApi.addLoanCompany(bookData.bookId, cleanName, bookData.managerRole)
        val result = unwrapLoanCompanyAddResult(added)
        if (result.ok) {
            val selected = result.loanCompany
            // Falls back to the typed name when the server returns no company or a blank name.
            searchKey = selected?.name?.ifBlank { cleanName } ?: cleanName
            emitCallback(
                buildMap {
                    selected?.let { putAll(toLoanCompanyCallbackData(it)) }
                    // This is put after putAll, so it overrides any loan_company key from the
                    // callback data.
                    put("loan_company", searchKey)
                }
            )
            backHandler.value()
        } else {
            showResult(result.message.ifBlank { "新增失败" })
        }
    }

    suspend fun deleteLoanCompany(item: LoanCompanyItem?) {
        if (item?.id.isNullOrBlank()) {
            showResult("请选择要删除的金融公司")
            return
        }
        loading = true
        // The check above returns when item is null, so the !! here never throws.
        val deleted = LoanCompanyApi.deleteLoanCompany(bookData.bookId, item!!.id, bookData.managerRole)
        val result = unwrapLoanCompanyDeleteResult(deleted)
        if (!result.ok) {
            showResult(result.message.ifBlank { "删除失败" })
            return
        }
        currentItem = null
        if (input == item.name) input = ""
        // resetItem = false keeps the text in the input box while the list is refreshed after the
        // deletion.
        loadList(searchKey, resetItem = false)
    }

    suspend fun selectItem(item: LoanCompanyItem?) {
        if (item == null) {
            // A null item means committing the typed text, which creates a new company.
            if (input.trim().isBlank()) {
                showResult("请输入内容")
                return
            }
            addLoanCompany(input)
            return
        }
        searchKey = item.name
        items = emptyList()
        // The right-hand map wins on duplicate keys, so loan_company is always item.name.
        emitCallback(toLoanCompanyCallbackData(item) + mapOf("loan_company" to item.name))
        backHandler.value()
    }

    // Runs on every routeQuery change. The input is prefilled with the resolved name and the list
    // is loaded with it, keeping a matched name in the input.
    LaunchedEffect(routeQuery) {
        val next = routeQuery.toLoanCompanyRouteState()
        routeState = next
        bookData = next.book
        input = next.name
        loadList(next.name, resetItem = false)
    }

    PlmBookScaffold(
        pageName = "地区（金融）",
        routeName = "book/car/loan_company",
        title = "金融管理",
        description = "金融管理",
        navAction = { LoanCompanyNavAction("金融管理", onBack = backHandler.value) },
    ) { modifier ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(plmBookPage)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            LoanCompanyTopInputBar(
                value = input,
                onValueChange = { next ->
                    input = next
                    currentItem = null
                    if (next.isBlank()) items = emptyList()
                },
                onSearch = {
                    scope.launch { loadList(input, resetItem = false) }
                },
            )

            if (loading) {
                Text(
                    text = "请求中",
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    color = plmBookMuted,
                    textAlign = TextAlign.Center,
                )
            }

            // The highlight compares trimmed names, so " A" and "A" both match.
            val emptyName = searchKey.trim()
            Column(modifier = Modifier.fillMaxWidth()) {
                items.forEachIndexed { index, item ->
                    LoanCompanyListItemRow(
                        name = item.name,
                        selected = emptyName == item.name.trim(),
                        onCommit = { scope.launch { selectItem(item) } },
                    )
                    // A divider is drawn between rows, never after the last one.
                    if (index != items.lastIndex) PlmBookDivider(modifier = Modifier.padding(horizontal = 12.dp))
                }
            }

            LoanCompanyEmptyContent(
                empty = items.isEmpty(),
                onCommit = { scope.launch { selectItem(null) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            )

            // The add button appears only when the list is empty. Otherwise delete acts on
            // currentItem, which stays null until loadList finds a match, so deleting without a
            // match only shows the prompt.
            if (items.isEmpty()) {
                LoanCompanyAddButton(
                    onAdd = { scope.launch { addLoanCompany(input) } },
                )
            } else {
                PlmBookGhostAction(
                    text = "删除当前选择",
                    modifier = Modifier
                        .padding(horizontal = 18.dp)
                        .padding(vertical = 18.dp),
                    onClick = { scope.launch { deleteLoanCompany(currentItem) } },
                )
            }

            if (resultText.isNotBlank()) {
                PlmBookNotice(text = resultText, modifier = Modifier.padding(horizontal = 18.dp, vertical = 20.dp))
            }
        }
    }
}

@Composable
fun LoanCompany(
    routeQuery: Map<String, Any?> = emptyMap(),
    onBackRequested: () -> Unit = {},
    onCallbackRequested: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarLoanCompanyLoanCompanyPage(
        routeQuery = routeQuery,
        onBackRequested = onBackRequested,
        onCallbackRequested = onCallbackRequested,
    )
}

// 名称依次取 item、value、name 中第一个非空值；book 中缺失的字段回退到路由参数本身
private fun Map<String, Any?>.toLoanCompanyRouteState(): LoanCompanyRouteState {
    val book = this["book"].asLoanCompanyMap() ?: emptyMap()
    val item = this["item"].asLoanCompanyString()
    val value = this["value"].asLoanCompanyString()
    val name = this["name"].asLoanCompanyString()
    // For example, item "" and value "A" resolve to "A"; name is used only when both are blank.
    val resolvedName = item.ifBlank { value.ifBlank { name } }
    return LoanCompanyRouteState(
        resolvedName,
        this["callbackId"].asLoanCompanyString(this["event"].asLoanCompanyString()),
        LoanCompanyBookData(
            book["bookId"].asLoanCompanyLong(this["bookId"].asLoanCompanyLong()),
            book["bookRole"].asLoanCompanyString(this["bookRole"].asLoanCompanyString()),
            book["managerRole"].asLoanCompanyBoolean(this["managerRole"].asLoanCompanyBoolean()),
            book["customItem"].asLoanCompanyBoolean(this["customItem"].asLoanCompanyBoolean()),
        ),
    )
}

// 支持 Map、JSONObject 以及 JSON 字符串，无法解析时返回 null
private fun Any?.asLoanCompanyMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toLoanCompanyMap()
        is String -> runCatching { JSONObject(this).toLoanCompanyMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toLoanCompanyMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key)
    }
    return map
}

private fun Any?.asLoanCompanyString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

// 字符串先按整数解析，失败再按小数解析后截断
private fun Any?.asLoanCompanyLong(defaultValue: Long = 0L): Long {
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is Number -> return toLong()
            is String -> {
                // " 7 " gives 7 and "12.9" gives 12; "abc" falls through to defaultValue.
                val parsed = trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong()
                if (parsed != null) return parsed
            }
            is Boolean -> return if (this) 1L else 0L
        }
    }
    return defaultValue
}

private fun Any?.asLoanCompanyBoolean(defaultValue: Boolean = false): Boolean {
    if (this != null && this != JSONObject.NULL) {
        when (this) {
            is Boolean -> return this
            is Number -> return toInt() != 0
            is String -> {
                val normalized = trim().toString().lowercase(Locale.ROOT)
                // Any string returns a result, so "yes" gives false rather than defaultValue.
                return normalized == "true" || normalized == "1"
            }
        }
    }
    return defaultValue
}

private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asLoanCompanyLong(this["status"].asLoanCompanyLong()).toInt()

/**
 * A present but blank msg yields defaultValue without falling back to message; message is read
 * only when msg is absent or not a string, number or boolean.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String =
    this["msg"].asLoanCompanyString(this["message"].asLoanCompanyString(defaultValue)).ifBlank { defaultValue }
