package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService

/**
 * Stateless panel: the keyword, the list state and every pick are owned by the caller, so the
 * scroll position and the typed text live outside this function.
 */
@Composable
private fun ContractFilterPersonContent(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    brandEvent: String,
    contacts: List<ContractFilterContact>,
    curId: Long,
    listState: LazyListState,
    onBrandPick: () -> Unit,
    onSelectClick: (ContractFilterContact) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed 45dp header. The search bar takes weight 1f, so it fills the whole row when the
        // brand picker is hidden.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            //搜索
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                placeholder = "快速搜索",
                value = keyword,
                onValueChange = onKeywordChange,
            )

            //品牌车系
            if (brandEvent.isNotBlank()) {
                // The brand picker is drawn only for a non-blank brandEvent. Padding comes after
                // clickable, so the 15dp margins on each side are part of the touch area.
                Row(
                    modifier = Modifier
                        .height(35.dp)
                        .clickable(
                            onClick = { onBrandPick() }
                        )
                        .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "品牌车系",
                        color = colorResource(R.color.color_454545),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold
                    )

                    Image(
                        painter = painterResource(R.drawable.book_down),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 3.dp)
                            .size(12.dp)
                    )
                }
            }

        }

        // weight(1f) gives the list whatever height is left below the header, and the list scrolls
        // inside that space.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState,
            horizontalAlignment = Alignment.Start,
        ) {
            // The LazyColumn scope is passed both as the receiver and as scope. The rows are
            // emitted into scope.
            contractFilterPersonContentLazy(
                list = contacts,
                curId = curId,
                scope = this,
                onItemClick = onSelectClick,
            )
        }
    }
}

/**
 * Single-line clickable label. Selection switches both the colour and the weight, and long titles
 * end in an ellipsis.
 */
@Composable
private fun Text(
    title: String,
    onClick: () -> Unit,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // indication = null removes the press ripple. The interaction source is remembered so it stays
    // the same across recompositions.
    Text(
        text = title,
        color = if (isSelected) colorResource(R.color.color_383838) else colorResource(R.color.color_929292),
        fontSize = getDisplayService().getFontSize(14f).sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(top = 10.dp, bottom = 10.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun LabLine(
    lineColor: Color,
    modifier: Modifier = Modifier,
) {
    // A dashed rule with a centred label. The label's white background covers the dashes behind
    // it, so the line looks broken around the text.
    Box(
        modifier = modifier.height(10.dp)
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Dash and gap lengths are 6 raw pixels, not dp, so they look shorter on denser
            // screens. Only this pathEffect is used; the width is passed to drawLine again.
            val stroke = Stroke(
                width = 0.5.dp.toPx(),             // 线宽
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(6f, 6f)           // 虚线、间隔长度
                )
            )

            // The line is drawn at half the 10dp box height, so it sits on the label's vertical
            // centre.
            drawLine(
                color = lineColor,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = 0.5.dp.toPx(),
                pathEffect = stroke.pathEffect
            )
        }

        // 文本移动到中间
        Text(
            text = "新添加的客户",
            color = colorResource(R.color.color_242424),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.Center)  // 关键：文本居中
                .background(Color.White)
                .padding(horizontal = 10.dp)  // 文本两侧留点空
        )
    }
}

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

            if (curId > 0L && contact is ContractFilterOrdinaryCustomer && contact.isActiveCustomer) {
                stickyHeader(key = "${contact.displayKey}-tip") {
                    item {
                        LabLine(
                            lineColor = colorResource(R.color.color_D2F0D5),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }
}
