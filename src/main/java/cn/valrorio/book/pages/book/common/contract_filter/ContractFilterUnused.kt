/*
 * Adds contact rows to a LazyColumn for a contact filter. contractFilterPersonContentLazy adds one
 * tappable row per contact, with a mark icon, a bold title and a subtitle, and puts a colored line
 * under active ordinary customers when curId is positive. contractFilterPersonContentItems adds
 * either one empty-state item or a selectable row per contact, and then a trailing spacer item.
 * Both only add items to a LazyListScope, so the caller's LazyColumn sets the scrolling and the
 * layout.
 */
package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.BookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.services.BookServiceBookContact
import org.json.JSONArray

// Person list of another version (ContractFilterVH, display* fields, ordinary-customer tip, EmptyLayout,
// ContractFilterContactItemSelectable, ContractFilterSpace: no file holds them), moved here unchanged from ContractFilter.kt.
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.contractFilterPersonContentLazy(
    list: List<ContractFilterContact>,
    curId: Long,
    scope: LazyListScope,
    onItemClick: (ContractFilterContact) -> Unit,
) {
    // Items go into scope, not into the receiver, so a caller must pass the scope that should hold
    // them.
    scope.apply {

        // displayKey must be unique in the list, because LazyColumn rejects duplicate keys. Stable
        // keys keep each row's state attached to the same contact when the keyword filter changes
        // the list.
        itemsIndexed(list, key = { _, obj -> obj.displayKey }) { _, contact ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            onItemClick(contact)
                        }
                    )
                    .background(colorResource(R.color.color_FFFFFF)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 15dp spacer and the fixed 15dp icon box keep every name starting at the same
                // x position, whatever icon ContractFilterVH picks.
                Spacer(modifier = Modifier.width(15.dp))
                Box(
                    modifier = Modifier
                        .width(15.dp)
                ) {
                    //标记
                    val markStatus = ContractFilterVH(contact)
                    // The icon comes from markStatus.iconId; with a null contentDescription,
                    // accessibility services skip it as decoration.
                    Image(
                        painter = painterResource(markStatus.iconId),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )
                }

                //客户名
                Text(
                    text = contact.displayTitle,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = colorResource(R.color.color_363636),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f, false)
                        .fillMaxHeight()
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                )

                //手机号
                Text(
                    text = contact.displaySubtitle,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = colorResource(R.color.color_494848),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 15.dp),
                )
            }

            // Both conditions must hold, so with curId 0 no row gets the line; the is check also
            // lets isActiveCustomer be read.
            if (curId > 0L && contact is ContractFilterOrdinaryCustomer && contact.isActiveCustomer) {
                // The line sits inside the same list item, under the Row, so it scrolls and is
                // keyed together with its contact.
                LabLine(
                    lineColor = colorResource(R.color.color_D2F0D5),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * A row counts as selected when its userId equals selectedUserId, so every contact sharing that id
 * shows as selected, and an id with no match selects none.
 */
private fun LazyListScope.contractFilterPersonContentItems(
    items: List<ContractFilterContact>,
    selectedUserId: Long,
    onContactSelected: (ContractFilterContact) -> Unit
) {
    // An empty list gets one empty-state item in place of rows.
    if (items.isEmpty()) {
        item(key = "empty") {
            EmptyLayout()
        }
    } else {
        // contentItemKey gets each index and contact and must return a key that is unique in the
        // list.
        itemsIndexed(
            items = items,
            key = ::contentItemKey
        ) { _, contact ->
            ContractFilterContactItemSelectable(
                item = contact,
                selected = selectedUserId == contact.userId,
                onClick = {
                    onContactSelected(contact)
                }
            )
        }
    }

    // The spacer follows both the empty state and the contact rows.
    item(key = "person-space") {
        // The fixed keys "empty" and "person-space" must not match any key that contentItemKey
        // returns, because LazyColumn rejects duplicate keys.
        ContractFilterSpace()
    }
}

