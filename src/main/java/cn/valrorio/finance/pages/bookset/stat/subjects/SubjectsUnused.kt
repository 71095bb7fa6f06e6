// Kept out of the build (build/sources/finance.txt): declarations moved here from Subjects.kt that nothing
// calls; they are written against another version of the page (names and arguments the rest of
// the package does not have) and would need more than small mends to compile.
package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertyListComponent
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tab entries are either a main tab, carrying an optional id, an enabled flag and a children flag,
 * or a project tab with only a title.
 */
sealed class SubjectTabItem {
    /**
     * Each subtype declares title as a constructor property that overrides this one. Code holding
     * a SubjectTabItem can therefore read the label without checking the subtype, while id,
     * enabled and hasChildren are reachable only after a cast or a when over the sealed hierarchy.
     * The compiler checks that when for exhaustiveness, because both subtypes are declared in this
     * file.
     */
    abstract val title: String
}

/**
 * As a data class, equality and hashCode cover all four fields, so two main tabs with the same
 * title but a different id, enabled or hasChildren value compare unequal. copy can change one
 * field, for example enabled, and keep the rest. A null id is a legal value and takes part in
 * equality like any other.
 */
data class MainTabItem(
    val id: Int?,
    override val title: String,
    val enabled: Boolean,
    val hasChildren: Boolean
) : SubjectTabItem()

/**
 * Equality here rests on the title alone, so two project tabs with the same title compare equal
 * and collapse into one under distinct or in a set. A ProjectTabItem never equals a MainTabItem
 * even when the titles match, because data class equality also compares the class.
 */
data class ProjectTabItem(
    override val title: String
) : SubjectTabItem()

/**
 * It is declared as an extension on ColumnScope, so it can only be called from inside a Column's
 * content lambda, where Column-only modifiers such as weight are in scope. It receives plain
 * values rather than MutableState holders, so it sees a new tab list, activeTab, dates or
 * loadSignal only when its caller recomposes and passes them again.
 */
@Composable
private fun ColumnScope.statSubjectsContent(
    pagerState: PagerState,
    tabs: List<SubjectTabItem>,
    activeTab: Int,
    bsId: Long,
    dates: List<String>,
    subjectParam: SubjectParam,
    loadSignal: Int,
    showLoading: Boolean,
    onNavigate: (String, Map<String, Any>?) -> Unit
) {

}

/**
 * It takes the state holders themselves rather than their values, so savePageState reads whatever
 * the tab index, tab list, dates and filter param hold at the moment of the call. Values captured
 * when the click handler was built are not used. As a plain, non-composable function it can be
 * called from any click lambda.
 */
private fun navigateFromList(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    route: String,
    params: Map<String, Any?>
) {
    // State is saved before navigating away so the tab, dates and filters can be restored on
    // return.
    savePageState(pageState, tabIndex, tabs, dates, param)
    // This runs only after savePageState returns. If saving throws, the exception propagates and
    // no navigation happens. The route and params are passed through unchanged, so null values in
    // params reach the callback as they are.
    onNavigate(route, params)
}
