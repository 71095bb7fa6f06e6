package cn.valrorio.book.pages.book.car.battery_report

// The route state of another version of the page (event / selected share item); the page reads the one of
// BatteryReportRouteState.kt. Moved here unchanged from BatteryReport.kt, left out of the build.
/*
private data class BatteryReportRouteState(
    val type: String = BatteryReportType,
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val isXny: Boolean = false,
    val batteryReport: BatteryReportData = BatteryReportData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val event: String = "",
    val selectedShareItem: String = "",
    val hasSelectedShareItem: Boolean = false,
    val closed: Boolean = false
)
*/

/**
 * Seeds edit permissions from the route parameters. When a child page returns for the same car
 * plate, state is restored from the shared snapshot cache; otherwise it is rebuilt from billsJson.
 */
@Composable
fun BookCarBatteryReportBatteryReportPage(
    carId: String,
    carPlate: String,
    billsJson: String,
    isClosed: Boolean,
    canModifyInfo: Boolean,
    modifyMaintenance: Boolean,
    targetMemberId: String,
    targetMemberName: String,
    onFinish: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val app = remember { UniApp.current() }
    // Later callbacks call these wrappers so they reach the newest lambdas the parent passed, not
    // the ones captured on first composition.
    val currentOnFinish by rememberUpdatedState(onFinish)
    val currentOnNavigate by rememberUpdatedState(onNavigate)

    // Keyed on the route flags, so a change to any of them rebuilds routeState. hasTarget is false
    // for a blank or whitespace-only member id.
    var routeState by remember(isClosed, canModifyInfo, modifyMaintenance, targetMemberId, targetMemberName) {
        mutableStateOf(
            BatteryReportRouteState(
                closed = isClosed,
                canModifyInfo = canModifyInfo,
                modifyMaintenance = modifyMaintenance,
                hasTarget = targetMemberId.isNotBlank(),
                targetName = targetMemberName
            )
        )
    }

    // Starts false and is set once after the first composition, so canEdit() is false on the first
    // frame.
    var isOps by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // True only when "role" is a String equal to this value; a missing or non-string role
        // gives false.
        isOps = app.globalData.to_Map_MOGUNIz8()["role"] as? String == "运维"
    }

    var activeTab by remember { mutableIntStateOf(0) }
    // An empty "img" report makes hasRecordData() false until the load effect fills it.
    var reportData by remember { mutableStateOf(BatteryReportData("img")) }

    var linkUrl by remember { mutableStateOf("") }
    var imageUrls by remember { mutableStateOf(listOf<String>()) }

    var hasContent by remember { mutableStateOf(false) }
    var showPreview by remember { mutableStateOf(false) }
    var isModifying by remember { mutableStateOf(false) }
    var imagePreviewSnapshot by remember { mutableStateOf(listOf<String>()) }

    // Set when editing starts from preview, so back in a later preview returns to editing instead
    // of only closing the preview.
    var pendingPreviewBackToEdit by remember { mutableStateOf(false) }

    var shareSelectorKey by remember { mutableStateOf("") }
    var shareSelectorCallbackId by remember { mutableStateOf("") }
    var shareSelectorWebView by remember { mutableStateOf<WebView?>(null) }

    // Every instance of this page shares one cache slot under this key; finishPage() clears it.
    val currentMapKey = "reportBase"

    // The arguments are positional and must stay in the snapshot constructor's order.
    // pendingPreviewBackToEdit, the callback id and the WebView are not saved.
    fun savePageSnapshot() {
        BatteryReportPageStateCache.save(
            currentMapKey,
            BatteryReportPageSnapshot(
                routeState,
                isOps,
                activeTab,
                reportData,
                linkUrl,
                imageUrls,
                showPreview,
                isModifying,
                hasContent,
                imagePreviewSnapshot,
                shareSelectorKey
            )
        )
    }

    // The snapshot is saved first, so returning from the child page restores this state instead of
    // reparsing billsJson.
    fun navigateChild(route: String, data: Map<String, Any?>) {
        savePageSnapshot()
        currentOnNavigate(route, data)
    }

    // The cache is cleared before finishing, so the next open starts from billsJson.
    fun finishPage() {
        BatteryReportPageStateCache.clear(currentMapKey)
        currentOnFinish()
    }

    // Only the first value is checked, so ["", "a.jpg"] counts as no data.
    fun hasRecordData(): Boolean {
        return !(reportData.value.firstOrNull() ?: "").trim().isBlank()
    }

    // All three must hold: not closed, not viewing as another member, and the ops role.
    fun canEdit(): Boolean {
        return !routeState.closed && !routeState.hasTarget && isOps
    }

    // Priority is closed, then viewing as a target member, then the generic read-only message.
    fun showReadOnlyTip() {
        if (routeState.closed) {
            Uni.showModal(
                content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。",
                showCancel = false,
                confirmText = "确定"
            )
        } else if (routeState.hasTarget) {
            // A blank target name falls back to a generic label.
            val targetName = routeState.targetName
                .ifBlank { "目标成员" }

            Uni.showModal(
                content = "您正在以${targetName}的身份查看车辆无法操作！",
                showCancel = false,
                confirmText = "确定"
            )
        } else {
            Uni.showModal(
                content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
                showCancel = false,
                confirmText = "确定"
            )
        }
    }

    // Checks run in order and only the first failing check's dialog is shown. Returns true only
    // when every check passes.
    fun checkModifyPermission(): Boolean {
        if (!canEdit()) {
            showReadOnlyTip()
            return false
        }
        if (!routeState.canModifyInfo) {
            Uni.showModal(
                content = "您暂无权限修改车辆信息，请联系账本创建人开通权限",
                showCancel = false,
                confirmText = "确定"
            )
            return false
        }
        if (!routeState.modifyMaintenance) {
            Uni.showModal(content = "您暂无修改权限", showCancel = false, confirmText = "确定")
            return false
        }
        return true
    }

    fun showPreviewMode(): Boolean {
        return hasRecordData() && !isModifying && showPreview
    }

    // With data and not editing, a non-zero billId gives the share label and otherwise the modify
    // label. Any other state gives the save label.
    fun navPrimaryText(): String {
        if (hasRecordData() && !isModifying) {
            if (routeState.billId != 0L) {
                return "分享"
            }
            return "修改"
        }
        return "保存"
    }

    fun showNavModifyButton(): Boolean {
        return routeState.billId != 0L && hasRecordData() && !isModifying
    }

    // Always shown outside editing. While editing, shown only while the active tab is still empty.
    fun showSingleSaveButton(): Boolean {
        if (!isModifying) {
            return true
        }
        if (activeTab == 0) {
            return imageUrls.isEmpty()
        }
        return linkUrl.isBlank()
    }

    // Builds the report from the active tab, stores it and returns its JSON ("" when empty)
    fun currentReportValue(): String {
        // Tab 1 gives a "link" report holding the trimmed URL, or no values when it is blank. Any
        // other tab gives the image list as is.
        val currentReportData = when (activeTab) {
            1 -> BatteryReportData(
                "link",
                linkUrl.trim().takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
            )

            else -> BatteryReportData("img", imageUrls)
        }
        // Overwritten even when empty, which makes hasRecordData() false.
        reportData = currentReportData
        if (currentReportData.value.isEmpty()) {
            return ""
        }
        return currentReportData.toJsonString()
    }

    fun previewImage(index: Int) {
        // Out-of-range indexes are ignored. The preview opens without delete rights or a callback.
        if (index >= 0 && index < imageUrls.size) {
            navigateChild(
                "pages/common/image_preview/image_preview",
                mapOf(
                    "data" to mapOf(
                        "urls" to imageUrls,
                        "index" to index,
                        "callbackId" to "",
                        "delAuth" to false,
                        "showDelete" to false
                    )
                )
            )
        }
    }

    // Removes only this listener when its id is known, otherwise every listener on the key. Both
    // fields are always reset.
    fun unregisterShareSelectorCallback() {
        if (shareSelectorKey.isNotBlank() && shareSelectorCallbackId.isNotBlank()) {
            EventUtil.off(shareSelectorKey, shareSelectorCallbackId)
        } else if (shareSelectorKey.isNotBlank()) {
            EventUtil.off(shareSelectorKey)
        }
        shareSelectorKey = ""
        shareSelectorCallbackId = ""
    }

    fun initFromBatteryReportData(data: BatteryReportData) {
        reportData = data
        linkUrl = ""
        imageUrls = emptyList()
        isModifying = false
        // hasVal is true when the first value is missing or blank, so the first branch handles
        // non-empty data.
        val hasVal = data.value.firstOrNull()?.trim().isNullOrBlank()
        if (!hasVal) {
            showPreview = true
            if (data.name == "link") {
                val value = data.value.firstOrNull()?.trim().orEmpty()
                linkUrl = value
                activeTab = 1
            } else {
                imageUrls = data.value
                activeTab = 0
            }
        } else {
            showPreview = false
            activeTab = 0
            reportData = BatteryReportData("img")
        }
    }

    fun enterModifyMode() {
        // No-op when already editing or when permission fails. The permission dialog appears
        // before the content check.
        if (!isModifying && checkModifyPermission()) {
            if (reportData.name == "link") {
                // Returns without leaving preview when the current report kind has nothing to
                // edit.
                if (linkUrl.isBlank()) return
                activeTab = 1
            } else {
                if (imageUrls.isEmpty()) return
                activeTab = 0
            }
            showPreview = false
            isModifying = true
        }
    }

    // Reruns when the plate or billsJson changes. A snapshot is used only if it belongs to the
    // same car plate.
    LaunchedEffect(currentMapKey, carPlate, billsJson) {
        val snapshot = BatteryReportPageStateCache.getOrNull(currentMapKey)
        if (snapshot != null && BatteryReportPageStateCache.isSameCarPlate(snapshot, carPlate)) {
            activeTab = snapshot.activeTab

            // Drops blank entries and paths under WxLocalResource/tmp/, with or without a leading
            // slash.
            val list = snapshot.imageUrls.filter {
                it.isNotBlank() && !it.removePrefix("/").startsWith("WxLocalResource/tmp/")
            }

            // Only the field for the saved report kind is restored; the other one is cleared.
            if (snapshot.reportDataName == "link") {
                linkUrl = snapshot.linkText.trim()
                imageUrls = emptyList()
            } else {
                imageUrls = list
                linkUrl = ""
            }

            // An empty saved report is rebuilt from the restored link or images, with the link
            // taking precedence.
            reportData = snapshot.reportData.takeIf { it.value.isNotEmpty() }
                ?: BatteryReportData(if (linkUrl.isNotBlank()) "link" else "img", if (linkUrl.isNotBlank()) listOf(linkUrl) else imageUrls)

            // A snapshot taken mid-edit reopens in view mode.
            isModifying = false
            hasContent = imageUrls.any { it.isNotBlank() } || linkUrl.isNotBlank()
        } else {
            // Malformed billsJson yields no bills and an empty "img" report.
            val bills = runCatching {
                app.json.decodeFromString<List<JsonElement>>(billsJson)
            }.getOrDefault(emptyList())

            // The first bill with one of these types wins. Failing that, the first bill whose name
            // contains one of the keywords is used.
            val photoBill = bills.firstOrNull { bill ->
                (bill.to_Map_MOGUNIz8()["type"] as? String) in listOf("巡检", "换电记录", "故障")
            }

            val bill = photoBill ?: bills.firstOrNull { bill ->
                val name = bill.to_Map_MOGUNIz8()["name"] as? String ?: ""
                name.contains("车况") || name.contains("巡检") || name.contains("检查") || name.contains("报告")
            }
            val arr = bill?.to_JSONArray_MOGUNIz8("data") ?: emptyList()

            // Keeps only "img" entries whose value is a non-blank String outside
            // WxLocalResource/tmp/.
            val photoUrls = arr.mapNotNull { el ->
                val d = el.to_Map_MOGUNIz8()
                val url = d["value"] as? String
                if (d["name"] == "img") url else null
            }.filter {
                it.isNotBlank() && !it.removePrefix("/").startsWith("WxLocalResource/tmp/")
            }

            val linkUrls = arr.mapNotNull { el ->
                val d = el.to_Map_MOGUNIz8()
                val url = d["value"] as? String
                if (d["name"] == "link" && !url.isNullOrBlank()) url else null
            }

            imageUrls = photoUrls
            linkUrl = linkUrls.firstOrNull() ?: ""

            // Images win when both kinds exist, yet activeTab becomes 1 whenever any link exists.
            // One img plus one link gives an "img" report shown on tab 1.
            reportData =
                when {
                    photoUrls.isNotEmpty() -> BatteryReportData("img", photoUrls)
                    linkUrls.isNotEmpty() -> BatteryReportData("link", linkUrls)
                    else -> BatteryReportData("img")
                }

            hasContent = photoUrls.isNotEmpty() || linkUrls.isNotEmpty()
            activeTab = if (linkUrls.isNotEmpty()) 1 else 0
            isModifying = false
            showPreview = false
            pendingPreviewBackToEdit = false

            // Saved at once, so a child page opened before any edit still finds this state.
            savePageSnapshot()
        }
    }

    // Autosaves on any listed change. imagePreviewSnapshot and shareSelectorKey are not keys, so
    // changes to them alone save nothing.
    LaunchedEffect(
        currentMapKey,
        routeState,
        isOps,
        activeTab,
        reportData,
        linkUrl,
        imageUrls,
        showPreview,
        isModifying,
        hasContent,
        carPlate
    ) {
        savePageSnapshot()
    }

    // Only one handler is composed at a time. Back leaves the preview first and leaves the page
    // only outside preview.
    if (showPreview) {
        BackHandler {
            if (pendingPreviewBackToEdit) {
                showPreview = false
                pendingPreviewBackToEdit = false
                isModifying = true
            } else {
                showPreview = false
            }
        }
    } else {
        BackHandler { finishPage() }
    }

    // Computed once per composition; the handlers below capture this value.
    val displayPreview = showPreviewMode()

    // A selection replaces the current list rather than appending to it. An empty result leaves
    // the list unchanged, and blank errors are not shown.
    val selectImageHandler = {
        Camera.choose(
            onSuccess = { paths ->
                if (paths.isNotEmpty()) {
                    imageUrls = paths
                    hasContent = true
                }
                Unit
            },
            onFail = { error ->
                if (error.isNotBlank()) {
                    Uni.showToast(error)
                }
                Unit
            },
            maxCount = 9,
            camera = "back"
        )
        Unit
    }

    // Assigns a new list so the state change is seen. Out-of-range indexes are ignored, and
    // hasContent is left as it is.
    val removeImageHandler = { index: Int ->
        if (index in imageUrls.indices) {
            val new = imageUrls.toMutableList()
            new.removeAt(index)
            imageUrls = new
        }
        Unit
    }

    val previewImageHandler = { index: Int ->
        previewImage(index)
    }

    // Shares when there is data, it is not editing, billId is non-zero and the kind is known. With
    // data otherwise it enters editing, while editing it saves, and in all other cases it shows
    // the read-only tip.
    val saveOrModifyHandler: () -> Unit = saveOrModify@{
        if (hasRecordData() && !isModifying) {
            if (routeState.billId != 0L && (reportData.name == "img" || reportData.name == "link")) {
                // Images drop blank and tmp entries. A link is empty when either side is blank,
                // keeps the stored list when its first value equals the trimmed text, and
                // otherwise becomes the current text.
                val renewReportData = when (reportData.name) {
                    "img" -> reportData.value.filter { it.isNotBlank() && !it.removePrefix("/").startsWith("WxLocalResource/tmp/") }
                    "link" -> when {
                        reportData.value.isEmpty() -> emptyList()
                        linkUrl.isBlank() -> emptyList()
                        reportData.value.first() == linkUrl.trim() -> reportData.value
                        else -> listOf(linkUrl.trim())
                    }

                    else -> reportData.value
                }

                // On success the selector context and WebView are closed before the page finishes.
                // A failure offers one retry, and a second failure only shows a toast.
                Camera.shareMessage(
                    type = "data",
                    data = mapOf(
                        "album" to carPlate,
                        "name" to when (reportData.name) {
                            "img" -> "电池包报告"
                            "link" -> "其他检查"
                            else -> "未知"
                        },
                        "data" to renewReportData
                    ),
                    onSuccess = {
                        Uni.showToast("分享成功")
                        WechatSelector.clearRequestContext()
                        WechatSelector.closeWebView()
                        finishPage()
                    },
                    onFail = { error ->
                        Uni.showModal(
                            content = error.ifBlank { "分享保存失败，请稍后重试" },
                            title = "提示",
                            confirmText = "重试",
                            cancelText = "取消",
                            onConfirm = {
                                Camera.shareMessage(
                                    type = "data",
                                    data = mapOf(
                                        "album" to carPlate,
                                        "name" to when (reportData.name) {
                                            "img" -> "电池包报告"
                                            "link" -> "其他检查"
                                            else -> "未知"
                                        },
                                        "data" to renewReportData
                                    ),
                                    onSuccess = {
                                        Uni.showToast("保存成功")
                                        finishPage()
                                    },
                                    onFail = { retryError ->
                                        if (retryError.isNotBlank()) {
                                            Uni.showToast(retryError)
                                        }
                                        Unit
                                    }
                                )
                                Unit
                            },
                            onCancel = {
                                Unit
                            }
                        )
                    }
                )
                return@saveOrModify
            }

            enterModifyMode()
            return@saveOrModify
        }

        // Validates the active tab before any state changes, so a rejected save stays in edit
        // mode.
        if (isModifying) {
            if (activeTab == 0) {
                if (imageUrls.isEmpty()) {
                    Uni.showToast("请添加至少一张资料")
                    return@saveOrModify
                }
            } else {
                if (linkUrl.isBlank()) {
                    Uni.showToast("请输入有效数据")
                    return@saveOrModify
                }
            }

            // Edit mode ends before saving, so the UI leaves editing whatever the save result.
            isModifying = false
            hasContent = false
            showPreview = false

            val currentValue = currentReportValue()

            if (currentValue.isEmpty()) {
                Uni.showToast("请添加至少一资料")
            } else {
                Battery(
                    op = "update",
                    billId = routeState.billId,
                    arr = BatteryInfoArr(
                        productName = "batteryReport",
                        productValue = currentValue
                    ),
                    plate = routeState.plate,
                    engineNumber = routeState.engineNumber
                )
                // The keys are prefixed with the plate, so each car keeps its own value.
                app.globalData.set_Nullable_Any(
                    "${routeState.plate}_battery_report_base",
                    currentValue
                )
                app.globalData.set_Nullable_Any(
                    "${routeState.plate}_hasContent",
                    true
                )
                // Sends the new value together with plate and engine number to listeners of this
                // event.
                EventUtil.emitCommon(
                    "loadBatteryReportBaseDone",
                    mapOf(
                        "value" to currentValue,
                        "plate" to routeState.plate,
                        "engineNumber" to routeState.engineNumber
                    )
                )
            }
        } else {
            showReadOnlyTip()
        }
        Unit
    }

    val fabSavePreviewHandler: () -> Unit = fabSavePreview@{
        // Does nothing outside preview.
        if (displayPreview) {
            val currentReportData = reportData
            val renewReportData = when (currentReportData.name) {
                "img" -> currentReportData.value.filter { it.isNotBlank() && !it.removePrefix("/").startsWith("WxLocalResource/tmp/") }
                "link" -> when {
                    currentReportData.value.isEmpty() -> emptyList()
                    linkUrl.isBlank() -> emptyList()
                    currentReportData.value.first() == linkUrl.trim() -> currentReportData.value
                    else -> listOf(linkUrl.trim())
                }

                else -> currentReportData.value
            }
                if (renewReportData.isEmpty()) {
                    Uni.showToast("请添加至少一资料")
                    return@fabSavePreview
                }
                // The previous listener and request context are dropped before a new request, so
                // an earlier callback cannot fire for this one.
                unregisterShareSelectorCallback()
                WechatSelector.clearRequestContext()
                // Falls back to "[]" if encoding fails. On failure it retries through
                // Camera.shareMessage, and its dialog shows the request error, then the share
                // error, then the default text.
                requestAppMessageViaParamsProvider(
                    webView = shareSelectorWebView,
                    type = "data",
                    albumId = carPlate,
                    albumName = when (currentReportData.name) {
                        "img" -> "电池包报告"
                        "link" -> "其他检查"
                        else -> "未知"
                    },
                    data = runCatching { app.json.encodeToString(renewReportData) }.getOrElse { "[]" },
                    onSuccess = {
                        Uni.showToast("分享成功")
                        WechatSelector.clearRequestContext()
                        unregisterShareSelectorCallback()
                        WechatSelector.closeWebView()
                        finishPage()
                    },
                    onFail = { errorMessage ->
                        Camera.shareMessage(
                            type = "data",
                            data = mapOf(
                                "album" to carPlate,
                                "name" to when (currentReportData.name) {
                                    "img" -> "电池包报告"
                                    "link" -> "其他检查"
                                    else -> "未知"
                                },
                                "data" to renewReportData
                            ),
                            onSuccess = {
                                Uni.showToast("保存成功")
                                finishPage()
                            },
                            onFail = { error ->
                                Uni.showModal(
                                    content = errorMessage.ifBlank { error.ifBlank { "保存失败，请稍后重试" } },
                                    title = "提示",
                                    confirmText = "重试",
                                    cancelText = "取消",
                                    onConfirm = {
                                        Camera.shareMessage(
                                            type = "data",
                                            data = mapOf(
                                                "album" to carPlate,
                                                "name" to when (currentReportData.name) {
                                                    "img" -> "电池包报告"
                                                    "link" -> "其他检查"
                                                    else -> "未知"
                                                },
                                                "data" to renewReportData
                                            ),
                                            onSuccess = {
                                                Uni.showToast("保存成功")
                                                finishPage()
                                            },
                                            onFail = { retryError ->
                                                if (retryError.isNotBlank()) {
                                                    Uni.showToast(retryError)
                                                }
                                                Unit
                                            }
                                        )
                                        Unit
                                    },
                                    onCancel = {
                                        Unit
                                    }
                                )
                            }
                        )
                    }
                )
            }
        Unit
    }
    val fabEditPreviewHandler = {
        if (displayPreview && checkModifyPermission()) {
            // Lets back in the next preview return to editing.
            pendingPreviewBackToEdit = true
            showPreview = false
            isModifying = true
        }
        Unit
    }

    val selectorTitle = if (reportData.name == "link") "其他检查" else "电池包报告"
    // 150.dp × 2.86 = 429.dp, used for both the image and its label box.
    val shareSelectorSize = 150.dp * 2.86f
    // Only the first value is used, trimmed; for an image report that is the first URL.
    val previewValue = reportData.value.firstOrNull()?.trim().orEmpty()

    Column(modifier = Modifier.fillMaxSize()) {
            if (!displayPreview) {
                BasicNavBar(
                    title = "电池包报告",
                    showModifyButton = showNavModifyButton(),
                    onModify = saveOrModifyHandler,
                    showSingleSaveButton = showSingleSaveButton(),
                    onSingleSave = saveOrModifyHandler,
                    primaryText = navPrimaryText(),
                    me = isOps
                ) {
                    finishPage()
                }
            }

            // In preview the edit page replaces the rest of the column.
            if (displayPreview) {
                ReportEditPage(
                    op = "update",
                    target = calSaveTarget(billId = routeState.billId, reportDataNull = reportData.name),
                    reload = {},
                    title = "电池包报告",
                    value = previewValue,
                    plate = routeState.plate,
                    engineNumber = routeState.engineNumber,
                    hideSaveButton = false,
                    onFinish = onFinish
                )
                return@Column
            }

            // Switching tabs while editing can set hasContent true but never clears it.
            TabView(
                tab = activeTab,
                onTabChange = {
                    activeTab = it
                    if (isModifying && it == 0 && imageUrls.isNotEmpty()) hasContent = true
                    if (isModifying && it == 1 && linkUrl.isNotBlank()) hasContent = true
                },
                tabs = listOf("图片" to 0, "链接" to 1)
            )

            Spacer(modifier = Modifier.height(10.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                shape = RoundedCornerShape(5.dp)
            ) {
                Box(modifier = Modifier.padding(10.dp)) {
                    if (activeTab == 0) {
                        ImageManager(
                            imageUrls = imageUrls,
                            isCurrent = true,
                            saved = !isModifying,
                            isEditable = isModifying,
                            onOpen = selectImageHandler,
                            onRemove = removeImageHandler,
                            onPreview = previewImageHandler
                        )
                    } else {
                        // individual is 1 while editing and 0 otherwise. Clearing the text resets
                        // hasContent.
                        LinkManager(
                            linkUrl = linkUrl,
                            isCurrent = true,
                            saved = !isModifying,
                            individual = if (isModifying) 1 else 0,
                            onChange = {
                                linkUrl = it
                                hasContent = it.isNotBlank()
                            },
                            onPreview = {}
                        )
                    }
                }
            }

            if (isOps) {
                if (!displayPreview) {
                    Button(
                        onClick = saveOrModifyHandler,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp, start = 10.dp, end = 10.dp, bottom = 10.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = Color(0xff0095ff),
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("保存", fontSize = 16.sp)
                    }
                }
            }
        }

        // The overlay is aligned to the bottom end. The label padding places the title inside the
        // 429.dp image.
        if (displayPreview) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                contentAlignment = Alignment.BottomEnd
            ) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(enabled = displayPreview) { fabSavePreviewHandler() },
                    contentAlignment = Alignment.BottomEnd
                ) {
                    Image(
                        painter = painterResource(R.drawable.rectangular),
                        contentDescription = "电池包报告分享",
                        modifier = Modifier.size(shareSelectorSize)
                    )
                    Box(
                        modifier = Modifier
                            .size(shareSelectorSize),
                        contentAlignment = Alignment.BottomEnd
                    ) {
                        Text(
                            text = selectorTitle,
                            fontSize = 16.sp,
                            color = Color(0xff000000),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .padding(
                                    start = 36.dp,
                                    end = 0.dp,
                                    top = 95.dp,
                                    bottom = 50.dp
                                ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .padding(bottom = 16.dp, end = 6.dp)
                        .width(82.dp)
                        .height(42.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.White)
                        .clickable { fabEditPreviewHandler() }
                        .border(1.dp, Color(0xff00C8C8), RoundedCornerShape(5.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "修改",
                        fontSize = 16.sp,
                        color = Color(0xff00C8C8)
                    )
                }
            }
        }
}
