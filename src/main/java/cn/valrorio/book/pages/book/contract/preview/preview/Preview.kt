/*
 * Shows a contract preview page. It reads the route parameters, or a sticky update event, into a
 * raw contract map, parses that map into PreviewContractInfo, loads the contract's web page in a
 * WebView, and draws banners and bottom buttons that depend on the contract's step. The page
 * composable creates every MutableState holder and passes these holders to top-level helpers,
 * which read and write them directly, so each handler sees the current values when it runs. The
 * first LaunchedEffect runs the setup in a fixed order: apply the contract, then load overview
 * auth, member permission, approval setting and bill, refresh the step and mark the contract read.
 * Buttons come from buildPreviewActions, and nearly every action handler first passes
 * checkOverviewAuth and then posts through postAction.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.comparisons.maxOf
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by every network helper in this page. Each warning also repeats the page tag inside its
 * message text.
 */
private val previewLogger = Logger("ContractPreviewPage")

private const val CONTRACT_SHARE_IMAGE = "https://download.app.example/app/PDF.png"

private const val CONTRACT_SIGN_IMAGE = "https://download.app.example/app/sign.png"

/**
 * Route key that carries the update callback id to the send page. routePayload writes the same key
 * as a literal string, so the two must stay identical.
 */
private const val CONTRACT_UPDATE_CALLBACK_PARAM = "__contractPreviewUpdateCallbackId"

private const val CONTRACT_UPDATE_CALLBACK_PREFIX = "contract.preview.update"

/**
 * Route paths of the pages this page opens. Several handlers below write the same paths as literal
 * strings, so a route change must be made in both places.
 */
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"

private const val ROUTE_CONTRACT = "pages/book/contract/contract/contract"

private const val ROUTE_IDCARD = "pages/payment/idcard/idcard"

private const val ROUTE_PAYMENT_CONTRACT = "pages/payment/contract/contract"

private const val ROUTE_PREVIEW = "pages/book/contract/preview/preview/preview"

private const val ROUTE_SEND = "pages/book/contract/preview/send/send"

private const val ROUTE_SIGNATURE = "pages/book/contract/signature/signature"

private const val ROUTE_WEBPAGE = "pages/common/webpage/webpage"

// Entry composable of the preview page: supplies defaults and forwards to the page content.
// When no onReplace is given, navigation callbacks fall back to onNavigate.
@Composable
fun BookContractPreviewPreviewPreviewPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any>) -> Unit = onNavigate,
) {
    // Wraps each callback so the content composable can pass maps with nullable values. The cast
    // only changes the static type, because map generics are erased at runtime.
    CashbookContractPreviewPreviewPreviewPage(
        params,
        onBack,
        { route, args -> onNavigate(route, args as Map<String, Any>) },
        { route, args -> onReplace(route, args as Map<String, Any>) },
    )
}

/**
 * Holds all page state in remembered MutableState holders and passes these holders, not their
 * values, to the helpers. Recomposition then follows from their writes. params keys both the setup
 * effect and the callback id, so a new params map reruns the whole load.
 */
