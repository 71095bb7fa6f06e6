/*
 * Builds the poster-sharing screen for a shop by keeping one state object, one controller and one
 * coroutine scope for the component's whole lifetime and handing callbacks to
 * ShareShopPosterContent. Data flows from the state into the content, and user actions flow back
 * through the handlers. Some handlers write to the state directly, such as the introduce text.
 * Others launch suspend work in the remembered scope, such as loading an introduce by index.
 * Raising state.refreshKey rebuilds the content subtree, while the state, controller and scope
 * stay the same objects.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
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
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import android.content.Context
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.shop.services.shopPosterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import cn.valrorio.common.models.PosterInfo
import cn.valrorio.common.models.PosterStyle
import cn.valrorio.common.models.ShopPosterCategory
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.roundToInt
import cn.valrorio.common.services.userService
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import androidx.compose.runtime.State
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.models.asLong

/**
 * Every parameter has a default, so the component can be placed with no arguments: shop and
 * tabShop default to null, id54 to false and closeAction to a no-op. Passing a different shop,
 * tabShop, id54 or closeAction gives each handler that lists it as a remember key a new identity.
 * ShareShopPosterContent then receives a changed parameter and recomposes with it.
 */
@Composable
fun ShareShopPosterComponent(modifier: Modifier = Modifier, shop: Shop? = null, tabShop: String? = null, id54: Boolean = false, closeAction: (String, Any?) -> Unit = { _, _ -> }) {
    // State and controller are remembered outside the key block, so a refreshKey change rebuilds
    // the content but keeps this same state and controller.
    val state = remember { ShareShopPosterState() }
    // Remembered with no keys, so this is the same controller instance for as long as the
    // component stays composed. Handlers that list controller as a remember key therefore never
    // change identity because of it; for example, onType is built once and reused on every
    // recomposition.
    val controller = remember { ShareShopPosterController() }
    // Taken outside the key block, so a refreshKey change does not cancel the scope. An introduce
    // load started by onSetIntroduce keeps running across a refresh and writes into the same
    // state. All such work is cancelled only when this component leaves the composition.
    val scope = rememberCoroutineScope()
    // Recreate the whole content whenever the state asks for a refresh.
    key(state.refreshKey) {
        // Each handler is wrapped in remember so its identity stays the same across recompositions
        // and changes only when one of its listed keys changes. Typed introduce text is cut to its
        // first 2000 characters, so pasting 2500 keeps only 2000. Market actions are shown only
        // when the current shop is not a market shop.
        ShareShopPosterContent(
            state = state,
            modifier = modifier,
            showMarketActions = !state.currentShop.isMarketShop(),
            onIntroduceChange = remember { { state.introduce = it.take(2000) } },
            onType = remember(controller) { ::onType },
            onPosterClick = remember(scope, shop, tabShop, id54, controller, closeAction) { ::onPosterClick },
            onPosterLongClick = remember(scope, shop, controller) { ::onPosterLongClick },
            onTakePoster = remember(shop, closeAction) { ::onTakePoster },
            onPrice = remember(scope, shop, tabShop) { ::onPrice },
            onShop = remember(shop, closeAction) { ::onShop },
            onSetIntroduce = remember(scope, shop) { { index -> scope.launch { state.loadIntroduce(shop, index) } } },
            onModifyIntroduce = remember(closeAction, shop) { ::onModifyIntroduce },
            onChangeIntroduce = remember { ::onChangeIntroduce },
            onCopyIntroduce = remember { { copyIntroduce(true) } },
        )
    }
}

