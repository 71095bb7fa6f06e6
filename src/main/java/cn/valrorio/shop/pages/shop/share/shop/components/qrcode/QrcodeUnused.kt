/*
 * Loads a shop's share QR code into a remembered ShareShopQrcodeState and exposes reload and share
 * commands to the parent through a ShareShopQrcodeController. The composable starts
 * reloadShareAction whenever the shop id, scene or path changes. It also registers that reload,
 * plus a share action, on the controller for as long as those inputs stay the same.
 * reloadShareAction fills url1 and currentShop, either from state.qrCache1 when it matches the
 * current inputs or by calling getQrcode twice in sequence.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.launch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.style.TextOverflow
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.math.roundToInt

@Composable
fun ShareShopQrcodeComponent(
    shop: Shop?,
    scene: String,
    path: String,
    controller: ShareShopQrcodeController,
) {
    val state = rememberShareShopQrcodeState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on shop?.id rather than on shop, so a new Shop object with the same id does not
    // reload. A new id, scene or path cancels a load still in progress and starts a fresh one.
    LaunchedEffect(shop?.id, scene, path) {
        reloadShareAction(shop, state, scene, path)
    }
    // Keyed on the same inputs as the reload, so the handlers are rebound whenever they change;
    // onDispose swaps in no-ops so late calls from the parent do nothing.
    DisposableEffect(controller, shop?.id, scene, path) {
        // 给父页面暴露命令式控制能力（重新加载和分享）。
        controller.reload = { scope.launch { reloadShareAction(shop, state, scene, path) } }
        controller.toShare = { action ->
            scope.launch { share(state, scope, scene, shop, path, context, action) }
        }
        // When a key changes, this runs before the new handlers are registered, so the no-ops last
        // only until the next effect rebinds the controller to the new inputs.
        onDispose {
            controller.reload = {}
            controller.toShare = {}
        }
    }
}

suspend fun reloadShareAction(shop: Shop?, state: ShareShopQrcodeState, scene: String, path: String) {
    val cached = state.qrCache1
    // A cache hit needs all five checks to pass: a cached entry, a non-blank state.url, and a
    // matching shop id, scene and path. A null shop is compared through the fallback on the right.
    // Changing only the path, for example, misses the cache and falls through to the two getQrcode
    // calls.
    if (
        cached != null &&
        state.url.isNotBlank() &&
        cached.shopID == (shop?.id ?: "") &&
        cached.scene == scene &&
        cached.path == path
    ) {
        // 链接参数没变时直接复用缓存。
        state.url1 = state.url
        state.currentShop = cached.shopPar
        state.url2 = cached.shop ?: ""
        state.currentShop2 = cached.par
        return
    }

    // The calls run one after the other, so the second starts only when the first has returned.
    // Only the first call's result is stored here; the return value of the second is not used by
    // this function.
    state.url1 = getQrcode(state, scene, shop, path, true)
    state.currentShop = shop
    getQrcode(state, scene, shop, path, false)
}