@Composable
fun CashbookContractPreviewPreviewPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any?>) -> Unit = onNavigate,
) {
    // Tied to this composition. Coroutines that handlers launch through it are cancelled when the
    // page leaves the composition.
    val scope = rememberCoroutineScope()
    // Collected dark-mode flag. It is passed to the WebView so that its force-dark setting follows
    // the app theme.
    val isDark by displayService.isDarkMode().collectAsState()
    // Latest-value holders. Handlers captured in an earlier composition still call the current
    // callbacks instead of stale lambdas.
    val onBackState = rememberUpdatedState(onBack)
    val onNavigateState = rememberUpdatedState(onNavigate)
    val onReplaceState = rememberUpdatedState(onReplace)

    // One controller for the whole page. It is handed to the share handlers and to the ShareDrawer
    // drawn at the end of the outer Box.
    val shareController = remember { ShareDrawerController() }
    // Starts from a default PreviewBookInfo. Setup replaces it from the route "book" entry, and
    // confirmBreak later copies it with a new updateTs.
    val bookInfo = remember { mutableStateOf(PreviewBookInfo()) }
    // Filled only by getBill. It stays at its defaults when the user, book or bill id is not
    // positive, and the car line under the nav bar then has no text to show.
    val billInfo = remember { mutableStateOf(PreviewBillInfo()) }
    // Stays empty when the route has no "target" map.
    val innerTarget = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Route "closed" flag. checkOverviewAuth refuses every guarded action while this flag is true.
    val isClosed = remember { mutableStateOf(false) }
    // Route "tocar" flag. When true, the nav bar's right button opens the car page instead of a
    // new contract.
    val tocar = remember { mutableStateOf(false) }
    // Route "newContract" map. When this map is non-empty and tocar is false, the nav bar shows a
    // button that opens another preview page with it.
    val newContractData = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Typed view of contractJsonData. applyContract always writes both holders together, so they
    // describe the same contract.
    val contractInfo = remember { mutableStateOf(PreviewContractInfo()) }
    // Raw contract map. It is sent in route payloads, and helpers patch single fields of a copy
    // (step, contractUrl) before applying it again.
    val contractJsonData = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Contract URL plus an _r timestamp. While it is blank, no WebView is composed.
    val webviewUrl = remember { mutableStateOf("") }
    // Timestamp of the last forced reload. A new value makes the WebView reload even when the URL
    // text is the same.
    val webviewKey = remember { mutableStateOf(0L) }
    // Spinner flag. A reload that builds a non-blank URL sets it; onPageFinished clears it, and
    // the timeout effect clears it four seconds after setup.
    val webviewLoading = remember { mutableStateOf(false) }
    // Overview-book auth. It defaults to true and stays true when overviewAuth throws, so a failed
    // check does not block the actions.
    val authBusinessValue = remember { mutableStateOf(true) }
    // True only when the current user is a configured approver. At step 2 it selects the approve
    // and reject buttons.
    val examineSettingValue = remember { mutableStateOf(false) }
    // Member-level right to manage contracts, read from the book contacts. canManageOrApply
    // combines it with isApplier.
    val chekPmsValue = remember { mutableStateOf(false) }
    // Set when the setup effect finishes. Its change starts the loading timeout effect.
    val isReady = remember { mutableStateOf(false) }
    // Recomputed for each params map. The same id is used to consume the sticky update in setup
    // and is sent to the send page in routePayload.
    val contractUpdateCallbackId = remember(params) { params.previewContractUpdateCallbackId() }

    // Runs once for each params map. Every step awaits its request, so later steps see the
    // contract and book written by earlier ones.
    LaunchedEffect(params) {
        val routeParams = params.unwrapPreviewRouteParams()
        // A sticky event stored under this page's callback id, when present and non-empty,
        // overrides the contract carried by the route.
        val contractJsonRawData = EventUtil.consumeSticky(contractUpdateCallbackId).asPreviewMap() ?: emptyMap()
        val hasContractJsonRawData = contractJsonRawData.isNotEmpty()
        bookInfo.value = routeParams["book"].toPreviewBookInfo()
        innerTarget.value = routeParams["target"].asPreviewMap() ?: emptyMap()
        isClosed.value = routeParams["closed"].asPreviewBoolean()
        tocar.value = routeParams["tocar"].asPreviewBoolean()
        newContractData.value = routeParams["newContract"].asPreviewMap() ?: emptyMap()
        // Without a "contract" map, the whole route map is used as the contract, so contract
        // fields may sit at the top level of the route.
        val contractSource = if (contractJsonRawData.isEmpty()) {
            (routeParams["contract"].asPreviewMap() ?: routeParams)
        } else {
            contractJsonRawData
        }
        // With an override map, reloadWeb is false here. The WebView load is left to the forced
        // reload at the end, after getStep has patched the step and URL.
        applyContract(
            contractJsonData,
            webviewUrl,
            contractInfo,
            webviewKey,
            webviewLoading,
            contractSource,
            !hasContractJsonRawData,
        )

        authBusinessValue.value = runCatching {
            bookService.overviewAuth()
        }.getOrElse {
            true
        }
        // Permission, approval setting and bill requests read bookInfo and contractInfo as they
        // were set above, so they must run after applyContract. getApprovalSetting also sends the
        // contract type and version.
        checkPermission(bookInfo, chekPmsValue)
        getApprovalSetting(bookInfo, examineSettingValue, contractInfo, tocar)
        getBill(bookInfo, contractInfo, billInfo)
        // Gets the same reload flag as applyContract. With an override map it updates the step and
        // URL without reloading the WebView.
        getStep(contractInfo, contractJsonData, webviewUrl, webviewKey, webviewLoading, !hasContractJsonRawData)
        // Marks the contract as read on the server. The response is ignored, and failures are only
        // logged.
        readContract(contractInfo)
        if (hasContractJsonRawData) {
            // Example: a sticky map is present, so webviewUrl is still blank at this point. This
            // call builds the URL once from the final contract, and the WebView is composed with
            // it.
            forceReloadWebByCurrentContract(contractInfo, webviewUrl, webviewKey, webviewLoading)
        }

        isReady.value = true
    }

    // Hide the web loading indicator at the latest a few seconds after the initial load
    LaunchedEffect(isReady.value) {
        if (!isReady.value) {
            return@LaunchedEffect
        }
        delay(4000L)
        webviewLoading.value = false
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // The outer Box lets ShareDrawer draw on top of the whole column.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    colorResource(id = cn.valrorio.book.R.color.color_FFFFFF)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is the contract type string. Back uses the latest onBack value.
            NavBar(
                title = contractInfo.value.type,
                onBackClick = onBackState.value,
                rightButton = if (navRightText(tocar.value, newContractData.value).isNotBlank()) {
                    @Composable {
                        Text(
                            text = navRightText(tocar.value, newContractData.value),
                            modifier = Modifier.clickable {
                                // tocar takes priority over newContractData. The car route opens
                                // without any overview-auth check.
                                if (tocar.value) {
                                    onNavigateState.value(
                                        ROUTE_CAR_CREATE,
                                        mapOf(
                                            "title" to "修改车辆",
                                            "bill" to mapOf("billId" to contractInfo.value.billId, "bookId" to bookInfo.value.bookId),
                                        ),
                                    )
                                } else if (checkOverviewAuth(isClosed, innerTarget, authBusinessValue)) {
                                    // Pushes another preview page with the new contract and the
                                    // current book, target and closed values. Unlike routePayload,
                                    // this map carries no update callback id.
                                    onNavigateState.value(
                                        ROUTE_PREVIEW,
                                        mapOf(
                                            "userId" to userService.user.userId,
                                            "contract" to newContractData.value,
                                            "book" to bookInfo.value.toRouteMap(),
                                            "target" to innerTarget.value,
                                            "closed" to isClosed.value,
                                        ),
                                    )
                                }
                            },
                        )
                    }
                } else {
                    null
                },
            )

            // Empty when the bill is at its defaults. The red line is then skipped.
            val systemText = billInfo.value.carSystemText()
            if (systemText.isNotBlank()) {
                Text(
                    text = systemText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = colorResource(id = cn.valrorio.book.R.color.color_C40000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // The expiry flag is passed in, so an expired contract in one of the listed steps
            // shows the invalid-reason banner even when its step is not 10.
            val info = contractInfo.value.reasonInfo(isExpiredNow(contractInfo))
            if (info.show) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0) )
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = info.name,
                        fontSize = displayService.getFontSize(13f).sp,
                        color = colorResource(id = cn.valrorio.book.R.color.color_000000),
                    )
                    Text(
                        text = info.text,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .weight(1f),
                        fontSize = displayService.getFontSize(13f).sp,
                        color = colorResource(id = cn.valrorio.book.R.color.color_C40000),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }

            // The step bar is hidden for paper contracts, that is, when print is true. onEdit also
            // refuses those contracts.
            if (contractInfo.value.print == false) {
                PreviewStepBar(list = contractInfo.value.stepNodes(isExpiredNow(contractInfo)))
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = cn.valrorio.book.R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Nothing is composed until the URL is non-blank, so the factory's loadUrl always
                // receives a real address.
                if (webviewUrl.value.isNotBlank()) {
                    ContractPreviewWebView(
                        key = webviewKey.value,
                        url = webviewUrl.value,
                        isDarkMode = isDark,
                        backgroundColor = colorResource(id = cn.valrorio.book.R.color.color_FFFFFF),
                        onLoaded = {
                            webviewLoading.value = false
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                // The spinner overlays the WebView inside the same Box, centred, while
                // webviewLoading is true.
                if (webviewLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(28.dp),
                        color = colorResource(id = cn.valrorio.book.R.color.color_C40000),
                        strokeWidth = 2.dp,
                    )
                }
            }

            // Break-status strip. It appears at step 14 for a manager or the applier while the
            // contract is not expired, the same condition that selects the break buttons in
            // buildPreviewActions.
            if (canManageOrApply(chekPmsValue, contractInfo) &&
                contractInfo.value.step == 14 &&
                !isExpiredNow(contractInfo)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(24.dp)
                        .background(colorResource(id = cn.valrorio.book.R.color.color_C40000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = contractInfo.value.breakStatusText(),
                        fontSize = displayService.getFontSize(12f).sp,
                        color = colorResource(id = cn.valrorio.book.R.color.color_save_text),
                    )
                }
            }

            // Rebuilt on each recomposition, so the buttons follow changes to contractInfo,
            // examineSettingValue and chekPmsValue.
            val actions = pageActions(
                contractInfo,
                examineSettingValue,
                chekPmsValue,
                isClosed,
                innerTarget,
                authBusinessValue,
                onNavigateState,
                contractUpdateCallbackId,
                contractJsonData,
                bookInfo,
                scope,
                onBackState,
                shareController,
                webviewUrl,
                webviewKey,
                webviewLoading,
            )
            // No bottom bar at all when no rule in buildPreviewActions matches.
            if (actions.isNotEmpty()) {
                PreviewBottomActions(actions = actions)
            }
        }

        // Drawn last, so it stacks above the page column.
        ShareDrawer(controller = shareController)
    }
}

/**
 * 仅在步骤 7 且链接未过期时拉取 previewUrl，链接有变化时更新合同。
 */
private suspend fun getPreviewUrlIfNeeded(
    contractState: MutableState<PreviewContractInfo>,
    mapState: MutableState<Map<String, Any?>>,
    inferredLoginState: MutableState<String>,
    fallbackContractId: MutableState<Long>,
    stateStatusState: MutableState<Boolean>,
    expectedCompleted: Boolean = true
) {
    // No request for a contract with a non-positive id, for any step other than 7, or for an
    // expired contract.
    if (contractState.value.contractId <= 0L) return
    if (contractState.value.step != 7) return
    if (isExpiredNow(contractState)) return
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("contract/get/previewUrl", mapOf("id" to contractState.value.contractId))
        }
        // A non-200 response returns without touching the contract or the WebView.
        if (res.responseCode() != 200) return
        val url = res["data"].asPreviewString().trim()
        // An empty URL or one equal to the current trimmed contractUrl returns early, so an
        // unchanged link does not trigger a WebView reload.
        if (url.isEmpty() || url == contractState.value.contractUrl.trim()) return
        // Only contractUrl is patched, on a copy of the raw map. The other fields keep their
        // current values.
        val nextMap = mapState.value.toMutableMap().apply { this["contractUrl"] = url }
        // applyContract's parameters are positional. inferredLoginState fills the web URL slot,
        // fallbackContractId the key slot and stateStatusState the loading slot; expectedCompleted
        // decides whether the WebView reloads.
        applyContract(
            mapState,
            inferredLoginState,
            contractState,
            fallbackContractId,
            stateStatusState,
            nextMap,
            expectedCompleted
        )
    } catch (e: Throwable) {
        // Errors are logged, and the page keeps the contract it had before.
        previewLogger.warn("[ContractPreviewPage] getPreviewUrl error", e.message)
    }
}

/**
 * 拉取合同详情，更新步骤（步骤 11 时同时更新合同链接），随后按需拉取 previewUrl。
 */
