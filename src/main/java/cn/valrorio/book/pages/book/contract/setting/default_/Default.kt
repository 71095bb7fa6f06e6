/*
 * Renders the settings page for one contract type of the current book. The page shows option rows
 * for use permission, approvers and supplementary clauses, adds a rename row for the two custom
 * types, and lists that type's templates below them. The page composable keeps all data in
 * remembered MutableState holders and passes the holders themselves to top-level suspend loaders
 * and click handlers, which read and write them when they run. When params change, the page reads
 * the "type" param and then refreshAll loads book context, custom type names, the look-permission
 * list and the templates, in that order. Each handler checks canManageContract before calling the
 * route callback with maps built from the current states. A set of converters turns parsed JSON or
 * plain maps into strings, numbers, booleans, maps and lists.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import androidx.compose.runtime.State
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.Icon
import org.json.JSONArray
import org.json.JSONObject

private const val OFFICIAL_SITE = "https://www.ledger.example"
private const val ROUTE_APPROVAL = "pages/book/contract/setting/approval/approval"
private const val ROUTE_PERMISSION = "pages/book/contract/setting/permission/permission"
private const val ROUTE_PREVIEW = "pages/book/contract/setting/preview/preview"
private const val ROUTE_SUBSIDIARY = "pages/book/contract/setting/subsidiary/subsidiary"

// Entry point of the default page; forwards its parameters to the shared page content.
@Composable
fun BookContractSettingDefaultDefaultPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookContractSettingDefaultDefaultPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Owns all page state and wires the effects. onBack and onNavigate go through
 * rememberUpdatedState, so handlers built in an earlier composition still call the newest
 * callbacks.
 */
@Composable
fun CashbookContractSettingDefaultDefaultPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = { noOpAction() },
  onNavigate: (String, Map<String, Any?>) -> Unit = { route, args -> noOpRouteAction(route, args) },
) {
  val scope = rememberCoroutineScope()
  val owner = LocalLifecycleOwner.current
  val currentOnBack = rememberUpdatedState(onBack)
  val currentOnNavigate = rememberUpdatedState(onNavigate)
  // Empty until the LaunchedEffect reads the route params; while it is empty, navTitle shows "合同"
  // and no template matches the type filter.
  val contractType = remember { mutableStateOf("") }
  val book = remember { mutableStateOf(DefaultBookContext()) }
  val names = remember { mutableStateOf(DefaultTemplateNames()) }
  // Holds the type strings returned by contract/ifLookPermission. lookerLoaded stays false until
  // that request finishes, and showPoint returns false while it is false, so the red dot cannot
  // flash before the list is known.
  val looker = remember { mutableStateOf<List<String>>(emptyList()) }
  val lookerLoaded = remember { mutableStateOf(false) }
  val templates = remember { mutableStateOf<List<DefaultContractTemplate>>(emptyList()) }
  // pageReady is false while the LaunchedEffect load runs. The lifecycle observer is created once
  // per owner, so it reads pageReadyState to get the live value; an ON_RESUME during the first
  // load therefore starts no second, overlapping refresh.
  var pageReady by remember { mutableStateOf(false) }
  val pageReadyState = rememberUpdatedState(pageReady)

  // Reload everything whenever the route params change.
  LaunchedEffect(params) {
    pageReady = false
    // Must run before refreshAll, because loadTemplates filters the fetched templates by this
    // type.
    readRouteParams(params, contractType)
    // Passing true shows the loading overlay. If the user id or book id is not positive,
    // refreshAll returns right after loading the context, and pageReady still becomes true on the
    // next line.
    refreshAll(book, names, lookerLoaded, looker, contractType, templates, true)
    pageReady = true
  }

  // Keyed on the owner, so a new owner gets a fresh observer; the disposal result is built from
  // that same owner and observer.
  DisposableEffect(owner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME && pageReadyState.value) {
        // Launched in the composition's scope, so this refresh is cancelled together with the
        // page.
        scope.launch { ObserverRefresh(book, names, lookerLoaded, looker, contractType, templates).invokeSuspend() }
      }
    }
    owner.lifecycle.addObserver(observer)
    LifecycleObserverDisposable(owner, observer)
  }

  Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    // onBackClick receives the callback value read during this composition.
    NavBar(
      title = navTitle(contractType),
      onBackClick = currentOnBack.value,
      rightText = "自定义合同",
      onRightClick = { onCreate() },
    )

    // weight(1f) gives this scrolling column all the height left below the NavBar.
    Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
      Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The states are passed so the handler reads their values at click time, not the ones
        // captured when the row was composed.
        DefaultTopOptionRow(
          title = "${typeName(contractType, names)}（${getVersion(templates)}）使用权限",
          showPoint = showPoint(lookerLoaded, looker, contractType),
          onTap = { onPermission(scope, book, contractType, currentOnNavigate, templates) },
        )
        // onApproval is a suspend function, so the tap launches it in the page scope instead of
        // calling it directly.
        DefaultTopOptionRow(
          title = "${typeName(contractType, names)}（${getVersion(templates)}）审批人",
          onTap = { scope.launch { onApproval(book, contractType, templates, currentOnNavigate) } },
        )
        // The divider is drawn only when the rename row follows underneath.
        DefaultTopOptionRow(
          title = "${typeName(contractType, names)}（${getVersion(templates)}）补充条款",
          showDivider = canRenameType(contractType),
          onTap = { onSubsidiary(scope, book, currentOnNavigate, contractType, templates) },
        )
        if (canRenameType(contractType)) {
          DefaultTopOptionRow(
            title = "设置合同类型名称",
            // Only a custom name is shown; the raw type key shows as empty.
            rightText = if (typeName(contractType, names) == contractType.value) "" else typeName(contractType, names),
            showDivider = false,
            onTap = { renameContractType(scope, book, contractType, names) },
          )
        }
      }

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 30.dp),
      ) {
        // The list is empty while nothing has loaded, when no template has the current type, or
        // when the first template request failed; a failed later request keeps the previous list.
        if (templates.value.isEmpty()) {
          Text(
            text = "暂无合同模版",
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
          )
        } else {
          // Each row gets a display name from templateDisplayName, and a tap goes through
          // onTemplateClick with the tapped template.
          templates.value.forEach { template ->
            DefaultContractTemplateRow(
              item = template,
              displayName = templateDisplayName(template),
              modifier = Modifier.padding(top = 10.dp),
              onTap = { selected -> onTemplateClick(scope, book, currentOnNavigate, templates, selected) },
            )
          }
        }
      }
    }

  }
}

