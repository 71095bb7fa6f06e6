/*
 * Helpers for an insurance policy page that read and act on Compose state holders passed in by the
 * page. currentPolicyValue decides whether the current inputs stand for an image, link or pdf
 * policy, and checkModifyPermission gates edits on both a local flag and the route's canUpdate.
 * triggerSaveCallback fires a save event named after the car and policy type, and finishPage marks
 * the page cache saved before leaving. resolveInsurancePolicyRouteState turns raw route strings
 * into typed route state, with fallbacks for missing or bad values.
 */
package cn.valrorio.book.pages.book.car.insurance_policy
import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.collections.listOf
import kotlin.collections.mapOf
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import cn.valrorio.common.components.StandardTabItem
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import android.os.Build
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale

/**
 * Only the name is resolved; every branch carries value over from the stored data. A stored name
 * wins only while its own input is non-empty, and only after that does the page step decide: 1
 * gives img, 2 link, 3 pdf. Example: stored name "link", blank link input and step 1 give name
 * "img". If nothing matches and the step is outside 1 to 3, the name becomes empty.
 */
private fun currentPolicyValue(
    policyData: MutableState<InsurancePolicyData>,
    pageStep: MutableIntState,
    linkInput: MutableState<String>,
    pdfPath: MutableState<String>,
    fileList: MutableState<List<String>>
): InsurancePolicyData {
    val current = readPolicyData(policyData)
    return when {
        // These three branches return the stored data under its own name, so they must come before
        // the page-step branches or a filled input could be overridden by the step.
        current.name == "img" && readFileList(fileList).isNotEmpty() -> current.copy(name = "img")
        current.name == "link" && readLinkInput(linkInput).isNotBlank() -> current.copy(name = "link")
        current.name == "pdf" && readPdfPath(pdfPath).isNotBlank() -> current.copy(name = "pdf")
        readPageStep(pageStep) == 1 -> current.copy(name = "img")
        readPageStep(pageStep) == 2 -> current.copy(name = "link")
        readPageStep(pageStep) == 3 -> current.copy(name = "pdf")
        else -> InsurancePolicyData(value = current.value, name = "")
    }
}

/**
 * The cache key is marked saved before the back handler runs. The handler is read from the State
 * at call time, so whichever callback the State holds now is the one invoked.
 */
private fun finishPage(pageCacheKey: String, latestOnBack: State<() -> Unit>) {
    PageCacheUtil.markSaved(pageCacheKey)
    latestOnBack.value.invoke()
}

private fun checkModifyPermission(
    routeState: InsurancePolicyRouteState,
    canEdit: MutableState<Boolean>
): Boolean {
    // Both the page's edit flag and the route's canUpdate must be true. Otherwise a warning toast
    // is shown, and false tells the caller to stop.
    if (canEdit.value && routeState.canUpdate) return true
    Uni.showWarningToast("无权限操作")
    return false
}

private fun triggerSaveCallback(routeState: InsurancePolicyRouteState, value: String) {
    // The event name joins carId and type, so a listener must register with the same pair; for
    // example, carId 12 and type car_body give insurancePolicy_save_12_car_body. A blank value
    // such as a run of spaces is sent as an empty string.
    Callback.trigger(
        name = "insurancePolicy_save_${routeState.carId}_${routeState.type}",
        data = value.ifBlank { "" }
    )
}

// bookcarb: route state reader of another version (carId / carInsuranceRecordId / canUpdate), moved out of InsurancePolicy.kt unchanged
private fun resolveInsurancePolicyRouteState(
    rawBillId: String,
    rawCarId: String,
    rawCarInsuranceRecordId: String,
    rawDataType: String,
    rawType: String
): InsurancePolicyRouteState {
    // An id that fails to parse falls back to 0 and a blank type falls back to car_body. canUpdate
    // is true only when the data type is blank or exactly "normal", so a value such as "readonly"
    // gives false.
    return InsurancePolicyRouteState(
        billId = rawBillId.toLongOrNull() ?: 0L,
        carId = rawCarId.toIntOrNull() ?: 0,
        carInsuranceRecordId = rawCarInsuranceRecordId.toIntOrNull() ?: 0,
        type = rawType.ifBlank { "car_body" },
        canUpdate = rawDataType.ifBlank { "normal" } == "normal"
    )
}
