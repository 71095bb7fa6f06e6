// Kept out of the build (build/sources/finance.txt): start/end date handlers of another version (no
// pick type to pass on) and a view-model page (SubjectVM, IDropDown) that nothing calls. AssistcheckSubject
// in Subject.kt is the one the assisted-check statistics page shows.
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject.ItemSubjectData
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards every state holder it receives unchanged; because they are MutableState objects,
 * whatever openDatePicker writes into them is seen by the page that created them.
 */
internal fun onStartDateClick(
    controller: LabelPickerController,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    isLoadingMore: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    dateList: MutableState<List<String>>,
) {
    // The start and end pickers share one path and differ only in the field key, "sdate" or
    // "edate".
    openDatePicker(controller, isLoading, pageInfo, isRefreshing, scope, bsId, isLoadingMore, subjects, typeId, queryParam, categoryList, listState, userId, logger, dateList, "sdate")
}


/**
 * All arguments are passed positionally, and isLoading, isRefreshing and isLoadingMore share the
 * type MutableState<Boolean>, so a swapped order would still compile. Keep this list in the same
 * order as onStartDateClick and openDatePicker.
 */
internal fun onEndDateClick(
    controller: LabelPickerController,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    isLoadingMore: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    dateList: MutableState<List<String>>
) {
    // The final argument is the only difference from the start-date handler.
    openDatePicker(controller, isLoading, pageInfo, isRefreshing, scope, bsId, isLoadingMore, subjects, typeId, queryParam, categoryList, listState, userId, logger, dateList, "edate")
}
/**
 * The view model comes from viewModel(), so the same SubjectVM instance is kept across
 * recompositions of its owner. The composable itself emits no UI and only triggers init.
 */
@Composable
fun Subject(subjectVM: SubjectVM = viewModel()) {
    // A plain list, not a snapshot state list, so adding to it would not cause recomposition.
    val dropDownMenu = remember { mutableListOf<IDropDown>() }
    // Reading appInited.value during composition subscribes Subject to it, so a change of that
    // value recomposes this function.
    var appInited = subjectVM.appInited
    // init is called only while appInited reads false, so a later recomposition after it turns
    // true skips it.
    if (!appInited.value) {
        // Called directly during composition, not in an effect, so init runs again on any
        // recomposition that happens before appInited becomes true.
        subjectVM.init()
    }
}