// State accessors, page helpers and loaders for the default contract settings page.
private fun noOpAction() = Unit

/**
 * Default route callback; it ignores both arguments.
 */
private fun noOpRouteAction(type: String, params: Map<String, Any?>) = Unit

/**
 * These extension readers and writers only get or set value. Callers pass the MutableState rather
 * than its value, so the read happens when the handler runs.
 */
private fun MutableState<String>.currentType(): String = value

private fun MutableState<DefaultBookContext>.currentBookContext(): DefaultBookContext = value

private fun MutableState<DefaultTemplateNames>.currentTemplateNames(): DefaultTemplateNames = value

private fun MutableState<List<String>>.currentPointList(): List<String> = value

private fun MutableState<Boolean>.currentPointFlag(): Boolean = value

private fun MutableState<Boolean>.setPointFlag(flag: Boolean) {
    value = flag
}

private fun MutableState<List<DefaultContractTemplate>>.currentTemplates(): List<DefaultContractTemplate> = value

private fun MutableState<Boolean>.currentEnabledFlag(): Boolean = value

private fun MutableState<Boolean>.setEnabledFlag(flag: Boolean) {
    value = flag
}

private fun MutableState<String>.setType(type: String) {
    value = type
}

private fun MutableState<DefaultBookContext>.setBookContext(context: DefaultBookContext) {
    value = context
}

private fun MutableState<DefaultTemplateNames>.setTemplateNames(names: DefaultTemplateNames) {
    value = names
}

/**
 * readContext and book return the same value; both read the holder at call time.
 */
private fun readContext(state: MutableState<DefaultBookContext>): DefaultBookContext = state.value

private fun book(state: MutableState<DefaultBookContext>): DefaultBookContext = state.value

private fun contractType(state: MutableState<String>): String = state.value

private fun readTypeName(state: MutableState<String>): String = state.value

