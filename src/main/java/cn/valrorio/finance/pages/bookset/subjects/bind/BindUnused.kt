// Kept out of the build (build/sources/finance.txt): a second BoundSubjectLine of another version (a font
// icon by resource id); BindSubRow uses the one in Bind.kt.
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

/**
 * One right-aligned bound-subject entry: link icon, then text on one line with ellipsis.
 */
@Composable
private fun BoundSubjectLine(
    text: String,
    bound: Boolean,
    iconRes: Int
) {
    // The row fills the width so that Arrangement.End can push the icon and the text against the
    // right edge. CenterVertically lines the small icon up with the middle of the text line.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // The icon is drawn at 10dp. Its tint resource depends only on bound, so bound and unbound
        // entries share one icon and differ in colour alone. The two trailing nulls are passed
        // through to the project Icon as they stand.
        Icon(iconRes, 10.dp, colorResource(if (bound) R.color.c_1677FF else R.color.color_8B8B8B), null, null)
        // With softWrap off, the text breaks only at explicit newlines, so maxLines = 2 limits
        // that case and Ellipsis cuts off the end of an over-long line. The size comes from
        // displayService for a base of 12, and the 6dp start padding keeps the text clear of the
        // icon.
        Text(text, Modifier.padding(start = 6.dp), colorResource(R.color.color_000000), fontSize = displayService.getFontSize(12f).sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2)
    }
}
