package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.getBookService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import kotlin.text.isBlank
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.services.displayService
import androidx.compose.ui.graphics.Color
import org.json.JSONObject


// Truck system: precision-info entry of another version (passes picker states to updateCarInfoType, whose
// parameters are carInfoType / carBrandId / carSystem states); nothing calls it. Moved here unchanged from
// TruckSystem.kt, left out of the build.

/**
 * 精准信息更新入口。
 *
 * 逻辑：委托 [updateCarInfoType]，按 [isPrecise] 传入 "精准" 或 "手动"。
 */
private fun precisionInfoUpdate(
    isPrecise: Boolean,
    service: BillService,
    disabled: Boolean,
    onDisabledState: State<() -> Unit>,
    pickerKindState: MutableState<TruckSystemPickerKind>,
    truckActuatorState: MutableState<String>,
    truckTypeState: MutableState<String>,
    carMotorState: MutableState<String>,
    carGearboxState: MutableState<String>,
    refreshTickState: MutableIntState,
    onRefreshState: State<() -> Unit>,
) = updateCarInfoType(
    service,
    disabled,
    onDisabledState,
    pickerKindState,
    truckActuatorState,
    truckTypeState,
    carMotorState,
    carGearboxState,
    refreshTickState,
    onRefreshState,
    if (isPrecise) "精准" else "手动",
)
