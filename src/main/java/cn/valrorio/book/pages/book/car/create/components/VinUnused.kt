/*
 * Forwards a VIN keyboard result to submitVin together with the page state it needs: the coroutine
 * scope, the committed and typed VIN states, the bill service, the loading state and three
 * callback states. The function adds no logic of its own, so any change to submitVin's parameter
 * list has to be made here as well.
 */
package cn.valrorio.book.pages.book.car.create.components
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.VinController
import cn.valrorio.common.components.VinResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.RecognizeOptions
import cn.valrorio.common.services.RecognizeResult
import cn.valrorio.common.services.carService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.models.BillDetailDrivingLicense
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.bookService
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.Calendar

// VIN keyboard result handler of another version (passes the text state as the verifying flag and the
// disabled-tap callback as the VIN change callback to submitVin); nothing calls it. Moved here unchanged from
// Vin.kt, left out of the build.

// 3.5 VIN 键盘提交结果 ===============================
private fun onVinResult(
  scope: CoroutineScope,
  committedVinState: MutableState<String>,
  vinTextState: MutableState<String>,
  billService: BillService,
  onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
  isLoadingState: MutableState<String>,
  onModifiedState: State<() -> Unit>,
  onDisabledTapState: State<() -> Unit>,
  result: VinResult
) {
  // Arguments go through by position, in declaration order, with result last. Several parameters
  // share a type: committedVinState, vinTextState and isLoadingState are all MutableState<String>,
  // and the two () -> Unit states match as well. The compiler therefore cannot catch a reordered
  // pair, so the order must be checked against submitVin's signature by hand. The callbacks are
  // passed as State holders rather than bare lambdas, so the lambda that actually runs is the one
  // the holder has when submitVin reads it.
  submitVin(
    scope,
    committedVinState,
    vinTextState,
    billService,
    onNavigateState,
    isLoadingState,
    onModifiedState,
    onDisabledTapState,
    result
  )
}