private fun writePermissions(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun writeLoaded(state: MutableState<Boolean>, loaded: Boolean) {
    state.value = loaded
}

private fun writeTemplates(state: MutableState<List<DefaultContractTemplate>>, list: List<DefaultContractTemplate>) {
    state.value = list
}

/**
 * readRouteInvoker and navigator return the same callback, the latest one kept by
 * rememberUpdatedState.
 */
private fun readRouteInvoker(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

private fun navigator(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

/**
 * Trims the type and falls back for blank values: " " gives "合同", and " X " gives "X".
 */
private fun navTitle(state: MutableState<String>): String {
    return state.currentType().trim().ifBlank { "合同" }
}

/**
 * A missing "type" becomes "" through asDefaultString. For example, {"data": {"type": " 其他合同1 "}}
 * sets "其他合同1"; an empty "data" map is skipped in favour of "params" or the map itself.
 */
private fun readRouteParams(params: Map<String, Any?>, currentType: MutableState<String>) {
    val unwrapped = params.unwrapDefaultRouteParams()
    currentType.setType(unwrapped["type"].asDefaultString().trim())
}

/**
 * Only the role "合伙人" is restricted, and such a user passes only when manageContract is true. Any
 * other role passes, including the empty role of a default context.
 */
private fun canManageContract(currentBookContext: MutableState<DefaultBookContext>): Boolean {
    return currentBookContext.currentBookContext().bookRole != "合伙人" ||
        currentBookContext.currentBookContext().manageContract
}

/**
 * Exact match against the two custom type keys; no trimming or case folding is applied here.
 */
private fun canRenameType(currentType: MutableState<String>): Boolean {
    return currentType.currentType() == "其他合同1" || currentType.currentType() == "其他合同2"
}

/**
 * For the custom keys this returns the name loaded by getNames, where a blank server name has
 * already been replaced by the key itself. Every other type shows its own key.
 */
private fun typeName(currentType: MutableState<String>, currentTemplateNames: MutableState<DefaultTemplateNames>): String {
    return when (currentType.currentType()) {
        "其他合同1" -> currentTemplateNames.currentTemplateNames().otherContract1
        "其他合同2" -> currentTemplateNames.currentTemplateNames().otherContract2
        else -> currentType.currentType()
    }
}

/**
 * True only after the list has loaded and the current type is absent from it. For example, with
 * list ["其他合同1"] and type "其他合同2", the dot shows.
 */
private fun showPoint(
    currentPointFlag: MutableState<Boolean>,
    currentPointList: MutableState<List<String>>,
    currentType: MutableState<String>,
): Boolean {
    if (!currentPointFlag.currentPointFlag()) return false
    return currentPointList.currentPointList().none { it == currentType.currentType() }
}

/**
 * Takes the version of the first template flagged default, trimmed. If no template is flagged or
 * the version is blank, it returns "个人版". The result appears in the row titles and is sent to the
 * permission, approval and subsidiary routes.
 */
private fun getVersion(
    currentTemplates: MutableState<List<DefaultContractTemplate>>,
): String {
    return currentTemplates.currentTemplates()
        .firstOrNull { it.isDefault }
        ?.version
        .orEmpty()
        .trim()
        .ifBlank { "个人版" }
}

/**
 * Returns the id of the first default template, or 0L when none is flagged; only the preview route
 * receives it.
 */
private fun getVersionId(
    currentTemplates: MutableState<List<DefaultContractTemplate>>,
): Long {
    return currentTemplates.currentTemplates()
        .firstOrNull { it.isDefault }
        ?.id
        ?: 0L
}

// Built-in templates (id up to 6) are shown without the "车辆" prefix.
private fun templateDisplayName(template: DefaultContractTemplate): String {
    // For example, id 7 keeps its name unchanged, while id 3 named "车辆买卖合同" shows as "买卖合同".
    return if (template.id > 6) template.name else template.name.replace("车辆", "")
}

/**
 * Rebuilds the book context from the current book. A book id that is not positive resets it to an
 * empty DefaultBookContext. Contacts come from the book's JSON data and fall back to the book
 * service when that list is empty.
 */
private suspend fun loadContext(
    currentBookContext: MutableState<DefaultBookContext>,
) {
    val bookId = getBookService().getBookId()
    if (bookId <= 0L) {
        currentBookContext.setBookContext(DefaultBookContext())
        return
    }

    val book = getBookService().getBookById(bookId)
    // A missing book gives an empty data map and an empty role, so manageContract is false and
    // canManageContract passes.
    val bookData = book?.jsonData.asDefaultMap().orEmpty()
    val contacts = bookData["contacts"].asDefaultMapList()
        .ifEmpty { getBookService().getBookContacts(bookId) }
    currentBookContext.setBookContext(
        DefaultBookContext(
            bookId = bookId,
            bookRole = book?.bookRole.orEmpty(),
            manageContract = bookData["manageContract"].asDefaultBoolean() || bookData["mC"].asDefaultBoolean(),
            contacts = contacts,
        ),
    )
}

private suspend fun getNames(
    currentBookContext: MutableState<DefaultBookContext>,
    currentTemplateNames: MutableState<DefaultTemplateNames>,
) {
    // Any exception gives null and the function returns, so on failure or a non-200 reply the
    // existing names are left untouched.
    val result = runCatching {
        getHttpManager().post<Map<String, Any?>>(
            "contract/get/templateName",
            mapOf(
                "userId" to getUserService().user.userId,
                "bookId" to currentBookContext.currentBookContext().bookId,
            ),
        )
    }.getOrNull() ?: return
    if (result.responseCode() != 200) return

    val data = result["data"].asDefaultMap().orEmpty()
    // The reply's data map is keyed by the custom type strings, and a blank entry falls back to
    // its key.
    val other1 = data["其他合同1"].asDefaultString().trim()
    val other2 = data["其他合同2"].asDefaultString().trim()
    currentTemplateNames.setTemplateNames(
        DefaultTemplateNames(
            otherContract1 = other1.ifBlank { "其他合同1" },
            otherContract2 = other2.ifBlank { "其他合同2" },
        ),
    )
}

private suspend fun getLookPermission(
    contextState: MutableState<DefaultBookContext>,
    loadedState: MutableState<Boolean>,
    permissionList: MutableState<List<String>>
) {
    // Errors are caught here, and the null result falls through to the failure branch below.
    val response = runCatching {
        httpManager.post<Map<String, Any?>>(
            url = "contract/ifLookPermission",
            data = mapOf(
                "userId" to userService.user.userId,
                "bookId" to readContext(contextState).bookId
            )
        ) as Map<String, Any?>
    }.getOrNull()

    // The list is written before the flag, so showPoint never sees loaded=true together with a
    // stale list.
    if (response != null && response.responseCode() == 200) {
        writePermissions(permissionList, response["data"].asDefaultStringList())
        writeLoaded(loadedState, true)
        return
    }

    // A failed request still counts as loaded, with no permissions
    writeLoaded(loadedState, true)
    writePermissions(permissionList, emptyList())
}

private suspend fun loadTemplates(
    contextState: MutableState<DefaultBookContext>,
    typeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    // On an exception or a non-200 code this returns without writing, so the previously shown
    // templates stay.
    val response = runCatching {
        httpManager.post<Map<String, Any?>>(
            url = "contract/get/contractTemplates",
            data = mapOf(
                "bookId" to readContext(contextState).bookId,
                "userId" to userService.user.userId
            )
        ) as Map<String, Any?>
    }.getOrNull() ?: return

    if (response.responseCode() != 200) return
    val templates = response["data"].toDefaultContractTemplates()
    // Keeps only templates whose type exactly equals the current type. The type state is trimmed,
    // but the template type is compared as received.
    writeTemplates(templatesState, templates.filter { it.type == readTypeName(typeState) })
}

/**
 * Runs the loaders one after another, each awaited. The context goes first because every request
 * after it sends its bookId.
 */
internal suspend fun refreshAll(
    contextState: MutableState<DefaultBookContext>,
    namesState: MutableState<DefaultTemplateNames>,
    loadedState: MutableState<Boolean>,
    permissionList: MutableState<List<String>>,
    typeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    showLoading: Boolean
) {
    loadContext(contextState)

    // This early return leaves names, permissions and templates untouched, so lookerLoaded may
    // stay false. Loading has not been shown yet, so nothing needs hiding.
    if (userService.user.userId <= 0L || readContext(contextState).bookId <= 0L) {
        return
    }

    if (showLoading) {
        Uni.showLoading("加载中...")
    }
    getNames(contextState, namesState)
    getLookPermission(contextState, loadedState, permissionList)
    loadTemplates(contextState, typeState, templatesState)
    if (showLoading) {
        Uni.hideLoading()
    }
}

private fun showNoPermissionToast() {
    Uni.showToast("您暂无管理权限")
}

/**
 * Checks the management permission, navigates to preview with the template map and the default
 * version id, and only then launches the view log.
 */
private fun onTemplateClick(
    scope: CoroutineScope,
    contextState: MutableState<DefaultBookContext>,
    routeState: State<(String, Map<String, Any?>) -> Unit>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    template: DefaultContractTemplate
) {
    if (!canManageContract(contextState)) {
        showNoPermissionToast()
        return
    }

    // The contract map is the template's full raw copy when one exists; otherwise it is rebuilt
    // from the parsed fields.
    readRouteInvoker(routeState).invoke(
        "pages/book/contract/setting/preview/preview",
        mapOf(
            "contract" to template.toDefaultRouteMap(),
            "version" to getVersionId(templatesState)
        )
    )

    scope.launch {
        systemService.reportBehaviorLog("查看", "查看默认合同\"${template.name}\"")
    }
}

/**
 * Sends contract/lookPermission in the background and opens the permission page right away,
 * without waiting for that request.
 */
private fun onPermission(
    scope: CoroutineScope,
    bookState: MutableState<DefaultBookContext>,
    contractTypeState: MutableState<String>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    // Fire-and-forget request; its result is not used.
    scope.launch {
        runCatching {
            val data = mapOf(
                "userId" to userService.user.userId,
                "bookId" to book(bookState).bookId,
                "type" to contractType(contractTypeState)
            )
            httpManager.post<Map<String, Any?>>("contract/lookPermission", data)
        }
    }

    // This route takes the version string from getVersion, unlike preview, which takes the numeric
    // id.
    navigator(navigatorState)(
        "pages/book/contract/setting/permission/permission",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
    )

    scope.launch { systemService.reportBehaviorLog("查看", "查看\"设置合同使用权限\"") }
}

/**
 * Fetches the approval setting first and opens the approval page only if the request succeeds.
 */
internal suspend fun onApproval(
    bookState: MutableState<DefaultBookContext>,
    contractTypeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    // The overlay covers only the request and is hidden before the result is checked, so every
    // error path below shows its toast with the overlay already gone.
    Uni.showLoading("加载中...")
    val res = runCatching {
        val data = mapOf(
            "userId" to userService.user.userId,
            "bookId" to book(bookState).bookId,
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
        httpManager.post<Map<String, Any?>>("contract/get/contractApprovalSetting", data)
    }.getOrNull()
    Uni.hideLoading()

    // A null result means the request threw. A non-200 reply shows the server's msg or message, or
    // "加载失败" when both are blank.
    if (res == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }
    if (res.responseCode() != 200) {
        Uni.showFailToast(res.responseMessage("加载失败"))
        return
    }

    // Passes the normalized approval data and the book map along with type and version.
    navigator(navigatorState)(
        "pages/book/contract/setting/approval/approval",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState),
            "approval" to res["data"].normalizeDefaultValue(),
            "book" to book(bookState).toDefaultRouteMap()
        )
    )
}

/**
 * Same permission gate as the other rows; then opens the subsidiary clauses page with type and
 * version and logs the view.
 */
private fun onSubsidiary(
    scope: CoroutineScope,
    bookState: MutableState<DefaultBookContext>,
    navigatorState: State<(String, Map<String, Any?>) -> Unit>,
    contractTypeState: MutableState<String>,
    templatesState: MutableState<List<DefaultContractTemplate>>
) {
    if (!canManageContract(bookState)) {
        showNoPermissionToast()
        return
    }

    navigator(navigatorState)(
        "pages/book/contract/setting/subsidiary/subsidiary",
        mapOf(
            "type" to contractType(contractTypeState),
            "version" to getVersion(templatesState)
        )
    )

    scope.launch { systemService.reportBehaviorLog("查看", "查看\"合同中补充条款\"") }
}

// Asks for a new name for the custom contract type (at most 10 characters) and saves it; the
// template names are reloaded only after a 200 reply.
private fun renameContractType(
    scope: CoroutineScope,
    bookState: MutableState<DefaultBookContext>,
    contractTypeState: MutableState<String>,
    namesState: MutableState<DefaultTemplateNames>
) {
    // The input is prefilled with the current display name, which for custom types is the saved
    // name or the key.
    Uni.showModal(
        title = "设置合同类型名称",
        content = typeName(contractTypeState, namesState),
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入合同类型名称",
        maxLength = 10
    ) { result ->
        if (!result.confirm) return@showModal
        // take(10) enforces the limit again on the returned text after trimming.
        val newName = result.content.trim().take(10)
        if (newName.isBlank()) {
            Uni.showToast("请输入名称")
            return@showModal
        }
        // The save runs in the page scope, so it is cancelled if the page leaves composition.
        scope.launch {
            Uni.showLoading("修改中...")
            val res = runCatching {
                httpManager.post<Map<String, Any?>>(
                    "contract/set/templateName",
                    mapOf(
                        "userId" to userService.user.userId,
                        "bookId" to book(bookState).bookId,
                        "type" to contractType(contractTypeState),
                        "name" to newName
                    )
                )
            }.getOrNull()
            Uni.hideLoading()
            when {
                res == null -> Uni.showFailToast("网络异常，请稍后再试")
                res.responseCode() != 200 -> Uni.showFailToast(res.responseMessage("修改失败"))
                else -> {
                    // Reloads the names so the row titles and the rename row show the new name;
                    // the success toast waits for that reload.
                    getNames(bookState, namesState)
                    Uni.showSuccessToast("修改成功")
                }
            }
        }
    }
}

/**
 * runCatching decides which toast appears: success only when setting the clipboard throws no
 * exception.
 */
private fun copyWebUrl() {
    runCatching {
        Uni.setClipboardData("https://www.example-app.example")
    }.onSuccess {
        Uni.showSuccessToast("复制成功")
    }.onFailure {
        Uni.showFailToast("复制失败")
    }
}

/**
 * Confirming the dialog copies the site address to the clipboard; cancelling does nothing.
 */
private fun onCreate() {
    Uni.showModal(
        title = "提示",
        content = "请登录示例应用官网自定义制作合同模板。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制官网"
    ) { result ->
        if (result.confirm) {
            copyWebUrl()
        }
    }
}

/**
 * A 50dp clickable row. The title takes the remaining width and ellipsizes on one line; the right
 * side holds the optional dot, the optional text and an arrow.
 */
@Composable
private fun DefaultTopOptionRow(
    title: String,
    modifier: Modifier = Modifier, // - 修饰符，默认为空。
    showPoint: Boolean = false, // - 是否显示红点，默认为隐藏。
    rightText: String = "", // - 右侧文本，默认为空。
    showDivider: Boolean = true, // - 是否显示分割线，默认为显示。
    onTap: () -> Unit = {} // - 点击回调函数，默认为空。
){
    /* ———————————————— 视图代码 ———————————————— */

    Column(
        modifier = modifier.fillMaxWidth()
    ){
        Row(
            modifier = Modifier
                .fillMaxWidth() // 宽度：占满
                .height(height = 50.dp) // 高度：50
                .background(color = colorResource(id = R.color.color_FFFFFF)) // 背景：#FFFFFF
                .clickable(onClick = { onTap() }) // 点击事件
                .padding(horizontal = 15.dp), // 外边距
            horizontalArrangement = Arrangement.SpaceBetween, // 主轴两端对齐
            verticalAlignment = Alignment.CenterVertically // 副轴居中对齐
        ){
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(size = 14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(start = 8.dp), // 外边距
                horizontalArrangement = Arrangement.Start, // 主轴居左对齐
                verticalAlignment = Alignment.CenterVertically // 副轴居中对齐
            ) {
                if (showPoint) {
                    Box(
                        modifier = Modifier
                            .padding(end = 5.dp) // 外边距
                            .size(size = 7.5.dp)
                            .background(color = colorResource(id = R.color.color_FF0000), shape = CircleShape)
                    )
                }
                // Whitespace-only text is hidden too, so the rename row shows nothing for a type
                // without a custom name.
                if (!rightText.isBlank()) {
                    Text(
                        text = rightText,
                        modifier = Modifier.padding(end = 5.dp), // 外边距
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(size = 12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                DefaultArrow()
            }
        }
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth() // 宽度：占满
                    .height(height = 2.dp) // 高度：2
                    .background(color = colorResource(id = R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center // 中心对齐
            ) {
                // Padding comes before background, so the gray line is drawn inset 15dp from each
                // edge inside the white 2dp strip.
                Box(
                    modifier = Modifier
                        .fillMaxWidth() // 宽度：占满
                        .height(height = 0.5.dp) // 高度：0.5
                        .padding(horizontal = 15.dp) // 外边距
                        .background(color = colorResource(id = R.color.color_DCDCDC))
                )
            }
        }
    }
}

/**
 * A rounded white card for one template; a tap passes the whole item back. Default templates get a
 * success icon and "已设为默认".
 */
@Composable
private fun DefaultContractTemplateRow(
    item: DefaultContractTemplate,
    displayName: String,
    modifier: Modifier = Modifier,
    onTap: (DefaultContractTemplate) -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(5.dp))
            .clickable { onTap(item) }
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (item.isDefault) {
                Image(
                    painter = painterResource(R.drawable.success),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.5.dp, end = 5.dp)
                        .size(15.dp)
                )
                Text(
                    text = "已设为默认",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        DefaultArrow()
    }
}

/**
 * The arrow shown at the end of both row kinds.
 */
@Composable
private fun DefaultArrow() {
    Icon(
        symbol = "\uEAC3",
        iconSize = 14f,
        iconColor = colorResource(R.color.color_8B8B8B)
    )
}

// Prefers a non-empty nested "data" or "params" map over the map itself.
private fun Map<String, Any?>.unwrapDefaultRouteParams(): Map<String, Any?> {
    // For example, {"data": {}, "params": {"type": "X"}} yields the params map. When neither
    // nested map has entries, the original map is used.
    return get("data").asDefaultMap().takeIf { !it.isNullOrEmpty() }
        ?: get("params").asDefaultMap().takeIf { !it.isNullOrEmpty() }
        ?: this
}

/**
 * The book fields go into the approval route under "book".
 */
private fun DefaultBookContext.toDefaultRouteMap(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "manageContract" to manageContract,
        "contacts" to contacts
    )
}

/**
 * Prefers a deep copy of the raw server map, so fields not parsed into the template still reach
 * the preview page. The fallback map uses the key "default" for isDefault.
 */
private fun DefaultContractTemplate.toDefaultRouteMap(): Map<String, Any?> {
    if (raw.isNotEmpty()) {
        return raw.deepDefaultCopyMap()
    }
    return mapOf(
        "id" to id,
        "designId" to designId,
        "type" to type,
        "name" to name,
        "version" to version,
        "contractUrl" to contractUrl,
        "default" to isDefault
    )
}

/**
 * Items that are not maps, or are empty maps, are dropped. contractUrl falls back to "url" when
 * blank, and isDefault is true if either "default" or "isDefault" is truthy.
 */
private fun Any?.toDefaultContractTemplates(): List<DefaultContractTemplate> {
    return asDefaultList().mapNotNull { item ->
        val map = item.asDefaultMap().orEmpty()
        if (map.isEmpty()) {
            null
        } else {
            DefaultContractTemplate(
                id = map["id"].asDefaultLong(),
                designId = map["designId"].asDefaultLong(),
                type = map["type"].asDefaultString(),
                name = map["name"].asDefaultString(),
                version = map["version"].asDefaultString(),
                contractUrl = map["contractUrl"].asDefaultString()
                    .takeIf { it.isNotBlank() }
                    ?: map["url"].asDefaultString(),
                isDefault = map["default"].asDefaultBoolean() ||
                    map["isDefault"].asDefaultBoolean(),
                raw = map.deepDefaultCopyMap()
            )
        }
    }
}

/**
 * Reads "code", falling back to "status". {"status": 200} gives 200, {"code": "200"} parses to
 * 200, and a reply with neither key gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return get("code").asDefaultInt(get("status").asDefaultInt())
}

/**
 * The first non-blank of "msg" and "message", otherwise the given default.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return get("msg").asDefaultString().takeIf { it.isNotBlank() }
        ?: get("message").asDefaultString().takeIf { it.isNotBlank() }
        ?: defaultValue
}

// Helpers that read loosely typed values, such as parsed JSON, as strings, numbers,
// booleans, maps and lists.

private fun Any?.asDefaultString(defaultValue: String = ""): String = when (this) {
    // Maps, lists and any other types give the default.
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number -> toString()
    is Boolean -> toString()
    else -> defaultValue
}

/**
 * Strings are parsed as a double and then truncated: "12.9" gives 12. Non-numeric strings, null
 * and JSONObject.NULL give the default.
 */
private fun Any?.asDefaultLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Converts through Long, so a value outside the Int range keeps only its low 32 bits.
 */
private fun Any?.asDefaultInt(defaultValue: Int = 0): Int = asDefaultLong(defaultValue.toLong()).toInt()

/**
 * Numbers are true when non-zero after truncation to Long, so 0.5 gives false. Unrecognised
 * strings give the default.
 */
private fun Any?.asDefaultBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toLong() != 0L
    is String -> when (trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * Map entries with non-String keys are dropped and values are normalized. A string is parsed as a
 * JSON object, and a parse failure gives null.
 */
private fun Any?.asDefaultMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> linkedMapOf<String, Any?>().apply {
        this@asDefaultMap.forEach { (key, value) ->
            if (key is String) put(key, value.normalizeDefaultValue())
        }
    }
    is JSONObject -> toDefaultMap()
    is String -> trim().takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it).toDefaultMap() }.getOrNull() }
    else -> null
}

