/*
 * Shows the contract types a user can start a contract from. On a tap it fetches that type's
 * template and opens the preview page. Page state lives in remembered MutableState holders. The
 * functions here take those holders as parameters and write their results into them, so the page
 * recomposes when any of them changes. A load is launched on every resume, so coming back from
 * another page reloads the data. Every request goes through post, which runs on the IO dispatcher
 * and gives null on any error, so each caller treats null as a failed request.
 */
package cn.valrorio.book.pages.book.contract.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route of the preview page; onSend navigates here with the template and the book context when the
 * template request answers 200.
 */
private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"

/**
 * Used only by post, to log a failed request together with its path.
 */
private val logger = Logger("ContractSelect")

/**
 * 发起合同：选择合同类型，取该类型的合同模板后去预览填写。没有使用权限的类型提示无权限。
 */
@Composable
fun BookContractSelectSelectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Tied to this composition, so loads and taps launched from it are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Holds a lambda that always calls the newest onNavigate, even from coroutines started
    // earlier. It turns a null argument map into an empty one, so callers may pass null.
    val latestOnNavigate = rememberUpdatedState<(String, Map<String, Any>?) -> Unit> { route, args -> onNavigate(route, args.orEmpty()) }
    // Stays 0 until the route parameters are read; readRouteParams fills it through its fallback
    // chain.
    val bookId = remember { mutableStateOf(0L) }
    val billId = remember { mutableStateOf(0L) }
    val book = remember { mutableStateOf(SelectBookInfo()) }
    // Route target with null values dropped; it is forwarded unchanged to the preview page.
    val target = remember { mutableStateOf(emptyMap<String, Any>()) }
    val closed = remember { mutableStateOf(false) }
    // An empty list means no restriction in onSend, so the page allows every type until a load
    // stores a non-empty list.
    val permissions = remember { mutableStateOf(emptyList<String>()) }
    // Replaced by getNames; only the last two rows read it.
    val names = remember { mutableStateOf(SelectTemplateNames()) }
    val omits = remember { mutableStateOf(emptyList<SelectOmitItem>()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Loads when the page shows and again on coming back (permissions or template names changed meanwhile).
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME launches a new load. Null values are filtered out of params first, so the
        // unchecked cast to a non-null value map holds for every entry.
        val observer = LifecycleEventObserver { _, event ->
            @Suppress("UNCHECKED_CAST")
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                selectPageObserver(params.filterValues { it != null } as Map<String, Any>, bookId, billId, book, target, closed, permissions, names, omits)
            }
        }
        // A LifecycleRegistry brings a newly added observer up to its current state. A page that
        // is already resumed therefore gets ON_RESUME here and loads at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result. The effect is keyed on lifecycleOwner, so a new owner
        // ends this effect and registers a fresh observer.
        SelectPageDisposer(lifecycleOwner, observer)
    }

    // Built anew on every recomposition. The last two rows take their second value from names, so
    // they change once getNames stores the book's own names.
    val rows = listOf(
        SelectTypeRow("销售合同", "车辆销售合同"),
        SelectTypeRow("收购合同", "车辆收购合同"),
        SelectTypeRow("寄售合同", "车辆寄售合同"),
        SelectTypeRow("试乘试驾协议", "试乘试驾协议"),
        SelectTypeRow("租赁合同", "车辆租赁合同"),
        SelectTypeRow("其他合同1", names.value.otherContract1),
        SelectTypeRow("其他合同2", names.value.otherContract2)
    )
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "选择合同", onBackClick = onBack)
        // Each row is a full-width clickable text; a tap launches selectTypeOnSend with that row
        // and the shared states.
        rows.forEach { row ->
            Text(
                text = row.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { scope.launch { selectTypeOnSend(row, bookId, book, omits, latestOnNavigate, permissions, billId, target, closed) } }
                    .padding(horizontal = 15.dp, vertical = 15.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp
            )
            // A 0.5 dp divider under every row, including the last.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
        }
    }
}

/** The route gives the book, bill, target and the types the user may use; without a book the current one is used. */
internal fun readRouteParams(
    params: Map<String, Any>,
    bookId: MutableState<Long>,
    billId: MutableState<Long>,
    book: MutableState<SelectBookInfo>,
    target: MutableState<Map<String, Any>>,
    closed: MutableState<Boolean>,
    permissions: MutableState<List<String>>,
) {
    // When asMap gives null the book map is empty, so every read from it below falls back to its
    // default.
    val bookMap = params["book"].asMap().orEmpty()
    // A positive route bookId wins, else a positive book.bookId, else the current book. For
    // example, bookId 0 with book.bookId 12 gives 12.
    bookId.value = params["bookId"].asLong().takeIf { it > 0 } ?: bookMap["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()
    billId.value = params["billId"].asLong()
    val owner = bookMap["owner"].asMap().orEmpty()
    // Uses the resolved bookId.value rather than the map's own value, so the bookId line must run
    // first.
    book.value = SelectBookInfo(bookId.value, bookMap["bookRole"].asString(), bookMap["manageContract"].asBoolean(), SelectOwnerInfo(owner["userId"].asLong(), owner["phone"].asString()))
    @Suppress("UNCHECKED_CAST")
    target.value = (params["target"].asMap()?.filterValues { it != null } as Map<String, Any>?).orEmpty()
    closed.value = params["closed"].asBoolean()
    permissions.value = params["permissions"].asStringList()
}

/**
 * Runs the request on the IO dispatcher. Any Throwable is logged with the path and turned into
 * null, so callers read null as a failed request.
 */
private suspend fun post(path: String, body: Map<String, Any?>): Map<String, Any?>? = try {
    withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(path, body) }
} catch (e: Throwable) {
    logger.error("[ContractSelect] $path error", e.message ?: "")
    null
}