private suspend fun getStep(
    contractState: MutableState<PreviewContractInfo>,
    mapState: MutableState<Map<String, Any?>>,
    inferredLoginState: MutableState<String>,
    fallbackContractId: MutableState<Long>,
    stateStatusState: MutableState<Boolean>,
    expectedCompleted: Boolean = true
) {
    if (contractState.value.contractId <= 0L) return

    try {
        // Captured before the request, so a change of URL can be detected after the map has been
        // applied again.
        val prevUrl = contractState.value.contractUrl.trim()
        val data = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("contract/get/contractById", mapOf("id" to contractState.value.contractId))
        }
        if (data.responseCode() != 200) return
        // orEmpty turns a missing or non-map data field into an empty detail map.
        val detail = data["data"].asPreviewMap().orEmpty()
        val nextMap = mapState.value.toMutableMap().apply {
            // The server's step always replaces the local step. contractUrl is taken only when the
            // step is 11 and the URL is non-blank.
            val step = detail["step"].asPreviewInt()
            put("step", step)
            val contractUrl = detail["contractUrl"].asPreviewString()
            if (step == 11 && contractUrl.isNotBlank()) {
                put("contractUrl", contractUrl)
            }
        }
        // Same positional mapping as in getPreviewUrlIfNeeded. The typed contract is rebuilt from
        // nextMap, and the WebView reloads only when expectedCompleted is true.
        applyContract(
            mapState,
            inferredLoginState,
            contractState,
            fallbackContractId,
            stateStatusState,
            nextMap,
            expectedCompleted
        )

        // 合同链接非空且发生变化时置位状态标记。
        val nextUrl = contractState.value.contractUrl.trim()
        if (contractState.value.contractUrl.trim().isNotEmpty() && nextUrl != prevUrl) {
            // stateStatusState is the page's loading holder, so a changed non-empty URL turns the
            // spinner on again.
            stateStatusState.value = true
        }

        // Must run after the step update, because it only acts when the refreshed step is 7.
        getPreviewUrlIfNeeded(contractState, mapState, inferredLoginState, fallbackContractId, stateStatusState, expectedCompleted)
    } catch (e: Throwable) {
        previewLogger.warn("[ContractPreviewPage] getStep error", e.message)
    }
}

/**
 * Decides whether the approve and reject buttons show. They are hidden without a positive user id
 * or book id, on a non-200 code, and on any error. The request sends the contract type and
 * version, so it must run after the contract has been applied.
 */
private suspend fun getApprovalSetting(
  book: MutableState<PreviewBookInfo>,
  approvalVisible: MutableState<Boolean>,
  contract: MutableState<PreviewContractInfo>,
  hasApprovalFlag: MutableState<Boolean>
) {
  if (userService.user.userId <= 0 || readBook(book).bookId <= 0) {
    setApprovalVisible(approvalVisible, false)
  } else {
    try {
      val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
          "contract/get/contractApprovalSetting",
          mapOf<String, Any>(
            "userId" to userService.user.userId,
            "bookId" to readBook(book).bookId,
            "type" to contractOf(contract).type,
            "version" to contractOf(contract).version
          )
        )
      }
      if (response.responseCode() != 200) {
        setApprovalVisible(approvalVisible, false)
      } else {
        val data = response["data"].asPreviewMap() ?: kotlin.collections.emptyMap()
        val userId = userService.user.userId
        // Visible only to a configured approver; an applier also needs the approval flag set.
        val nextVisible = listOf("person1", "person2", "person3").any { person ->
          data[person].asPreviewMap()?.get("userId").asPreviewLong() == userId
        } && (!isApplier(contract) || readApprovalFlag(hasApprovalFlag))
        setApprovalVisible(approvalVisible, nextVisible)
      }
    } catch (error: Throwable) {
      setApprovalVisible(approvalVisible, false)
      previewLogger.warn("[ContractPreviewPage] getApprovalSetting error", error.message)
    }
  }
}

/**
 * Grants contract management when the current user appears in the book contacts with
 * isManageContract or manageContract truthy. A non-positive book id or a fetch error counts as no
 * right.
 */
private suspend fun checkPermission(
  book: MutableState<PreviewBookInfo>,
  canManage: MutableState<Boolean>
) {
  if (readBook(book).bookId <= 0) {
    setCanManage(canManage, false)
  } else {
    val allowed = try {
      val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(readBook(book).bookId)
      }
      // Both flags go through asPreviewBoolean, so true, 1, "1", "true" and "是" count as granted.
      contacts.any { member ->
        member["userId"].asPreviewLong() == userService.user.userId &&
          (member["isManageContract"].asPreviewBoolean() || member["manageContract"].asPreviewBoolean())
      }
    } catch (error: Throwable) {
      false
    }
    setCanManage(canManage, allowed)
  }
}

// Reads the value as a map through asPreviewMap(value): maps, JSON objects and JSON text.
@JvmName("asPreviewMapOf")
internal fun Any?.asPreviewMap(): Map<String, Any?>? = asPreviewMap(this)

/**
 * Only a number that truncates to exactly 1 counts as true: 1.9 becomes 1 and is true, while 2 is
 * false. Strings are not trimmed, so " 1" is false. null and other types give defaultValue.
 */
@JvmName("asPreviewBooleanOf")
internal fun Any?.asPreviewBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() == 1
        is String -> this == "1" || this.equals("true", ignoreCase = true) || this.equals("是", ignoreCase = true)
        else -> defaultValue
    }
}

// Appends a reload timestamp query parameter, keeping any fragment at the end.
private fun buildPreviewUrl(contractUrl: String, reloadTime: Long): String {
    val source = contractUrl.trim()
    // Blank input yields an empty URL, which keeps the WebView out of the composition.
    if (source.isBlank()) return ""
    val hashIndex = source.indexOf('#')
    val beforeHash = if (hashIndex >= 0) source.substring(0, hashIndex) else source
    val hashPart = if (hashIndex >= 0) source.substring(hashIndex) else ""
    val joiner = if (beforeHash.contains("?")) "&" else "?"
    // Example: "a.html?x=1#p" with 99 gives "a.html?x=1&_r=99#p", and "a.html" gives
    // "a.html?_r=99".
    return "$beforeHash${joiner}_r=$reloadTime$hashPart"
}

/**
 * Loads the bill behind the contract for the car line under the nav bar. It needs positive user,
 * book and bill ids, and otherwise returns without a request.
 */
private suspend fun getBill(
    bookInfoState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    billInfoState: MutableState<PreviewBillInfo>
) {
    if (userService.user.userId <= 0L || bookInfoState.value.bookId <= 0L || contractState.value.billId <= 0L) return
    runCatching {
        val detail = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bill/get/detail",
                mapOf(
                    "userId" to userService.user.userId,
                    "billId" to contractState.value.billId,
                    "bookId" to bookInfoState.value.bookId
                )
            )
        }
        if (detail.responseCode() == 200) {
            // A non-map data field becomes an empty map, so billInfo is reset to its defaults
            // instead of keeping the old bill.
            billInfoState.value = (detail["data"].asPreviewMap() ?: emptyMap()).toPreviewBillInfo()
        }
    }.onFailure {
        previewLogger.warn("[ContractPreviewPage] getBill error", it.message)
    }
}

/**
 * Posts the read mark for a saved contract. Callers do not receive the response, and failures are
 * only logged.
 */
internal suspend fun readContract(contractState: MutableState<PreviewContractInfo>) {
    if (contractState.value.contractId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "contract/read/contract",
                mapOf(
                    "userId" to userService.user.userId,
                    "id" to contractState.value.contractId
                )
            )
        }
    }.onFailure {
        previewLogger.warn("[ContractPreviewPage] readContract error", it.message)
    }
}

// Rebuilds the preview URL with a fresh timestamp so the web view reloads.
private fun forceReloadWebByCurrentContract(
    contractState: MutableState<PreviewContractInfo>,
    previewUrlState: MutableState<String>,
    webReloadTimeState: MutableState<Long>,
    webVisibleState: MutableState<Boolean>
) {
    // The same millisecond value goes into the URL and the key, so a reload with an unchanged
    // contract URL still changes both.
    val reloadTime = System.currentTimeMillis()
    previewUrlState.value = buildPreviewUrl(contractState.value.contractUrl, reloadTime)
    webReloadTimeState.value = reloadTime
    // The spinner is switched on only when there is a URL to load. A blank URL composes no
    // WebView.
    webVisibleState.value = previewUrlState.value.isNotBlank()
}

// State readers and small page helpers shared by the action handlers below.
internal fun contractOf(state: MutableState<PreviewContractInfo>): PreviewContractInfo = state.value

private fun contractInfo(state: MutableState<PreviewContractInfo>): PreviewContractInfo = state.value

private fun bookOf(state: MutableState<PreviewBookInfo>): PreviewBookInfo = state.value

private fun bookInfo(state: MutableState<PreviewBookInfo>): PreviewBookInfo = state.value

internal fun readBook(state: MutableState<PreviewBookInfo>): PreviewBookInfo = state.value

