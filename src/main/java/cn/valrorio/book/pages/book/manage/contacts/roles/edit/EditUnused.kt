/*
 * Shows and edits a book's custom roles: it reads a book id from params, loads the roles, lists
 * them with edit and delete actions, and offers add and sort actions. Control starts in the
 * LaunchedEffect, which checks params, sets bookId, fills both roles and sorts through fetchRoles,
 * and then handles any sort payload already waiting. Event listeners for add, reload and sort
 * results trigger refetches while the page is composed. The working flag makes sort submissions
 * run one at a time. The top-level helpers below forward sort events and modify or delete actions
 * to other functions, passing MutableState holders along.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

// Another version of the custom roles page, moved out of Edit.kt unchanged and left out of the build: its page body
// (loadRoles, submitSortRoles, evaluateAddRole, ValidationResult, EditToast and UniModalParams of another package: no
// file holds them) and its sort-event pieces on MutableState<Any?> (bookManageContactsRolesEditPageSubscriptionId: no
// file holds it). The page runs on the fetchRoles/open*Dialog/handleSortPayload helpers instead.

@Composable
fun BookManageContactsRolesEditPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    /* 资源与状态 */
    val logger = remember { Logger("BookManageContactsRolesEditPage") }
    // Coroutines launched here are tied to this composition, so pending fetches and submits are
    // cancelled when the page leaves it.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // Colors are resolved once per composition and passed down to the rows and footer by position,
    // so the argument order at each call site matters.
    val colorF0 = colorResource(id = R.color.color_F0F0F0)
    val colorFF = colorResource(id = R.color.color_FFFFFF)
    val colorDC = colorResource(id = R.color.color_DCDCDC)
    val color333 = colorResource(id = R.color.color_333333)
    val color272 = colorResource(id = R.color.color_272727)
    val color606 = colorResource(id = R.color.color_606060)
    val colorC40 = colorResource(id = R.color.color_C40000)

    // roles drives the list on screen, and sorts is the copy handed to the sort page and to sort
    // submission; fetchRoles always assigns both from the same list.
    var roles by remember { mutableStateOf<List<EditCustomRole>>(emptyList()) }
    var sorts by remember { mutableStateOf<List<EditCustomRole>>(emptyList()) }
    // Stays 0 until the LaunchedEffect assigns it from valid params.
    var bookId by remember { mutableStateOf(0L) }
    // Holds the row whose edit dialog is open, so the confirm callback reads that role's id.
    var customRole by remember { mutableStateOf(EditCustomRole()) }
    // Set for the duration of a sort submission; handleSortPayload checks it first.
    var working by remember { mutableStateOf(false) }

    /* 拉取角色列表，同步列表与排序数据 */
    suspend fun fetchRoles(): List<EditCustomRole> {
        // Every reload goes through here, so the displayed list and the sort source are always
        // refreshed together.
        val list = loadRoles(logger, bookId)
        roles = list
        sorts = list
        return list
    }

    /* 处理排序页回传的排序结果 */
    suspend fun handleSortPayload(payload: Any?) {
        // Drops a payload that arrives while another sort is still submitting; if two sort events
        // come back to back, only the first is sent.
        if (working) return
        working = true
        // Sends the current sorts together with the payload and gets back whether the sort
        // succeeded.
        val sorted = submitSortRoles(logger, bookId, sorts, payload)
        // Refetches only on success, so a failed sort leaves the list as it was.
        if (sorted) {
            fetchRoles()
        }
        working = false
    }

    /* 初始化 */
    LaunchedEffect(params) {
        // Rerun whenever params changes, because params is the effect key.
        val initial = buildInitialState(params)
        // Bad params show a failure toast and go back, and the return stops any loading with a
        // missing book id.
        if (!initial.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        bookId = initial.bookId
        // Loads before the sticky payload is handled, so sorts is filled when handleSortPayload
        // submits it.
        fetchRoles()
        // Uses the same event name as the live sort listener below, so a sort result held before
        // that listener was registered still gets handled once.
        EventUtil.consumeSticky("roles.sort-item")?.let { payload ->
            handleSortPayload(payload)
        }
    }

    /* 事件监听 */
    DisposableEffect(Unit) {
        // Registered once per entry into composition because the key is Unit.
        val addToken = EventUtil.on("onAddRoleSuccess") {
            logger.d("on:onAddRoleSuccess")
            // Listener callbacks are not suspending, so each one launches fetchRoles in the page
            // scope.
            scope.launch { fetchRoles() }
        }

        val reloadToken = EventUtil.on("roles.reload") {
            logger.d("on:reload")
            scope.launch { fetchRoles() }
        }

        val sortToken = EventUtil.on("roles.sort-item") { payload ->
            scope.launch { handleSortPayload(payload) }
        }

        // Disposes all three tokens so no listener outlives the page.
        onDispose {
            addToken.dispose()
            reloadToken.dispose()
            sortToken.dispose()
        }
    }

    // Refetches first, so the add-permission check counts the current roles rather than a stale
    // list.
    fun openAddDialog() {
        scope.launch {
            val current = fetchRoles()
            val form = evaluateAddRole(current)
            // form.bookId is text; it must be numeric and equal the page's bookId, for example
            // "12" with bookId 12, or the add quietly stops after logging.
            if (!form.bookId.isNumber() || form.bookId.toLongOrNull() != bookId) {
                logger.i("判断:账本不一致, 退出")
                return@launch
            }
            // When adding is not allowed, the toast shows form.limit and the user is sent to
            // VIP_ROUTE instead of the dialog.
            if (!form.allow) {
                logger.i("判断:无权限")
                Uni.showToast(cn.valrorio.book.components.common.uni.UniToastParams(title = "创建自定义角色已达上限，当前等级可创建${form.limit}个！"))
                onNavigate(VIP_ROUTE, emptyMap())
                return@launch
            }
            Uni.showModal(
                cn.valrorio.book.components.common.uni.UniModalParams(
                    title = "添加自定义角色",
                    content = "请输入自定义角色名称",
                    editable = true,
                ),
            ) { res ->
                when {
                    res.cancel -> Unit
                    res.confirm -> {
                        // If the modal content is not EditorContent, the new role gets an empty
                        // title.
                        val editor = (res.content as? EditorContent)?.text.orEmpty()
                        val newRole = EditCustomRole(title = editor)
                        logger.d(newRole)
                        scope.launch {
                            val submit = submitAddRole(newRole)
                            when (submit) {
                                is ValidationResult.Valid -> Uni.showToast(cn.valrorio.book.components.common.uni.UniToastParams(title = "添加成功"))
                                is ValidationResult.Invalid -> {
                                    // A reason that is not an EditToast is wrapped as Business
                                    // using its text, so every invalid result still shows a toast.
                                    val toast = submit.reason as? EditToast ?: EditToast.Business(submit.reason.toString())
                                    Uni.showToast(toast.toParams())
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    // With zero roles, sorts is empty too, so the sort page cannot open until a role exists.
    fun openSortPage() {
        if (sorts.isEmpty()) {
            Uni.showFailToast("获取角色列表失败，请刷新后重试")
            return
        }
        // The sort page gets the book id and current sorts under "roleList"; its result comes back
        // through the "roles.sort-item" event.
        onNavigate(SORT_ROUTE, mapOf("roleList" to buildSortPayload(bookId, sorts)))
    }

    /* UI 结构 */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorF0),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorF0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The right-hand "排序" text opens the sort page.
            NavBar(
                title = "自定义身份",
                rightText = "排序",
                rightTextColor = color333,
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = ::openSortPage,
            )

            // weight(1f) gives the scrolling list all the height left below the nav bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(color = colorF0)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty list shows the placeholder text instead of rows.
                if (roles.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The font size goes through the display service before it is converted to
                        // sp.
                        Text(
                            text = "暂无自定义身份",
                            color = color606,
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            modifier = Modifier.padding(top = 150.dp),
                        )
                    }
                } else {
                    // One row per role, in the order the load returned.
                    roles.forEach { item ->
                        RoleEditRow(
                            item,
                            colorDC,
                            colorFF,
                            color333,
                            color272,
                            colorC40,
                            onEdit = {
                                customRole = item
                                Uni.showModal(
                                    cn.valrorio.book.components.common.uni.UniModalParams(
                                        title = "编辑自定义角色",
                                        editText = item.title,
                                        editable = true,
                                    ),
                                ) { res ->
                                    when {
                                        res.cancel -> Unit
                                        res.confirm -> {
                                            scope.launch {
                                                // The id comes from customRole, which was set when
                                                // the edit icon was tapped; the raw modal content is
                                                // passed as it is.
                                                val update = submitUpdateRole(
                                                    targetId = customRole.id,
                                                    bookId = bookId,
                                                    source = roles,
                                                    content = res.content,
                                                )
                                                when (update) {
                                                    is ValidationResult.Invalid -> {
                                                        val tip = update.reason as? EditToast ?: EditToast.Business(update.reason.toString())
                                                        Uni.showToast(tip.toParams())
                                                    }
                                                    is ValidationResult.Valid -> {
                                                        // Reloads before the success toast, so the edited
                                                        // title shows straight away.
                                                        fetchRoles()
                                                        Uni.showToast(cn.valrorio.book.components.common.uni.UniToastParams(title = "编辑成功"))
                                                    }
                                                }
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            },
                            onDelete = {
                                Uni.showModal(
                                    cn.valrorio.book.components.common.uni.UniModalParams(
                                        title = "删除自定义角色",
                                        content = "确定删除：${item.title}吗？",
                                        editable = false,
                                    ),
                                ) { res ->
                                    when {
                                        res.cancel -> Unit
                                        res.confirm -> {
                                            scope.launch {
                                                // Uses the id captured from the tapped row, not
                                                // customRole.
                                                val deleted = submitDeleteRole(
                                                    targetId = item.id,
                                                    bookId = bookId,
                                                    source = roles,
                                                )
                                                when (deleted) {
                                                    is ValidationResult.Invalid -> {
                                                        val tip = deleted.reason as? EditToast ?: EditToast.Business(deleted.reason.toString())
                                                        Uni.showToast(tip.toParams())
                                                    }
                                                    is ValidationResult.Valid -> {
                                                        // A successful delete only reloads the list and
                                                        // shows no toast.
                                                        fetchRoles()
                                                    }
                                                }
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            },
                        )
                    }
                }

                // Leaves room so the last rows can scroll clear of the footer, which sits over the
                // bottom of this column.
                Spacer(modifier = Modifier.height(120.dp))
            }
        }

        // Placed in the Box after the column and aligned to the bottom, so it is drawn on top of
        // the list.
        RolesEditFooter(
            modifier = Modifier.align(Alignment.BottomCenter),
            colorFF,
            colorDC,
            colorC40,
            onAdd = ::openAddDialog,
        )
    }
}


// Listens for role sort events while the page is shown and stops listening on dispose.
fun DisposableEffectScope.bookManageContactsRolesEditPageSubscribe(
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>,
    sortIndex4: MutableState<Any?>
): DisposableEffectResult {
    // Each sort event is handed to the sort-item helper with the four state holders; the returned
    // id is kept for unsubscribing.
    val subscriptionId = EventUtil.on("roles.sort-item") { data ->
        bookManageContactsRolesEditPageSortItem(
            scope,
            logger,
            sortIndex1,
            sortIndex2,
            sortIndex3,
            sortIndex4,
            data,
        )
    }
    // Unsubscribes by the id returned from EventUtil.on.
    return onDispose { EventUtil.off(subscriptionId) }
}

/**
 * Runs the event handling in a coroutine, so the event callback returns at once.
 */
fun bookManageContactsRolesEditPageSortItem(
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>,
    sortIndex4: MutableState<Any?>,
    data: Any?,
) {
    // Passes the event data first, then the logger and the four state holders, in the order
    // bookManageContactsRolesEditPageSubscriptionId takes them.
    scope.launch {
        bookManageContactsRolesEditPageSubscriptionId(
            data,
            logger,
            sortIndex1,
            sortIndex2,
            sortIndex3,
            sortIndex4,
        )
    }
}

/**
 * Takes the role first but passes it last to openModifyDialog, along with only three of the sort
 * state holders.
 */
fun onModifyRole(
    role: EditCustomRole,
    modifyDialog: MutableState<Any?>,
    scope: CoroutineScope,
    logger: Logger,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>,
    sortIndex3: MutableState<Any?>
) {
    openModifyDialog(
        modifyDialog,
        scope,
        logger,
        sortIndex1,
        sortIndex2,
        sortIndex3,
        role,
    )
}

fun onDeleteRole(
    role: EditCustomRole,
    scope: CoroutineScope,
    logger: Logger,
    deleteDialog: MutableState<Any?>,
    sortIndex1: MutableState<Any?>,
    sortIndex2: MutableState<Any?>
) {
    // Forwards to openDeleteDialog with the role moved to the end and two sort state holders.
    openDeleteDialog(scope, logger, deleteDialog, sortIndex1, sortIndex2, role)
}

