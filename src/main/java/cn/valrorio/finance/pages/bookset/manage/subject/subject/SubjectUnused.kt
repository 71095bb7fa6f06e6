// Kept out of the build (build/sources/finance.txt): a keyword setter and a pager of another version of
// the subject settings page (subjectPageLambda23/70Lambda69, expanded codes); SubjectPage draws its tabs
// with SubjectTabPage.
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeDisplayRow
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.flattenSubjectTreeRows
import org.json.JSONObject
import org.json.JSONArray

/**
 * Forwards its state holder and text to subjectPageLambda23 unchanged and does nothing else;
 * because the MutableState is passed by reference, whatever subjectPageLambda23 writes into it is
 * what the caller reads afterwards.
 */
private fun subjectPageLambda63Lambda62(state: MutableState<String>, text: String) {
    subjectPageLambda23(state, text)
}

/**
 * As an extension on ColumnScope it can use weight(1f), so it can only be called from inside a
 * Column's content. For each page the pager calls subjectPageLambda70Lambda69 with every parameter
 * except state, twelve in all, plus the PagerScope receiver (this) and the page index, so all
 * pages share the same state holders. The page count and the current page come from the PagerState
 * passed in, which the caller owns.
 */
@Composable
fun ColumnScope.subjectPageLambda70(
    state: PagerState,
    scope: CoroutineScope,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    tabItems: MutableState<List<SubjectTabItem>>,
    expandedCodes: MutableState<Set<String>>,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    searchText: MutableState<String>,
    userId: Long,
    selectedId: MutableLongState,
    levelIds: MutableState<List<Int>>,
    subjectsTree: MutableState<List<SubjectTreeNode>>
) {
    // Each page is one subject tab; the pager takes the remaining column height.
    HorizontalPager(
        state = state,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) { page ->
        subjectPageLambda70Lambda69(
            scope, logger,
            onNavigate, tabItems,
            expandedCodes, bsId,
            subjectsFlat, searchText,
            userId, selectedId,
            levelIds, subjectsTree,
            this, page
        )
    }
}