/**
 * A JSON string that fails to parse gives an empty list instead of throwing.
 */
private fun Any?.asDefaultList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeDefaultValue() }
    is JSONArray -> toDefaultList()
    is String -> trim().takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { JSONArray(raw).toDefaultList() }.getOrElse { emptyList() }
    } ?: emptyList()
    else -> {
        // A list may arrive wrapped in an object under "list", "data" or "rows".
        val body = asDefaultMap().orEmpty()
        when {
            // Checked in the order list, data, rows. {"rows": [1, 2]} gives [1, 2], and {"id": 1},
            // which has none of these keys, gives [{"id": 1}].
            body["list"] is List<*> || body["list"] is JSONArray || body["list"] is String -> body["list"].asDefaultList()
            body["data"] is List<*> || body["data"] is JSONArray || body["data"] is String -> body["data"].asDefaultList()
            body["rows"] is List<*> || body["rows"] is JSONArray || body["rows"] is String -> body["rows"].asDefaultList()
            body.isNotEmpty() -> listOf(body)
            else -> emptyList()
        }
    }
}

/**
 * Each item becomes a trimmed string, and items that are blank or not scalars are dropped.
 */
private fun Any?.asDefaultStringList(): List<String> = asDefaultList().mapNotNull {
    it.asDefaultString().trim().takeIf(String::isNotBlank)
}

