/*
 * Provides Compose savers that keep a nullable ApprovalBookContext and a nullable ApprovalPerson
 * in saved instance state, plus three click wrappers around openPicker. Each saver uses listSaver
 * to flatten its object into a fixed list of eight Strings and Booleans. It rebuilds the object by
 * reading the same positions back with casts, so the save and restore functions of a pair must
 * change together. A null value is saved as an empty list rather than eight entries. The three
 * wrappers share one parameter list and fix the picker index at 1, 2 or 3.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.State
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * The order here is the save format. Restore reads the same eight positions, so a field added,
 * removed or moved must change both functions together. Every value is a String or a Boolean, so
 * the list stays saveable.
 */
private fun approvalBookContextSave(value: ApprovalBookContext): List<Any> = listOf(
    value.code,
    value.manager,
    value.adminId,
    value.adminName,
    value.adminLogo,
    value.approverId,
    value.approverName,
    value.approverLogo,
)

/**
 * A null book is saved as an empty list, so this reads positions 0 to 7 only from a list written
 * by approvalBookContextSave.
 */
private fun approvalBookContextRestore(values: List<Any?>): ApprovalBookContext = ApprovalBookContext(
    code = values[0] as String,
    manager = values[1] as Boolean,
    adminId = values[2] as String,
    adminName = values[3] as String,
    adminLogo = values[4] as String,
    approverId = values[5] as String,
    approverName = values[6] as String,
    approverLogo = values[7] as String,
)

/**
 * save writes the eight fields for a present context and an empty list for null. restore passes
 * whatever list it receives straight to approvalBookContextRestore. listSaver requires every
 * element to be saveable, which each String and Boolean here is.
 */
private val ApprovalBookContextSaver: Saver<ApprovalBookContext?, Any> = listSaver(
    save = { if (it == null) emptyList() else approvalBookContextSave(it) },
    restore = { approvalBookContextRestore(it) },
)

/**
 * Must stay index-aligned with approvalPersonRestore. Positions 3, 4, 6 and 7 are Booleans and the
 * rest are Strings.
 */
private fun approvalPersonSave(value: ApprovalPerson): List<Any> = listOf(
    value.id,
    value.name,
    value.logo,
    value.approvalEnabled,
    value.approvalPrivilegeEnabled,
    value.useStatus,
    value.canChangeApprovalSwitch,
    value.canChangeApprover,
)

/**
 * Reads by position with casts. A list shorter than eight entries, or one with a different type at
 * some position, throws instead of giving a partial person. For example, position 3 must hold the
 * Boolean approvalEnabled and position 5 the String useStatus.
 */
private fun approvalPersonRestore(values: List<Any?>): ApprovalPerson = ApprovalPerson(
    id = values[0] as String,
    name = values[1] as String,
    logo = values[2] as String,
    approvalEnabled = values[3] as Boolean,
    approvalPrivilegeEnabled = values[4] as Boolean,
    useStatus = values[5] as String,
    canChangeApprovalSwitch = values[6] as Boolean,
    canChangeApprover = values[7] as Boolean,
)

/**
 * Same scheme as the book context saver: eight values for a person, an empty list for null, and a
 * restore that passes the list unchanged to approvalPersonRestore.
 */
private val ApprovalPersonSaver: Saver<ApprovalPerson?, Any> = listSaver(
    save = { if (it == null) emptyList() else approvalPersonSave(it) },
    restore = { approvalPersonRestore(it) },
)

/**
 * The three picker wrappers differ only in the index passed last to openPicker: 1, 2 or 3.
 */
private fun openPickerClick1(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 1)

/**
 * Passes its eight arguments through in the order received, with index 2 added last.
 */
private fun openPickerClick2(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 2)

/**
 * Passes its eight arguments through in the order received, with index 3 added last.
 */
private fun openPickerClick3(
    map: Map<*, *>,
    firstState: MutableState<ApprovalPerson>,
    secondState: MutableState<ApprovalPerson>,
    thirdState: MutableState<ApprovalPerson>,
    text: String,
    personState: MutableState<ApprovalPerson>,
    onBackState: State<() -> Unit>,
    textState: MutableState<String>
) = openPicker(map, firstState, secondState, thirdState, text, personState, onBackState, textState, 3)

