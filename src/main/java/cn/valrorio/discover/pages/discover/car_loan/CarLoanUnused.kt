/*
 * Holds pieces of the car loan form: a fixed red colour, the down-payment row and the handler for
 * the monthly payment field. DownPaymentRow lays out its content through FormRow and hands the
 * selection and input callbacks to DownPaymentRowContent. onMonthlyPaymentInput updates the shared
 * CarLoanUiState holder in three steps: it reads the current value through currentState, filters
 * the raw text with filterMoneyInput and writes the changed copy back through updateState.
 */
package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.SelectSingleOptionInputItem
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.common.utils.Uni
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.getValue
import cn.valrorio.common.models.CarLoanMoneyDisplay
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * An opaque red given as a literal Color rather than through colorResource, so it does not follow
 * changes to the colour resources.
 */
private val CarLoanRed = Color(0xFFC40000)

/**
 * Takes the whole state and two callbacks: onSelectDownPayment for choosing a down payment and
 * onDownPaymentInputChange for typed text. The row holds no state of its own, so both kinds of
 * change must flow back through the caller into the state.
 */
@Composable
private fun DownPaymentRow(
    state: CarLoanUiState,
    onSelectDownPayment: () -> Unit,
    onDownPaymentInputChange: (String) -> Unit
) {
    FormRow {
        // Passes the FormRow lambda's receiver on, so the content can use the same scope
        // modifiers, such as weight, that LoanInputRow uses directly.
        DownPaymentRowContent(onSelectDownPayment, state, onDownPaymentInputChange, this)
    }
}


/**
 * Only monthlyPaymentInput changes. Every other field comes from the value currentState reads just
 * before the write, so earlier changes to the holder are kept. The raw text is never stored
 * unfiltered.
 */
private fun onMonthlyPaymentInput(state: MutableState<CarLoanUiState>, raw: String) {
  updateState(state, currentState(state).copy(monthlyPaymentInput = filterMoneyInput(raw)))
}