/**
 * The fallback checks data before list. For example, {"list": [1, 2], "data": [{"a": 1}]} first
 * yields [1, 2], which holds no maps, so the data entry is returned as [{"a": 1}].
 */
private fun Any?.asDefaultMapList(): List<Map<String, Any?>> {
    val list = asDefaultList().mapNotNull { it.asDefaultMap() }
    if (list.isNotEmpty()) return list
    val body = asDefaultMap()
    listOf("data", "list", "rows").forEach { key ->
        if (body?.get(key).asDefaultList().isNotEmpty()) {
            return body?.get(key).asDefaultList().mapNotNull { it.asDefaultMap() }
        }
    }
    // As a last resort, a map input becomes a one-element list; anything else gives an empty list.
    return body?.let { listOf(it) }.orEmpty()
}

private fun JSONObject.toDefaultMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    // Each value is read with opt and normalized, so nested objects and arrays become Kotlin maps
    // and lists.
    for (key in keys()) map[key] = opt(key).normalizeDefaultValue()
    return map
}

private fun JSONArray.toDefaultList(): List<Any?> = buildList {
    for (index in 0 until length()) add(opt(index).normalizeDefaultValue())
}

/**
 * Converts recursively: JSON objects and maps become LinkedHashMaps with String keys only, arrays
 * become lists, and JSONObject.NULL becomes null. Scalars are returned as they are.
 */
private fun Any?.normalizeDefaultValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toDefaultMap()
    is JSONArray -> toDefaultList()
    is Map<*, *> -> linkedMapOf<String, Any?>().apply {
        this@normalizeDefaultValue.forEach { (key, value) ->
            if (key is String) put(key, value.normalizeDefaultValue())
        }
    }
    is List<*> -> map { it.normalizeDefaultValue() }
    else -> this
}

/**
 * mapValues builds a new map; each value goes through normalizeDefaultValue, which converts nested
 * JSON objects and arrays and rebuilds nested maps and lists, while scalar values are placed as
 * they are.
 */
private fun Map<String, Any?>.deepDefaultCopyMap(): Map<String, Any?> = mapValues { (_, value) ->
    value.normalizeDefaultValue()
}
