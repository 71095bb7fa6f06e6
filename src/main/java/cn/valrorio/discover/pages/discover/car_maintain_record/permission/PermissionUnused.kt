/*
 * Shows the car maintain record permission page by handing its route parameters to the transfer
 * screen in permission mode, so the two pages share one layout and differ only by the mode value.
 * The one composable reads the book id from the route map and forwards the back and navigate
 * callbacks unchanged. The logger and the red colour are declared once at file level for this
 * page.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.discover.R
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.getValue
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getBookService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Created once, when the file's top-level values are first initialised; every line written through
 * it carries the CarMaintainRecordPermission tag.
 */
private val logger = Logger("CarMaintainRecordPermission")
/**
 * Packed ARGB literal with an FF alpha byte, so this red always draws fully opaque over whatever
 * lies beneath it.
 */
private val MaintainRecordRed = Color(0xFFC40000)

/**
 * This page has no layout of its own. It reuses the transfer screen in PERMISSION mode and passes
 * the callbacks through unchanged.
 */
@Composable
private fun CarMaintainRecordPermissionScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // A missing or non-String "bookId" becomes an empty string rather than failing the cast, so
    // the transfer screen always receives a value.
    val bookId = params["bookId"] as? String ?: ""
    // Everything this page shows comes from the transfer screen, and only the mode argument sets
    // it apart. The back and navigate callbacks are passed as received, so a back press or
    // navigation started there goes straight to this page's caller.
    CarMaintainRecordTransferScreen(
        mode = CarMaintainRecordActionMode.PERMISSION,
        bookId = bookId,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
