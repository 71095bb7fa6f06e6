package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.Composable
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ColorPickerController
import cn.valrorio.common.components.ColorPickerPanel
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShopCarQueryParams
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Shop
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.components.ColorPickerOpenOptions
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import java.util.Calendar
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.nestedscroll.nestedScroll
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import cn.valrorio.common.services.displayService
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import cn.valrorio.shop.services.ShopCarBrandSelection
import org.json.JSONArray
import cn.valrorio.common.models.BusinessServiceItem
import org.json.JSONObject

@Composable
private fun EmptyStateRow(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().height(70.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(icon, null, tint = Ash, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Ash, fontSize = 14.sp)
    }
}

@Composable
private fun ShopStoreCard(car: ShopCar, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().appRipple(onClick = onClick).background(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(car.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.W700, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (car.compileYear > 0 || car.carInfo.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        // Year and info are joined only when non-blank. For example, 2019 and 2.0T
                        // gives 2019年/2.0T.
                        Text(listOf(if (car.compileYear > 0) "${car.compileYear}年" else "", car.carInfo).filter { it.isNotBlank() }.joinToString("/"), color = Stone, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(priceText(car.priceYuan), color = RedOrange, fontSize = 18.sp, fontWeight = FontWeight.W700, maxLines = 1)
                    if (carListTextValue(car.priceCurrent, car.priceDiscount).isNotBlank()) Text(carListTextValue(car.priceCurrent, car.priceDiscount), color = Stone, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                    if (carListTextValue(car.discountTxt, car.priceDiscountYuan).isNotBlank()) Text(carListTextValue(car.discountTxt, car.priceDiscountYuan), color = RedOrange, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp), maxLines = 1)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null mileage shows as --.
                Text(car.kilometer ?: "--", color = PriceText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(carListTextValue(car.deliveryTime, car.deliveryTxt), color = PriceText, fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            CarListTagRow(car)
        }
    }
}

@Composable
private fun CarListTagRow(car: ShopCar) {
    val tags = carListTags(car)
    // With no tags the row is not composed at all.
    if (tags.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        tags.forEach { tag ->
            Row(
                Modifier
                    .height(16.dp)
                    .background(carTagColor(tag).copy(alpha = 0.1f), RoundedCornerShape(100))
                    .padding(horizontal = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Line height equal to the font size keeps the text inside the 16dp chip.
                Text(tag, color = carTagColor(tag), fontSize = 9.sp, fontWeight = FontWeight.W500, lineHeight = 9.sp)
            }
        }
    }
}

@Composable
private fun SmoothStoreBottomLoading(
    text: String,
    status: SmoothListLoadStatus,
    done: Boolean,
    onLoadMore: () -> Unit
) {
    // Loading is checked before done, so a pending request shows the spinner. Idle and not done
    // renders nothing.
    when {
        status == SmoothListLoadStatus.Loading -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = RedOrange)
                    Spacer(Modifier.width(8.dp))
                    Text(text, color = Ash, fontSize = 13.sp)
                }
            }
        }
        status == SmoothListLoadStatus.Error -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                // In the error state, tapping the text retries through onLoadMore.
                Text(text, color = RedOrange, fontSize = 13.sp, modifier = Modifier.appRipple(onClick = onLoadMore).padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        done -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                Text(text, color = Ash, fontSize = 13.sp)
            }
        }
    }
}

private enum class CarListLocateTab(val index: Int, val title: String) {
    Market(0, "选车市场"),
    Nearby(1, "附近好车")
}

private fun autoContainerId(): Long? = null