/** The contract types the user may use in the book (contract/get/usePermissions). */
internal suspend fun getPermissions(bookId: MutableState<Long>, permissions: MutableState<List<String>>) {
    // A failed request returns without touching permissions.
    val response = post("contract/get/usePermissions", mapOf("userId" to userService.user.userId, "bookId" to bookId.value)) ?: return
    // Only a 200 answer replaces the list; any other code keeps the previous one.
    if (response.responseCode() == 200) permissions.value = response["data"].asStringList()
}

/** The names the book gave the two other templates; a blank name keeps the default. */
internal suspend fun getNames(book: MutableState<SelectBookInfo>, bookId: MutableState<Long>, names: MutableState<SelectTemplateNames>) {
    // Prefers a positive bookId in book and falls back to the bookId state.
    val response = post("contract/get/templateName", mapOf("userId" to userService.user.userId, "bookId" to (book.value.bookId.takeIf { it > 0 } ?: bookId.value))) ?: return
    // No response code is checked here: any answer whose data is a map updates the names, while a
    // missing or non-map data leaves them as they are.
    val data = response["data"].asMap() ?: return
    // Each name is trimmed, and a blank one becomes its default. For example, data with 其他合同1 set
    // to spaces gives 其他合同1.
    names.value = SelectTemplateNames(data["其他合同1"].asString().trim().ifBlank { "其他合同1" }, data["其他合同2"].asString().trim().ifBlank { "其他合同2" })
}

/** The owner's omit settings per book (contract/get/settings). */
internal suspend fun getOmits(bookId: MutableState<Long>, book: MutableState<SelectBookInfo>, omits: MutableState<List<SelectOmitItem>>) {
    // The settings are asked for the book owner; without a positive owner id the current user is
    // used.
    val owner = book.value.owner.userId.takeIf { it > 0 } ?: userService.user.userId
    val response = post("contract/get/settings", mapOf("userId" to owner, "bookId" to bookId.value)) ?: return
    // Each row becomes a SelectOmitItem of its bookId and open flag; a non-200 answer keeps the
    // old list.
    if (response.responseCode() == 200) omits.value = response["data"].asMapList().map { SelectOmitItem(it["bookId"].asLong(), it["open"].asBoolean()) }
}

/**
 * Takes the template of the type (contract/get/tempContract) and opens it in the preview. A type the
 * user may not use is refused; 500/600 ask to authenticate first (contract settings).
 * The omit settings are the owner's, read here with the rest; sending does not depend on them.
 */
internal suspend fun onSend(
    bookId: MutableState<Long>,
    book: MutableState<SelectBookInfo>,
    omits: MutableState<List<SelectOmitItem>>,
    latestOnNavigate: State<(route: String, params: Map<String, Any>?) -> Unit>,
    permissions: MutableState<List<String>>,
    billId: MutableState<Long>,
    target: MutableState<Map<String, Any>>,
    closed: MutableState<Boolean>,
    type: String,
) {
    // With a non-empty list, a type outside it is refused. For example, permissions [销售合同] with
    // type 收购合同 shows the modal and sends nothing.
    if (permissions.value.isNotEmpty() && type !in permissions.value) {
        Uni.showModal(content = "您没有使用${type}的权限，请联系管理员开通", showCancel = false)
        return
    }
    // post never throws, so hideLoading below runs on every path after this line.
    Uni.showLoading("加载中...")
    val response = post(
        "contract/get/tempContract",
        mapOf("userId" to userService.user.userId, "bookId" to bookId.value, "billId" to billId.value, "type" to type, "action" to "GET")
    )
    Uni.hideLoading()
    // A null response means post failed; otherwise the branch follows the server code.
    when (response?.responseCode()) {
        null -> Uni.showFailToast("网络异常，请稍后再试")
        // On 200 the preview gets the template data with null values removed, plus the book
        // context rebuilt from the resolved states.
        200 -> latestOnNavigate.value(
            ROUTE_PREVIEW,
            mapOf(
                "userId" to userService.user.userId,
                "contract" to (response["data"].asMap()?.filterValues { it != null } ?: emptyMap()),
                "book" to mapOf("bookId" to bookId.value, "bookRole" to book.value.bookRole, "manageContract" to book.value.manageContract,
                    "owner" to mapOf("userId" to book.value.owner.userId, "phone" to book.value.owner.phone)),
                "target" to target.value,
                "closed" to closed.value
            )
        )
        // 500 and 600 open a dialog whose confirm goes to the settings page, passing type 1 for
        // 600 and 0 for 500. A blank msg shows 请先认证.
        500, 600 -> Uni.showModal(content = response["msg"].asString().ifBlank { "请先认证" }, showCancel = true, cancelText = "取消", confirmText = "去认证") { result ->
            if (result.confirm) latestOnNavigate.value("pages/book/contract/setting/setting/setting", mapOf("type" to if (response.responseCode() == 600) 1 else 0))
        }
        else -> Uni.showFailToast(response["msg"].asString().ifBlank { "获取失败" })
    }
}