private fun targetOf(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun closedOf(state: MutableState<Boolean>): Boolean = state.value

private fun readApprovalFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setApprovalVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun setCanManage(state: MutableState<Boolean>, canManage: Boolean) {
    state.value = canManage
}

private fun navigateOf(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

private fun onNavigateOf(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

private fun pageOpener(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

internal fun readNavigate(state: State<(String, Map<String, Any?>) -> Unit>) = state.value

private fun backOf(state: State<() -> Unit>) = state.value

/**
 * The applier is the user whose id equals the contract's applyId. Both values are read again on
 * every call.
 */
internal fun isApplier(contractState: MutableState<PreviewContractInfo>): Boolean =
    contractOf(contractState).applyId == userService.user.userId

/**
 * Either the member management right or being the applier enables most step actions.
 */
private fun canManageOrApply(manageState: MutableState<Boolean>, contractState: MutableState<PreviewContractInfo>): Boolean =
    manageState.value || isApplier(contractState)

// Only contracts in these steps count as expired.
private fun isExpiredNow(contractState: MutableState<PreviewContractInfo>): Boolean =
    contractOf(contractState).isExpired && contractOf(contractState).step in setOf(3, 4, 7, 8, 16, 17, 14)

internal fun responseCode(response: Map<String, Any?>): Int = response.responseCode()

internal fun responseMessage(response: Map<String, Any?>, fallback: String): String = response.responseMessage(fallback)

internal fun showInfo(message: String) {
    Uni.showModal(content = message, showCancel = false, confirmText = "确定")
}

/**
 * confirm runs only when the user taps confirm. Cancel does nothing.
 */
internal fun showConfirm(content: String, confirm: () -> Unit) {
    Uni.showModal(content = content, showCancel = true, cancelText = "取消", confirmText = "确定") { result -> if (result.confirm) confirm() }
}

/**
 * Guard shared by the action handlers. It checks closed first, then viewing as another user (a
 * non-empty target), then overview auth, and shows only the first failing message. Example: when
 * both closed and target are set, only the closed message appears.
 */
internal fun checkOverviewAuth(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    overviewAuthState: MutableState<Boolean>,
): Boolean {
    if (closedState.value) {
        showInfo("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        return false
    }
    if (targetState.value.isNotEmpty()) {
        showInfo("您正在以${targetState.value["name"].asPreviewString().trim()}的身份查看车辆无法操作！")
        return false
    }
    if (!overviewAuthState.value) {
        showInfo("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
        return false
    }
    return true
}

/**
 * Trims the number first. An empty number shows a toast, and a dial call that throws shows a
 * failure toast.
 */
internal fun callPerson(phone: String) {
    val number = phone.trim()
    if (number.isEmpty()) {
        Uni.showToast("暂无联系电话")
        return
    }
    try {
        Uni.makePhoneCall(phoneNumber = number)
    } catch (_: Throwable) {
        Uni.showFailToast("拨打失败")
    }
}

/**
 * Wraps an action request in a loading dialog. It returns the raw response, or null after a
 * network-error toast, so callers must check the code themselves. The loading dialog is hidden on
 * both paths before the caller shows its own message.
 */
internal suspend fun postAction(action: String, params: Map<String, Any?>, loadingTitle: String = "请稍候..."): Map<String, Any?>? {
    Uni.showLoading(title = loadingTitle)
    return try {
        val response = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(action, params) }
        Uni.hideLoading()
        response
    } catch (error: Exception) {
        Uni.hideLoading()
        previewLogger.warn("[ContractPreviewPage] $action error", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
        null
    }
}

// Takes the contract map as the page's contract; the web view is reloaded from it only when
// reloadWeb is true.
private fun applyContract(
    contractMapState: MutableState<Map<String, Any?>>,
    webUrlState: MutableState<String>,
    contractState: MutableState<PreviewContractInfo>,
    webKeyState: MutableState<Long>,
    webLoadingState: MutableState<Boolean>,
    contractMap: Map<String, Any?>,
    reloadWeb: Boolean = true,
) {
    // The raw map is stored first, then parsed, so the typed contract is always derived from the
    // stored map.
    contractMapState.value = contractMap
    contractState.value = contractMap.toPreviewContractInfo()
    if (reloadWeb) {
        forceReloadWebByCurrentContract(contractState, webUrlState, webKeyState, webLoadingState)
    }
}

// Route payload of the send page: the current contract, book, target and closed flag.
private fun routePayload(
    contractUpdateCallbackId: String,
    contractMapState: MutableState<Map<String, Any?>>,
    bookState: MutableState<PreviewBookInfo>,
    targetState: MutableState<Map<String, Any?>>,
    closedState: MutableState<Boolean>,
): Map<String, Any?> = mapOf(
    "userId" to userService.user.userId,
    "contract" to contractMapState.value,
    "book" to bookOf(bookState).toRouteMap(),
    "target" to targetOf(targetState),
    "closed" to closedOf(closedState),
    "__contractPreviewUpdateCallbackId" to contractUpdateCallbackId,
)

/**
 * Opens the send page with the full route payload. Callers pass the page's callback id as
 * contractNo, and the setup effect consumes that same id as a sticky update. Paper contracts are
 * refused with a message.
 */
private fun onEdit(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    contractNo: String,
    routeState: MutableState<Map<String, Any?>>,
    bookState: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    if (contractOf(contractState).print) {
        showInfo("纸质合同请登录电脑端操作")
        return
    }
    navigateOf(onNavigateState)(
        "pages/book/contract/preview/send/send",
        routePayload(contractNo, routeState, bookState, targetState, closedState),
    )
}

/**
 * Fetches a sign URL and opens the signature page, titled with the contract type. An empty URL or
 * a non-200 code shows a toast; a null response has already shown postAction's toast.
 */
private fun onSignature(
    scope: CoroutineScope,
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    scope.launch {
        val response = postAction(
            action = "contract/get/signUrl",
            params = mapOf(
                "userId" to userService.user.userId,
                "id" to contractOf(contractState).contractId,
            ),
        ) ?: return@launch
        if (responseCode(response) == 200) {
            val signUrl = response["data"].asPreviewString().trim()
            if (signUrl.isEmpty()) {
                Uni.showFailToast("签署链接为空")
            } else {
                onNavigateState.value(
                    "pages/book/contract/signature/signature",
                    mapOf("url" to signUrl, "title" to "签署${contractOf(contractState).type}"),
                )
            }
        } else {
            Uni.showFailToast(responseMessage(response, "获取签署链接失败"))
        }
    }
}

/**
 * Waits one second so the success toast can be seen, then calls whatever back callback is current
 * at that moment.
 */
fun finishAfterToast(
    scope: CoroutineScope,
    onBackState: State<() -> Unit>,
) {
    scope.launch {
        delay(1000)
        backOf(onBackState)()
    }
}

/**
 * Deletion starts only after confirmation. It then hands the contract, scope and back callback to
 * deleteContract.
 */
private fun onDelete(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    contractState: MutableState<PreviewContractInfo>,
    onBackState: State<() -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    showConfirm("确定删除此合同吗？") {
        scope.launch { deleteContract(contractState, scope, onBackState) }
    }
}

// A true flag opens the contract settings (where the auth is) with type 0, otherwise with type 1.
private fun showAuthDialog(
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    authorized: Boolean,
    message: String,
) {
    Uni.showModal(
        content = message,
        showCancel = true,
        cancelText = "取消",
        confirmText = "去认证",
        success = { result ->
            if (result.confirm) navigateOf(onNavigateState)(
                "pages/book/contract/setting/setting/setting",
                mapOf("type" to if (!authorized) 1 else 0),
            )
        },
    )
}

/**
 * Asks the server for a template contract with the same book, bill and type. 200 opens a new
 * preview page with it, 500 and 600 offer authentication, and any other code shows a failure
 * toast.
 */
internal suspend fun onNewContract(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    bookState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    val response = postAction(
        action = "contract/get/tempContract",
        params = mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookOf(bookState).bookId,
            "billId" to contractOf(contractState).billId,
            "type" to contractOf(contractState).type,
            "action" to "GET",
        ),
        loadingTitle = "加载中...",
    ) ?: return
    when (responseCode(response)) {
        // This route map carries no update callback id, unlike routePayload.
        200 -> onNavigateState.value(
            "pages/book/contract/preview/preview/preview",
            mapOf(
                "userId" to userService.user.userId,
                "contract" to (response["data"].asPreviewMap() ?: emptyMap<String, Any?>()),
                "book" to bookOf(bookState).toRouteMap(),
                "target" to targetOf(targetState),
                "closed" to closedOf(closedState),
            ),
        )
        // Codes 500 and 600 both ask for authentication first; they differ only in the flag, so
        // 500 opens the contract settings with type 0 and 600 with type 1.
        500 -> showAuthDialog(
            onNavigateState,
            true,
            responseMessage(response, "请先认证"),
        )
        600 -> {
            showAuthDialog(
                onNavigateState,
                false,
                responseMessage(response, "请先认证"),
            )
        }
        else -> {
            Uni.showFailToast(responseMessage(response, "获取失败"))
        }
    }
}

/**
 * Collects a reason of at most 100 characters in an editable modal, then runs revokeContract.
 * Break agreements reuse it with a different action and success message, through onRevokeBreak.
 */
private fun onRevoke(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    contractState: MutableState<PreviewContractInfo>,
    onBackState: State<() -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    action: String = "contract/revoke/contract",
    successMessage: String = "已撤销此合同",
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    Uni.showModal(
        title = "撤销原因",
        content = "",
        showCancel = true,
        editable = true,
        confirmText = "确定",
        placeholderText = "请输入撤销原因",
        maxLength = 100,
        success = { result ->
            if (result.confirm) {
                scope.launch {
                    revokeContract(
                        action,
                        result,
                        successMessage,
                        contractState,
                        scope,
                        onBackState,
                        closedState,
                        targetState,
                        loadingState,
                        bookState,
                        onNavigateState,
                    )
                }
            }
        },
    )
}

/**
 * Posts approval or rejection. A rejection sends the typed reason; an approval sends an empty one.
 * 200 shows a toast and goes back after one second, and any other code except 600 shows the server
 * message.
 */
internal suspend fun handleApproval(
    contractInfoState: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    onFinish: State<() -> Unit>,
    bookInfoState: MutableState<PreviewBookInfo>,
    onNavigateTo: State<(String, Map<String, Any?>) -> Unit>,
    isPass: Boolean,
    reason: String
) {
    val current = contractInfo(contractInfoState)
    val params = mapOf(
        "userId" to userService.getUser().userId,
        "id" to current.contractId,
        "status" to if (isPass) "同意" else "拒绝",
        "reason" to if (isPass) "" else reason
    )

    val result = postAction("contract/handle/contractApproval", params, "审批中...") ?: return
    val code = result.responseCode()

    // 600: electronic contract quota exhausted
    if (code == 600) {
        // Manager means a book role of "管理员" or the manageContract flag. Only managers get the
        // recharge button, and it targets the book owner and the book id.
        val isManager = bookInfo(bookInfoState).bookRole == "管理员" || bookInfo(bookInfoState).manageContract
        Uni.showModal(
            content = if (isManager) "电子合同余量不足，请充值后使用。" else "电子合同余量不足，请联系合同管理员充值。",
            showCancel = true,
            cancelText = "取消",
            confirmText = if (isManager) "去充值" else "确定"
        ) { modal ->
            if (modal.confirm && isManager) {
                pageOpener(onNavigateTo)("pages/payment/contract/contract", mapOf(
                    "target" to bookInfo(bookInfoState).owner.userId,
                    "targetId" to bookInfo(bookInfoState).bookId
                ))
            }
        }
        return
    }
    if (code == 200) {
        Uni.showSuccessToast("已审批")
        finishAfterToast(scope, onFinish)
        return
    }

    Uni.showFailToast(result.responseMessage("审批失败"))
}

/**
 * Approval asks for a plain confirmation. Rejection asks for a reason of at most 100 characters; a
 * missing content becomes an empty reason.
 */
private fun onPass(
    authState: MutableState<Boolean>,
    authInfo: MutableState<Map<String, Any?>>,
    authPending: MutableState<Boolean>,
    scope: CoroutineScope,
    contractInfoState: MutableState<PreviewContractInfo>,
    onFinish: State<() -> Unit>,
    bookInfoState: MutableState<PreviewBookInfo>,
    onNavigateTo: State<(String, Map<String, Any?>) -> Unit>,
    isPass: Boolean
) {
    if (!checkOverviewAuth(authState, authInfo, authPending)) return
    if (isPass) {
        showConfirm(
            "请仔细审查合同内容，审批通过之后将正式发起合同且无法再修改，确定审批通过吗？"
        ) {
            scope.launch {
                handleApproval(contractInfoState, scope, onFinish, bookInfoState, onNavigateTo, true, "")
            }
        }
        return
    }
    Uni.showModal(
        title = "拒绝原因",
        content = "",
        showCancel = true,
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入拒绝原因",
        maxLength = 100
    ) {
        if (it.confirm) {
            scope.launch {
                handleApproval(contractInfoState, scope, onFinish, bookInfoState, onNavigateTo, false, it.content.orEmpty())
            }
        }
    }
}

/**
 * Posts status "撤回" to the same approval endpoint. On 200 it shows a toast and goes back after a
 * second; other codes end without a message here.
 */
private fun onRevokeApproval(
    authState: MutableState<Boolean>,
    authInfo: MutableState<Map<String, Any?>>,
    authPending: MutableState<Boolean>,
    scope: CoroutineScope,
    contractInfoState: MutableState<PreviewContractInfo>,
    onFinish: State<() -> Unit>
) {
    if (!checkOverviewAuth(authState, authInfo, authPending)) return
    showConfirm("确定撤回审批吗？") {
        scope.launch {
            val result = postAction(
                "contract/handle/contractApproval",
                mapOf(
                    "userId" to userService.getUser().userId,
                    "id" to contractInfoState.value.contractId,
                    "status" to "撤回",
                    "reason" to ""
                ),
                "撤回中..."
            )
            if (result != null && result.responseCode() == 200) {
                Uni.showSuccessToast("已撤回")
                finishAfterToast(scope, onFinish)
            }
        }
    }
}

/**
 * A blank link shows a toast instead of sharing. A share call that throws or returns false shows a
 * single failure toast. scene is sent as MessageConfig.shareType.
 */
internal fun shareWechatByLink(
    scope: CoroutineScope,
    href: String,
    title: String,
    summary: String,
    scene: Int,
    imageUrl: String = ""
) {
    if (href.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    scope.launch {
        val ok = runCatching {
            weChatService.shareWeb(
                url = href,
                config = MessageConfig(
                    title = title,
                    description = summary,
                    thumb = imageUrl,
                    shareType = scene
                )
            )
        }.getOrDefault(false)
        if (!ok) {
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

/**
 * The success toast is shown only if the clipboard call did not throw.
 */
internal fun copyShareLink(link: String) {
    if (link.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    runCatching {
        Uni.setClipboardData(data = link)
        Uni.showSuccessToast("已复制到剪贴板")
    }.onFailure {
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * Sends a LINK-type ShareContent through systemShareService in a coroutine. preferIntent and
 * imageUrl are passed along unchanged.
 */
internal fun doSystemShare(
    scope: CoroutineScope,
    href: String,
    title: String,
    summary: String,
    imageUrl: String = "",
    preferIntent: Boolean = false
) {
    if (href.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    scope.launch {
        systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = title,
                summary = summary,
                href = href,
                imageUrl = imageUrl,
                preferIntent = preferIntent
            )
        )
    }
}

/**
 * Requests a break agreement with a fixed reason and a text signature. 200 updates the book and
 * shows a message; 500 says only the original applier may break and offers to call them.
 */
private suspend fun confirmBreak(
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
) {
    val response = postAction(
        "contract/break/apply",
        mapOf(
            "id" to contractOf(contractState).contractId,
            "reason" to "双方协商解约",
            "signType" to "text",
            "signImage" to ""
        ),
        "发起中..."
    ) ?: return
    val code = responseCode(response)
    when (code) {
        200 -> {
            // copy with a new updateTs gives bookInfo a new value, so anything that reads it
            // recomposes.
            bookState.value = bookState.value.copy(updateTs = System.currentTimeMillis())
            showInfo("已发起解约协议")
        }
        500 -> {
            val message = "仅原合同发起人才能解约合同！\n请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作解约合同！"
            Uni.showModal(
                content = message,
                cancelText = "取消",
                confirmText = "联系发起人",
            ) { result ->
                if (result.confirm) {
                    callPerson(contractOf(contractState).usePerson.phone)
                }
            }
        }
        else -> showInfo(responseMessage(response, "解约失败"))
    }
}

/**
 * Asks for a signet first. A blank file path or a cancel message ends silently. On 200 it opens
 * the break agreement page; otherwise it shows the server message.
 */
private suspend fun signContract(contractState: MutableState<PreviewContractInfo>, navigateState: State<(String, Map<String, Any?>) -> Unit>) {
    val result = Uni.chooseSignet("0")
    if (result.tempFilePath.isBlank() ||
        result.errMsg == "fail cancel" ||
        result.errMsg == "canceled"
    ) {
        return
    }
    val response = postAction(
        "contract/break/sign",
        mapOf("id" to contractOf(contractState).contractId),
        "印章签名中..."
    ) ?: return
    if (responseCode(response) == 200) {
        onGetBreak(contractState, navigateState)
        return
    }
    showInfo(responseMessage(response, "无解约协议，请发起解约协议"))
}

/**
 * Only the applier may revoke a break agreement. Others get a modal that offers to call the
 * applier. The applier goes through onRevoke with the break revoke endpoint.
 */
private fun onRevokeBreak(
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any?>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    latestCallback: State<(() -> Unit)>,
    bookState: MutableState<PreviewBookInfo>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    if (!isApplier(contractState)) {
        Uni.showModal(
            content = "仅原合同发起人才能撤销解约协议！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作撤销解约协议！",
            showCancel = true,
            cancelText = "取消",
            confirmText = "联系发起人",
        ) { result ->
            if (result.confirm) callPerson(contractOf(contractState).usePerson.phone)
        }
        return
    }
    onRevoke(
        authLoading,
        authResult,
        authPassed,
        scope,
        contractState,
        latestCallback,
        bookState,
        navigateState,
        action = "contract/revoke/breakContract",
        successMessage = "已撤销此解约协议"
    )
}

/**
 * Refuses to break when both parties are the same person. Otherwise the server check decides: 200
 * asks for two successive confirmations before confirmBreak, 500 offers to call the applier, and
 * other codes show the message.
 */
private fun onBreak(
    scope: kotlinx.coroutines.CoroutineScope,
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any?>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    // Both name and ID number must match. The same name with different ID numbers still proceeds.
    if (contractOf(contractState).jiafang.name == contractOf(contractState).yifang.name &&
        contractOf(contractState).jiafang.idcard == contractOf(contractState).yifang.idcard
    ) {
        Uni.showToast("甲乙双方是同一人无解约功能！")
        return
    }
    scope.launch {
        val checkResponse = postAction(
            "contract/break/auth",
            mapOf(
                "userId" to getUserService().user.userId,
                "id" to contractOf(contractState).contractId
            ),
            "加载中..."
        ) ?: return@launch
        when (responseCode(checkResponse)) {
            200 -> showConfirm("确定解约此合同吗？") {
                showConfirm("解约合同需要双方签署解约协议，确定发起解约协议吗？") {
                    scope.launch {
                        confirmBreak(contractState, navigateState, bookState)
                    }
                }
            }
            500 -> {
                Uni.showModal(
                    content = "仅原合同发起人才能解约合同！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作解约合同！",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系发起人",
                ) { result ->
                    if (result.confirm) {
                        callPerson(contractOf(contractState).usePerson.phone)
                    }
                }
            }
            else -> showInfo(responseMessage(checkResponse, "校验失败"))
        }
    }
}

/**
 * Opens the break agreement in the generic webpage route. breakPreviewUrl supplies the address,
 * and a blank address shows a toast instead.
 */
private fun onGetBreak(
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    val url = breakPreviewUrl(contractOf(contractState))
    if (url.isBlank()) {
        Uni.showToast("暂无解约协议")
        return
    }
    onNavigateOf(navigateState).invoke(
        "pages/common/webpage/webpage",
        mapOf("uri" to url, "title" to "解约协议")
    )
}

/**
 * The confirm label depends on breakOrder: 0 means continue signing, otherwise view the agreement.
 * The cancel button is labelled as revoking the agreement and leads to onRevokeBreak.
 */
private fun onBreakSign(
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any?>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    latestCallback: State<(() -> Unit)>,
    bookState: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    Uni.showModal(
        content = "确定签署解约协议吗？",
        showCancel = true,
        cancelText = "撤销解约协议",
        confirmText = if (contractOf(contractState).breakOrder == 0) "继续签署" else "查看解约协议",
    ) { result ->
        when {
            result.confirm -> {
                // With breakOrder 0, only the applier may sign. Any non-zero breakOrder lets the
                // current user reach signContract.
                if (contractOf(contractState).breakOrder != 0 || isApplier(contractState)) {
                    scope.launch {
                        signContract(contractState, navigateState)
                    }
                    return@showModal
                }
                Uni.showModal(
                    content = "仅原合同发起人才能签署解约协议！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作签署解约协议！",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系发起人",
                ) { innerResult ->
                    if (innerResult.confirm) {
                        callPerson(contractOf(contractState).usePerson.phone)
                    }
                }
            }
            // The cancel result does not just close the modal; it starts the revoke flow, which
            // repeats the applier check.
            result.cancel -> onRevokeBreak(
                authLoading, authResult, authPassed, contractState, scope, latestCallback, bookState, navigateState,
            )
        }
    }
}

/**
 * Copies the contract on the server, applies the returned map with a WebView reload, marks it
 * read, then opens the send page for editing. A null response stops silently, and a non-200 code
 * shows a toast.
 */
private fun onCopy(
    scope: CoroutineScope,
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any?>>,
    overviewAuth: MutableState<Boolean>,
    contract: MutableState<PreviewContractInfo>,
    contractRaw: MutableState<Map<String, Any?>>,
    webUrl: MutableState<String>,
    webMountedKey: MutableState<Long>,
    loadingWeb: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    contractUpdateCallbackId: String,
    book: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(closed, target, overviewAuth)) return
    scope.launch {
        val query = mapOf("userId" to userService.user.userId, "id" to contract.value.contractId)
        val resp = postAction("contract/copy/contract", query) ?: return@launch
        if (responseCode(resp) != 200) {
            Uni.showFailToast(responseMessage(resp, "\u590d\u5236\u5931\u8d25"))
            return@launch
        }
        // reloadWeb defaults to true, so the WebView switches to the copy before the send page
        // opens.
        applyContract(contractRaw, webUrl, contract, webMountedKey, loadingWeb, asPreviewMap(resp["data"]) ?: emptyMap())
        readContract(contract)
        // onEdit repeats the overview-auth checks, which already passed above, and refuses paper
        // contracts.
        onEdit(closed, target, overviewAuth, contract, latestOnNavigate, contractUpdateCallbackId, contractRaw, book)
    }
}

// Builds the page's action list from the page state, wiring each action to its handler.
private fun pageActions(
    contract: MutableState<PreviewContractInfo>,
    signed: MutableState<Boolean>,
    manageAuth: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any?>>,
    overviewAuth: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    contractUpdateCallbackId: String,
    contractRaw: MutableState<Map<String, Any?>>,
    book: MutableState<PreviewBookInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    controller: ShareDrawerController,
    webUrl: MutableState<String>,
    webMountedKey: MutableState<Long>,
    loadingWeb: MutableState<Boolean>,
): List<PreviewAction> {
    // contract and signed are read once here, so the list reflects them only as of this call and
    // must be rebuilt when they change. The handlers instead get the state holders themselves, so
    // they read and write the current values when tapped, and the navigate and back callbacks are
    // unwrapped only then, at their latest value.
    return buildPreviewActions(
        contract = contract.value,
        isApproval = signed.value,
        isApplier = isApplier(contract),
        canManageOrApply = canManageOrApply(manageAuth, contract),
        isExpiredNow = isExpiredNow(contract),
        onEdit = { onEdit(closed, target, overviewAuth, contract, latestOnNavigate, contractUpdateCallbackId, contractRaw, book) },
        onDelete = { onDelete(closed, target, overviewAuth, scope, contract, latestOnBack) },
        onApprovalResult = { remind -> onPass(closed, target, overviewAuth, scope, contract, latestOnBack, book, latestOnNavigate, remind) },
        onWithdraw = { onRevokeApproval(closed, target, overviewAuth, scope, contract, latestOnBack) },
        onRevoke = { onRevoke(closed, target, overviewAuth, scope, contract, latestOnBack, book, latestOnNavigate) },
        onSign = { onSignature(scope, closed, target, overviewAuth, contract, latestOnNavigate) },
        onUrge = { onUrge(scope, closed, target, overviewAuth, contract, controller) },
        onSend = { onSend(contract, controller, scope) },
        onShare = { onShare(controller, contract, webUrl, scope) },
        onTerminate = { onBreak(scope, closed, target, overviewAuth, contract, latestOnNavigate, book) },
        onContinueBreak = { onBreakSign(closed, target, overviewAuth, contract, scope, latestOnNavigate, latestOnBack, book) },
        onSendBreak = { onSendBreak(contract, scope, controller, webUrl) },
        onGetBreak = { onGetBreak(contract, latestOnNavigate) },
        onCopy = { onCopy(scope, closed, target, overviewAuth, contract, contractRaw, webUrl, webMountedKey, loadingWeb, latestOnNavigate, contractUpdateCallbackId, book) }
    )
}

/**
 * 步骤条：每个节点一个胶囊标签，节点之间用细线分隔。
 */
@Composable
private fun PreviewStepBar(list: List<PreviewStepNode>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each node gets equal weight. The connector has a fixed 20dp width, so long labels are
        // ellipsized instead of pushing it aside.
        list.forEachIndexed { index, node ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .background(
                            color = colorResource(if (node.active) R.color.color_8B6027 else R.color.color_F0F0F0),
                            shape = RoundedCornerShape(999.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = colorResource(if (node.active) R.color.color_8B6027 else R.color.color_C4C4C4),
                            shape = RoundedCornerShape(999.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = node.name,
                        color = colorResource(if (node.active) R.color.color_save_text else R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(11.0F).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // No connector after the last node.
            if (index < list.lastIndex) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
            }
        }
    }
}

/**
 * Bottom padding is the largest of Compose's navigation-bar inset, the root view's inset ignoring
 * visibility, and 20dp. Example: insets of 0 and 48px at density 2 give 24dp, which beats 20dp.
 */
@Composable
private fun PreviewBottomActions(actions: List<PreviewAction>) {
    val view = LocalView.current
    val density = LocalDensity.current
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Counts the navigation bar even while it is hidden. A view without root insets yields null,
    // which falls back to 0.
    val navigationBottomFromRoot = ViewCompat.getRootWindowInsets(view)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        ?.bottom
        ?: 0
    val navigationBottomFromInsets = with(density) {
        navigationBottomFromRoot.toDp()
    }
    // Largest of both inset sources, but never less than 20dp
    val bottomPadding = maxOf(navigationBottom, navigationBottomFromInsets, 20.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .border(0.5.dp, colorResource(R.color.color_DCDCDC))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Buttons without widthDp share the remaining row width by their weight.
            actions.forEach { action ->
                PreviewButton(this, action)
            }
        }
    }
}

/**
 * The style chooses the fill colour. Only Plain uses dark text on white; every other style uses
 * the save text colour.
 */
@Composable
private fun PreviewButton(scope: RowScope, action: PreviewAction) {
    val backgroundColor = when (action.style) {
        PreviewActionStyle.Primary -> colorResource(R.color.color_8B6027)
        PreviewActionStyle.Danger -> colorResource(R.color.color_C40000)
        PreviewActionStyle.Warning -> colorResource(R.color.color_F68B00)
        PreviewActionStyle.Disabled -> colorResource(R.color.color_8B8B8B)
        PreviewActionStyle.Plain -> colorResource(R.color.color_FFFFFF)
    }
    val contentColor = when (action.style) {
        PreviewActionStyle.Plain -> colorResource(R.color.color_000000)
        else -> colorResource(R.color.color_save_text)
    }
    with(scope) {
        Box(
            modifier = Modifier
                .then(
                    action.widthDp?.let { Modifier.width(it.dp) }
                        ?: Modifier.weight(action.weight)
                )
                .height(42.dp)
                .background(
                    color = backgroundColor,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(
                    enabled = action.enabled,
                    onClick = action.onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = action.text,
                modifier = Modifier.padding(horizontal = 6.dp),
                color = contentColor,
                fontSize = getDisplayService().getFontSize(16F).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

// 合同预览页

@Composable
private fun ContractPreviewWebView(
    key: Long,
    url: String,
    isDarkMode: Boolean,
    backgroundColor: Color,
    onLoaded: () -> Unit,
    modifier: Modifier = Modifier
) {
    // factory creates and loads the WebView once. Later URL or key changes go through update,
    // which compares the stored tag and the current URL before reloading.
    AndroidView(
        modifier = modifier.background(backgroundColor),
        factory = { context ->
            WebView(context).apply {
                // The tag stores the key, so update can detect a forced reload even when the URL
                // is unchanged.
                tag = key
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(backgroundColor.toArgb())
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = previewCacheMode(url)
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }

                configurePreviewForceDark(isDarkMode = isDarkMode)

                // Each finished page load calls onLoaded, which clears the page's spinner.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        super.onPageFinished(view, loadedUrl)
                        onLoaded()
                    }
                }
                loadUrl(url)
            }
        },
        update = remember(key, backgroundColor, url, isDarkMode) {
            { webView ->
                webView.setBackgroundColor(backgroundColor.toArgb())
                webView.configurePreviewForceDark(isDarkMode = isDarkMode)
                // Reload only when the key or the URL has changed
                if (webView.tag != key || webView.url != url) {
                    // Cache mode is reset for the new URL, and the old load is stopped, before the
                    // new load starts.
                    webView.settings.cacheMode = previewCacheMode(url)
                    webView.stopLoading()
                    webView.tag = key
                    webView.loadUrl(url)
                }
            }
        }
    )
}

/**
 * WebSettings.forceDark exists from API 29 (Q). Older versions return early and keep the page's
 * own colours.
 */
private fun WebView.configurePreviewForceDark(
    isDarkMode: Boolean
) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

    val forceDarkMode = if (isDarkMode) {
        WebSettings.FORCE_DARK_ON
    } else {
        WebSettings.FORCE_DARK_OFF
    }
    settings.forceDark = forceDarkMode
}

/**
 * The first matching rule wins, in this order: step 0, 12/13, 1, 2, 3, 4, 7/16, 8, 17, 11, 14, 15,
 * 9/18, then the deleted, revoked or expired rule. Example: an expired step-3 contract skips the
 * step-3 rule and lands on the last rule with 合同已过期.
 */
private fun buildPreviewActions(
    contract: PreviewContractInfo,
    isApproval: Boolean,
    isApplier: Boolean,
    canManageOrApply: Boolean,
    isExpiredNow: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onApprovalResult: (Boolean) -> Unit,
    onWithdraw: () -> Unit,
    onRevoke: () -> Unit,
    onSign: () -> Unit,
    onUrge: () -> Unit,
    onSend: () -> Unit,
    onShare: () -> Unit,
    onTerminate: () -> Unit,
    onContinueBreak: () -> Unit,
    onSendBreak: () -> Unit,
    onGetBreak: () -> Unit,
    onCopy: () -> Unit
): List<PreviewAction> {
    return when {
        contract.step == 0 -> listOf(
            PreviewAction("编辑合同", onClick = onEdit)
        )

        // Only the applier can tap this button. Others see a disabled label that depends on
        // whether the step is 12 or 13.
        contract.step == 12 || contract.step == 13 -> listOf(
            PreviewAction(
                text = when {
                    isApplier -> "重新编辑"
                    contract.step == 12 -> "审批人已拒绝审批"
                    else -> "发起人已撤回审批"
                },
                style = if (isApplier) PreviewActionStyle.Primary else PreviewActionStyle.Disabled,
                enabled = isApplier,
                onClick = onEdit
            )
        )

        canManageOrApply && contract.step == 1 -> buildList {
            add(PreviewAction("删除合同", PreviewActionStyle.Disabled, onClick = onDelete))
            if (isApplier) add(PreviewAction("继续编辑", onClick = onEdit))
        }

        // Approvers get reject and approve regardless of management right. For an applier,
        // isApproval already required the approval flag.
        isApproval && contract.step == 2 -> listOf(
            PreviewAction("拒绝", PreviewActionStyle.Disabled, onClick = { onApprovalResult(false) }),
            PreviewAction("通过", PreviewActionStyle.Danger, onClick = { onApprovalResult(true) })
        )

        // Non-approvers at step 2 always get the disabled waiting label. Only the applier also
        // gets the withdraw button.
        !isApproval && contract.step == 2 -> buildList {
            if (isApplier) {
                add(PreviewAction("撤回审批", PreviewActionStyle.Danger, onClick = onWithdraw))
            }
            add(PreviewAction("等待审批中...", PreviewActionStyle.Disabled, enabled = false))
        }

        canManageOrApply && contract.step == 3 && !isExpiredNow -> buildList {
            add(PreviewAction("撤销合同", PreviewActionStyle.Disabled, onClick = onRevoke))
            if (isApplier) {
                add(PreviewAction("立即签署", PreviewActionStyle.Danger, onClick = onSign))
            }
        }

        canManageOrApply && contract.step == 4 && !isExpiredNow -> listOf(
            PreviewAction("撤销合同", PreviewActionStyle.Disabled, onClick = onRevoke)
        )

        // Example: the applier at step 16 gets a 95dp revoke, a 95dp urge and a weighted send
        // button labelled for party B. A manager who is not the applier gets a weighted revoke and
        // the send button.
        canManageOrApply && (contract.step == 7 || contract.step == 16) && !isExpiredNow -> buildList {
            add(
                PreviewAction(
                    text = if (isApplier) "撤销" else "撤销合同",
                    style = PreviewActionStyle.Disabled,
                    widthDp = if (isApplier) 95 else null,
                    onClick = onRevoke
                )
            )
            if (isApplier) {
                add(PreviewAction("催签", PreviewActionStyle.Warning, widthDp = 95, onClick = onUrge))
            }
            add(
                PreviewAction(
                    text = when {
                        contract.step == 16 -> "发给乙方签署"
                        contract.multiple -> "发给甲方签署"
                        else -> "发给对方签署"
                    },
                    style = PreviewActionStyle.Danger,
                    onClick = onSend
                )
            )
        }

        // The step-8 rules need no management right. The multiple flag chooses between the
        // finished label and the revoke, urge and send buttons.
        contract.step == 8 && !contract.multiple && !isExpiredNow -> listOf(
            PreviewAction("双方已签字 合同生效", PreviewActionStyle.Danger, enabled = false)
        )

        // The urge button is shown to everyone but enabled only for the applier.
        contract.step == 8 && contract.multiple && !isExpiredNow -> {
            val text = if (isApplier) "撤销" else "撤销合同"
            listOf(
                PreviewAction(text, PreviewActionStyle.Disabled, widthDp = if (isApplier) 95 else null, onClick = onRevoke),
                PreviewAction("催签", PreviewActionStyle.Warning, widthDp = 95, enabled = isApplier, onClick = onUrge),
                PreviewAction("发给乙方签署", PreviewActionStyle.Danger, onClick = onSend)
            )
        }

        contract.step == 17 && contract.multiple && !isExpiredNow -> listOf(
            PreviewAction("三方已签字 合同生效", PreviewActionStyle.Danger, enabled = false)
        )

        canManageOrApply && contract.step == 11 -> listOf(
            PreviewAction("解约合同", PreviewActionStyle.Plain, widthDp = 90, onClick = onTerminate),
            PreviewAction("分享合同", onClick = onShare)
        )

        // breakOrder 0 asks to continue the agreement, any other value shows the wait label. Both
        // open onBreakSign, and the share button goes to onSendBreak.
        canManageOrApply && contract.step == 14 && !isExpiredNow -> listOf(
            PreviewAction(
                text = if (contract.breakOrder == 0) "继续解约协议" else "等待对方签署解约",
                style = PreviewActionStyle.Warning,
                onClick = onContinueBreak
            ),
            PreviewAction("分享合同", onClick = onSendBreak)
        )

        canManageOrApply && contract.step == 15 -> listOf(
            PreviewAction("查看解约协议", PreviewActionStyle.Warning, onClick = onGetBreak),
            PreviewAction("分享合同", onClick = onShare)
        )

        canManageOrApply && (contract.step == 9 || contract.step == 18) -> listOf(
            PreviewAction("对方已拒签", PreviewActionStyle.Disabled, enabled = false),
            PreviewAction("复制新签", onClick = onCopy)
        )

        // Catch-all for steps 5, 6 and 10 and for any expired contract. Every case except 5 and 6
        // shows 合同已过期, and each also offers a copy.
        contract.step == 6 ||
            contract.step == 5 ||
            contract.step == 10 ||
            isExpiredNow -> listOf(
            PreviewAction(
                text = when (contract.step) {
                    5 -> "此合同已被删除"
                    6 -> "合同已被撤销"
                    else -> "合同已过期"
                },
                style = PreviewActionStyle.Disabled,
                enabled = false
            ),
            PreviewAction("复制新签", onClick = onCopy)
        )

        else -> emptyList()
    }
}

/**
 * tocar takes priority. The empty string hides the nav button.
 */
private fun navRightText(toCar: Boolean, newContractRaw: Map<String, Any?>): String {
    return when {
        toCar -> "查看车辆"
        newContractRaw.isNotEmpty() -> "新签合同"
        else -> ""
    }
}

/**
 * Example: billType 新车, departureDate "D", a carType other than 私家车 or 摩托车, truckType "A" and
 * carSystem "B" give "D出厂 A B".
 */
private fun PreviewBillInfo.carSystemText(): String {
    val dateText = when {
        billType != "新车" && firstLicenceDate.isNotBlank() ->
            "$firstLicenceDate "
        billType == "新车" && departureDate.isNotBlank() ->
            "${departureDate}出厂 "
        else -> ""
    }

    val systemText = if (
        carType == "私家车" ||
        carType == "摩托车"
    ) {
        carSystem
    } else {
        "$truckType $carSystem"
    }

    // trim removes the edge spaces left by blank parts. Example: no date and an empty truckType
    // turn " B" into "B".
    return "$dateText$systemText".trim()
}

/**
 * The first match wins: refusal reason, revoke reason, approval rejection reason, then the invalid
 * reason. Blank reasons show 无, and step 10 or expiry shows a fixed text.
 */
private fun PreviewContractInfo.reasonInfo(isExpiredNow: Boolean): PreviewReasonInfo {
    return when {
        step == 9 || step == 18 -> PreviewReasonInfo(
            show = true,
            name = "拒签原因：",
            text = refuseReason.ifBlank { "无" }
        )

        step == 6 -> PreviewReasonInfo(
            show = true,
            name = "撤销原因：",
            text = revokeReason.ifBlank { "无" }
        )

        step == 12 -> PreviewReasonInfo(
            show = true,
            name = "审批拒绝原因：",
            text = approvalReason.ifBlank { "无" }
        )

        step == 10 || isExpiredNow -> PreviewReasonInfo(
            show = true,
            name = "失效原因：",
            text = "合同签署日期已截止"
        )

        else -> PreviewReasonInfo()
    }
}

/**
 * Looser than the extension. Any non-zero number is true, and trimmed, lower-cased words such as
 * yes, no, on and off are accepted; other strings give defaultValue.
 */
private fun asPreviewBoolean(value: Any?, defaultValue: Boolean): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
@Suppress("UNCHECKED_CAST")
fun asPreviewMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    if (value is Map<*, *>) {
        val map = linkedMapOf<String, Any?>()
        for (entry in value.entries) {
            // The string template turns any key into text: key 5 becomes "5", and a null key
            // becomes "null". Nested JSON values are normalized.
            map["${entry.key}"] = normalizePreviewJsonValue(entry.value)
        }
        return map
    }
    if (value is JSONObject) {
        return value.toPreviewMapValue()
    }
    if (value is String) {
        val text = value.trim().ifEmpty { null } ?: return null
        // A parse error, including text that holds a JSON array, becomes null instead of an
        // exception.
        return runCatching { JSONObject(text).toPreviewMapValue() }.getOrNull()
    }
    return null
}
private fun JSONObject.toPreviewMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    // The LinkedHashMap keeps the order in which the JSONObject's keys() iterates.
    for (key in keys()) {
        map[key] = normalizePreviewJsonValue(opt(key))
    }
    return map
}
private fun JSONArray.toPreviewListValue(): List<Any?> {
    // Recursing through normalizePreviewJsonValue converts nested arrays and objects at every
    // depth.
    return (0 until length()).map { normalizePreviewJsonValue(opt(it)) }
}
/**
 * JSONObject.NULL becomes a Kotlin null, objects and arrays are converted recursively, and every
 * other value passes through unchanged.
 */
private fun normalizePreviewJsonValue(value: Any?): Any? {
    if (value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is JSONObject -> value.toPreviewMapValue()
        is JSONArray -> value.toPreviewListValue()
        else -> value
    }
}
