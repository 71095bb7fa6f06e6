/*
 * Lets the user pick a department of a book, and optionally one of its jobs, then sends the choice
 * back through a sticky event and closes the page. The page composable keeps all of its state in
 * remembered MutableState holders. It passes them to refreshDepartments, departmentRowAction and
 * openCustomEdit, which read and write them directly. On entry, the launched effect resolves the
 * book and its permission data, splits the incoming value, and then loads the lists. A
 * subscription to custom.initItems reloads the lists after custom editing, and tapping a
 * department opens the job column beside the department column.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asLong
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 选择部门岗位：左列部门，点部门打开其岗位；选中的「部门/岗位」（没有岗位的部门只有部门名）
 * 经 params.event 发回打开它的页面（{department}，无人监听时留作粘性事件）。
 * 管理员、管理角色或有自定义权限的成员可自定义部门和岗位。params：bookId、department、event。
 */
@Composable
fun BookCommonDepartmentDepartmentPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The logger is remembered so the same instance lives across recompositions and is passed into
    // the helpers below.
    val logger = remember { Logger("BookCommonDepartmentDepartmentPage") }
    val scope = rememberCoroutineScope()
    // The updated-state wrappers let long-lived lambdas (the remembered onSelect and the launched
    // custom-edit calls) always call the latest callbacks, instead of the ones captured on first
    // composition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val bookId = remember { mutableStateOf<Long?>(null) }
    val bookAuth = remember { mutableStateOf(DepartmentBookAuth()) }
    val departments = remember { mutableStateOf<List<DepartmentNode>>(emptyList()) }
    val selectedDepartment = remember { mutableStateOf("") }
    // The index is -1 while no loaded department matches selectedDepartment; the job panel then
    // shows an empty job list.
    val selectedDepartmentIndex = remember { mutableStateOf(-1) }
    val selectedJob = remember { mutableStateOf("") }
    val secondPanelOpen = remember { mutableStateOf(false) }

    // This effect reruns whenever params changes, so the book, the permissions and the preselected
    // department/job are all re-derived from the new params.
    LaunchedEffect(params) {
        bookId.value = params["bookId"].asLong()
        // If no loaded book has the requested id (or bookId is absent), it falls back to
        // bookManagerService.getBook().
        val book = bookManagerService.books.firstOrNull { it.bookId == bookId.value } ?: bookManagerService.getBook()
        // A missing bookId is stored as 0L in the permission data, while bookId itself stays null,
        // and that makes refreshDepartments return without loading.
        bookAuth.value = DepartmentBookAuth(bookId.value ?: 0L, book.bookRole, book.managerRole, book.customItem)
        // split always yields at least one element, so index 0 exists. For example,
        // "Sales/Manager" gives department "Sales" and job "Manager", "Sales" gives job "", and a
        // missing param gives department "".
        val current = params["department"]?.toString().orEmpty().split("/")
        selectedDepartment.value = current[0]
        selectedJob.value = current.getOrElse(1) { "" }
        refreshDepartments(logger, bookId, departments, selectedDepartment, selectedDepartmentIndex)
    }
    // The custom editor fires custom.initItems after every change.
    DisposableEffect(Unit) {
        SubscriptionDisposable(EventUtil.on("custom.initItems") {
            scope.launch { refreshDepartments(logger, bookId, departments, selectedDepartment, selectedDepartmentIndex) }
        })
    }
    // The callback is rebuilt only when params changes, and it reads the selected department from
    // state at call time. For example, job "" with department "Sales" sends "Sales", and job
    // "Manager" sends "Sales/Manager".
    val onSelect = remember(params) {
        { job: String ->
            val text = if (job.isBlank()) selectedDepartment.value else "${selectedDepartment.value}/$job"
            // A blank or missing event name is passed through as an empty string. The page is
            // closed right after firing.
            EventUtil.fireSticky(params["event"]?.toString().orEmpty(), mapOf("department" to text))
            latestOnBack.value()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The right-hand action text is empty when the user lacks custom permission, and the same
        // onRightClick is still wired.
        NavBar(
            title = "选择部门岗位",
            rightText = if (bookAuth.value.canCustom) "自定义部门" else "",
            onBackClick = onBack,
            onRightClick = {
                scope.launch { openCustomDepartment(logger, bookId, bookAuth, selectedDepartment, latestOnNavigate) }
            },
        )
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The items and the row content are rebuilt from the current department list on each
            // recomposition of the row.
            val items = departments.value
            val content = DepartmentItemContent(items, scope, logger, selectedDepartment, selectedDepartmentIndex,
                departments, secondPanelOpen, bookId, bookAuth)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().background(colorResource(R.color.color_FFFFFF))) {
                // When the list is empty, a placeholder row with a no-op click is shown instead.
                if (items.isEmpty()) item { DepartmentRow("暂无部门", false) {} }
                // The key appends the index to the name, so two departments with the same name
                // still get distinct keys.
                items(count = items.size, key = IndexedKeyFunction({ index, item -> "${item.name}_$index" }, items),
                    contentType = IndexedContentTypeFunction(items)) { index -> with(content) { invoke(index) } }
            }
            // The panel appears only after a department row has set secondPanelOpen. getOrNull
            // turns a -1 or out-of-range index into an empty job list.
            if (secondPanelOpen.value) {
                JobPanel(
                    items = items.getOrNull(selectedDepartmentIndex.value)?.jobs.orEmpty(),
                    selectedJob = selectedJob.value,
                    canCustom = bookAuth.value.canCustom,
                    onSelect = onSelect,
                    onCustom = {
                        scope.launch { openCustomJob(logger, bookId, bookAuth, selectedDepartment, latestOnNavigate) }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun JobPanel(
    items: List<String>,
    selectedJob: String,
    canCustom: Boolean,
    onSelect: (String) -> Unit,
    onCustom: () -> Unit,
    modifier: Modifier,
) {
    // The row content for each job is built from the list, the current job and the select
    // callback.
    val content = JobPanelItemContent(items, selectedJob, onSelect)
    LazyColumn(modifier = modifier.fillMaxHeight()) {
        // A department without jobs is picked as it is.
        if (items.isEmpty()) item { JobRow("不选岗位", false) { onSelect("") } }
        items(count = items.size, key = JobPanelItemKey({ index, item -> "${item}_$index" }, items),
            contentType = JobPanelItemContentType(items)) { index -> with(content) { invoke(index) } }
        // The custom-job entry is appended after the jobs only for users who may customise.
        if (canCustom) item { JobRow("+ 自定义岗位", false, onCustom) }
    }
}

@Composable
internal fun DepartmentRow(name: String, isSelected: Boolean, onClick: () -> Unit) {
    // A selected department row takes the page's grey background, and that background is what
    // visually joins it to the job column.
    Box(
        modifier = Modifier.fillMaxWidth().height(50.dp)
            .background(colorResource(if (isSelected) R.color.color_F0F0F0 else R.color.color_FFFFFF))
            .clickable(onClick = onClick).padding(horizontal = 15.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = name,
            color = colorResource(if (isSelected) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun JobRow(text: String, isSelected: Boolean, onClick: () -> Unit) {
    // Job rows mark selection only through text colour, not background.
    Box(
        modifier = Modifier.fillMaxWidth().height(50.dp).clickable(onClick = onClick).padding(horizontal = 15.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = colorResource(if (isSelected) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
        )
    }
}

/**
 * The departments of the book with the jobs under each; the one picked before is marked again.
 */
private suspend fun refreshDepartments(
    logger: Logger,
    bookId: MutableState<Long?>,
    departments: MutableState<List<DepartmentNode>>,
    selectedDepartment: MutableState<String>,
    selectedDepartmentIndex: MutableState<Int>,
) {
    // Without a book id nothing is loaded and the current list is kept.
    val id = bookId.value ?: return
    try {
        // Both loads use forceRefresh, and the jobs are fetched one department at a time inside
        // map. As a result, n departments cost n + 1 sequential calls. Display names fall back
        // from itemName to name when itemName is blank.
        departments.value = bookItemsService.getItems(id, "depart", forceRefresh = true).map { item ->
            val name = item.itemName.ifBlank { item.name }
            DepartmentNode(name, bookItemsService.getItems(id, "departJob", parent = name, forceRefresh = true)
                .map { it.itemName.ifBlank { it.name } })
        }
        // The index is recomputed by name after each reload, so a department that moved keeps its
        // highlight, and one that vanished gives -1.
        selectedDepartmentIndex.value = departments.value.indexOfFirst { it.name == selectedDepartment.value }
    } catch (e: Exception) {
        // Cancellation is rethrown so that leaving the page stops the coroutine. Any other error
        // is only logged, and the previous list stays on screen.
        if (e is CancellationException) throw e
        logger.error("load departments failed", e.message)
    }
}

/**
 * Returns the click handler for the department at index. It stores the index and the name, giving
 * an empty name if the index is past the list, and opens the job panel.
 */
internal fun departmentRowAction(
    index: Int,
    coroutineScope: CoroutineScope,
    departments: MutableState<List<DepartmentNode>>,
    selectedDepartmentIndex: MutableState<Int>,
    selectedDepartment: MutableState<String>,
    secondPanelOpen: MutableState<Boolean>,
    logger: Logger,
    bookId: MutableState<Long?>,
    bookAuth: MutableState<DepartmentBookAuth>,
): () -> Unit = {
    selectedDepartmentIndex.value = index
    selectedDepartment.value = departments.value.getOrNull(index)?.name.orEmpty()
    secondPanelOpen.value = true
}

/**
 * Opens the custom item editor for the book's departments, or for the jobs of the selected department.
 */
internal fun openCustomEdit(
    logger: Logger,
    bookId: MutableState<Long?>,
    bookAuth: MutableState<DepartmentBookAuth>,
    selectedDepartment: MutableState<String>,
    latestOnNavigate: State<(uri: String, args: Map<String, Any?>) -> Unit>,
    title: String,
    fieldType: String,
) {
    // A parent is sent only for the "departJob" type, so the editor edits the jobs of the
    // currently selected department. For any other type, parent is an empty string.
    latestOnNavigate.value("pages/book/common/custom/edit", mapOf(
        "title" to title,
        "type" to fieldType,
        "parent" to if (fieldType == "departJob") selectedDepartment.value else "",
        "book" to bookAuth.value.toCustomEditBookMap(),
    ))
}
