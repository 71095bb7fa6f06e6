package cn.valrorio.book.pages.book.contract.preview.preview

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
import androidx.compose.runtime.Composable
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

@Composable
fun CashbookContractPreviewPreviewPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any?>) -> Unit = onNavigate,
) {
    val scope = rememberCoroutineScope()
    val isDark by displayService.isDarkMode().collectAsState()
    // The action handlers and the nav bar read these holders, so they call the latest callbacks
    // without restarting the load effect.
    val onBackState = rememberUpdatedState(onBack)
    val onNavigateState = rememberUpdatedState(onNavigate)
    val onReplaceState = rememberUpdatedState(onReplace)

    val shareController = remember { ShareDrawerController() }
    val bookInfo = remember { mutableStateOf(PreviewBookInfo()) }
    val billInfo = remember { mutableStateOf(PreviewBillInfo()) }
    // Stays null when the route has no "target" map.
    val innerTarget = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val isClosed = remember { mutableStateOf(false) }
    val tocar = remember { mutableStateOf(false) }
    val newContractData = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val contractInfo = remember { mutableStateOf(PreviewContractInfo()) }
    val contractJsonData = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val webviewUrl = remember { mutableStateOf("") }
    val webviewKey = remember { mutableStateOf(0L) }
    val webviewLoading = remember { mutableStateOf(false) }
    val authBusinessValue = remember { mutableStateOf(true) }
    val examineSettingValue = remember { mutableStateOf(false) }
    val chekPmsValue = remember { mutableStateOf(false) }
    val isReady = remember { mutableStateOf(false) }
    // Recomputed whenever params change, so a new route reads its own stored payload.
    val contractUpdateCallbackId = remember(params) { previewContractUpdateCallbackId(params) }

    LaunchedEffect(params) {
        val routeParams = unwrapPreviewRouteParams(params)
        // A contract payload stored under contractUpdateCallbackId takes precedence over the
        // route's contract, so a contract already updated elsewhere is shown instead of the one
        // this route was opened with.
        val contractJsonRawData = EventUtil.consumeSticky(contractUpdateCallbackId).asPreviewMap() ?: emptyMap()
        val hasContractJsonRawData = contractJsonRawData.isNotEmpty()
        bookInfo.value = toPreviewBookInfo(routeParams["book"])
        innerTarget.value = routeParams["target"].asPreviewMap()
        isClosed.value = routeParams["closed"].asPreviewBoolean()
        tocar.value = routeParams["tocar"].asPreviewBoolean()
        newContractData.value = routeParams["newContract"].asPreviewMap() ?: emptyMap()
        // When the route has no "contract" map, the route parameters themselves are treated as the
        // contract.
        val contractSource = if (contractJsonRawData.isEmpty()) {
            (routeParams["contract"].asPreviewMap() ?: routeParams)
        } else {
            contractJsonRawData
        }
        // The last argument is true only when the contract came from the route rather than from
        // the stored payload.
        applyContract(
            contractJsonData,
            webviewUrl,
            contractInfo,
            webviewKey,
            webviewLoading,
            contractSource,
            !hasContractJsonRawData,
        )

        // If the auth lookup throws, the page falls back to treating business auth as granted.
        authBusinessValue.value = runCatching {
            bookService.overviewAuth()
        }.getOrElse {
            true
        }
        // These calls run in order on one coroutine, after bookInfo and contractInfo have been
        // filled in above, so each one sees the contract chosen above.
        checkPermission(bookInfo, chekPmsValue)
        getApprovalSetting(bookInfo, examineSettingValue, contractInfo, tocar)
        getBill(bookInfo, contractInfo, billInfo)
        // It gets the same route-or-payload flag as applyContract.
        getStep(contractInfo, contractJsonData, webviewUrl, webviewKey, webviewLoading, !hasContractJsonRawData)
        readContract(contractInfo)
        // When the payload was used, both calls above were given false, so the web view is
        // reloaded here from the final contractInfo.
        if (hasContractJsonRawData) {
            forceReloadWebByCurrentContract(contractInfo, webviewUrl, webviewKey, webviewLoading)
        }

        // Set only after every load above has returned; it starts the loading timeout below.
        isReady.value = true
    }

    // Hide the web loading indicator at the latest a few seconds after the initial load
    LaunchedEffect(isReady.value) {
        if (!isReady.value) {
            return@LaunchedEffect
        }
        // The spinner is cleared after 4000 ms even if onLoaded never fires.
        delay(4000L)
        webviewLoading.value = false
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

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
            NavBar(
                title = contractInfo.value.type,
                onBack = onBackState.value,
                rightContent = if (navRightText(tocar.value, newContractData.value).isNotBlank()) {
                    @Composable {
                        Text(text = navRightText(tocar.value, newContractData.value))
                    }
                } else {
                    null
                },
            )

            val systemText = carSystemText(billInfo.value)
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

            // Expiry is evaluated on each recomposition rather than stored.
            val info = reasonInfo(contractInfo.value, isExpiredNow(contractInfo))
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

            // The step bar appears only when print is exactly false.
            if (contractInfo.value.print == false) {
                PreviewStepBar(stepNodes = stepNodes(contractInfo.value, isExpiredNow(contractInfo)))
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = cn.valrorio.book.R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The web view is composed only once a URL exists; a new webviewKey value is
                // passed to it as mountedKey.
                if (webviewUrl.value.isNotBlank()) {
                    ContractPreviewWebView(
                        mountedKey = webviewKey.value,
                        url = webviewUrl.value,
                        darkMode = isDark,
                        background = colorResource(id = cn.valrorio.book.R.color.color_FFFFFF),
                        onLoaded = {
                            webviewLoading.value = false
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                // Declared after the web view in the same Box, so the spinner is drawn over it.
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

            // The banner needs manage or apply permission, step 14 and a contract that has not
            // expired.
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
                        text = breakStatusText(contractInfo.value),
                        fontSize = displayService.getFontSize(12f).sp,
                        color = colorResource(id = cn.valrorio.book.R.color.color_save_text),
                    )
                }
            }

            // The state holders are passed rather than their values, so each action reads the
            // current values when it runs.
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
            if (actions.isNotEmpty()) {
                PreviewBottomActions(actions = actions)
            }
        }

        // Placed after the Column in the outer Box, so the drawer is drawn above the whole page.
        ShareDrawer(controller = shareController)
    }
}
