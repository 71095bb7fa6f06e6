/*
 * Draws the bottom action bar of the battery report: a thin divider along the top edge over a row
 * holding a cancel and a save button, or only a save button in query mode. The save width comes
 * from the bar's own measured width through BoxWithConstraints. Both callbacks go straight to the
 * buttons, so the caller decides what cancel and save do.
 */
package cn.valrorio.book.pages.book.car.battery_report_old
import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.CoordinatedImageUpload
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.components.CoordinatedImageUploadCell
import cn.valrorio.common.components.ImageThumb
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import android.graphics.Color as AndroidColor
import android.os.Build
import androidx.compose.foundation.layout.Spacer
import cn.valrorio.common.services.getDisplayService
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

/**
 * isQueryMode removes the cancel button and centers save, so onCancel can only fire outside query
 * mode, while onSave is wired in both modes.
 */
@Composable
private fun BatteryReportBottomBar(
    isQueryMode: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // BoxWithConstraints exposes maxWidth, the width the parent allows, so save scales with the
    // screen: at 360dp it is about 204dp outside query mode and about 331dp in it.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // In query mode only the save button is shown, so it takes 92% of the width instead of
        // about 57%.
        val saveWidth = if (isQueryMode) maxWidth * 0.92f else maxWidth * 0.5667f
        val dividerColor = colorResource(id = R.color.color_DCDCDC)
        // Aligned to the top center of the box, the divider is drawn over the row's top edge; the
        // row's 6dp top padding keeps the buttons clear of it.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 0.5.dp,
            color = dividerColor
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = if (isQueryMode) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Outside query mode the row holds cancel, a spacer and save, and SpaceBetween with
            // the weighted spacer pushes save to the right edge.
            if (!isQueryMode) {
                BatteryReportButton(
                    text = "取消",
                    color = colorResource(id = R.color.color_A9A9A9),
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .width(112.5.dp),
                    onClick = onCancel
                )
                // The weight 1 spacer takes the width that cancel, save and the two 20dp paddings
                // leave; at 360dp that is about 360 − 20 − 112.5 − 204 − 20 = 3.5dp.
                Spacer(modifier = Modifier.weight(1f))
            }
            // In query mode save gets no end padding because the centered arrangement places it;
            // outside query mode the 20dp end padding mirrors cancel's start padding.
            BatteryReportButton(
                text = "保存",
                color = colorResource(id = R.color.color_C40000),
                modifier = Modifier
                    .then(if (isQueryMode) Modifier.width(saveWidth) else Modifier.padding(end = 20.dp).width(saveWidth)),
                onClick = onSave
            )
        }
    }
}
