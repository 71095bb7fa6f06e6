package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShareCarMappedData

/**
 * This composable is stateless. The description text, the list scroll state and every click
 * outcome are owned by the caller and passed in.
 */
@Composable
fun shareCarPosterComponentContent(
    modifier: Modifier,
    list: List<Any>,
    state: LazyListState,
    data: ShareCarMappedData,
    index: Int,
    onItemClick: (Any) -> Unit,
    onItemLongClick: (Any) -> Unit,
    onBlurPriceClick: () -> Unit,
    showFirstPayButton: Boolean,
    onFirstPayClick: () -> Unit,
    onChangePhotoClick: () -> Unit,
    showConfigButton: Boolean,
    onChangeConfigClick: () -> Unit,
    onBatchDownloadClick: () -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    onCustomHeaderClick: () -> Unit,
    onCustomHeaderLongClick: () -> Unit,
    onCustomFooterClick: () -> Unit,
    onCustomFooterLongClick: () -> Unit,
    onChangeCopyClick: () -> Unit,
    onCopyTextClick: () -> Unit,
) = Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // Photo strip
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0))
            .padding(top = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With no photos a placeholder replaces the row, so `state` is not attached to any list
        // until items exist.
        if (list.isEmpty()) {
            ShareCarPosterEmpty()
        } else {
            // The content lambda is remembered on list, data, index and both item callbacks, so
            // LazyRow gets the same lambda instance across recompositions and rebuilds its items
            // only when one of those keys changes. A new callback instance passed in by the caller
            // also counts as a change.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(238.dp),
                state = state,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                content = remember(list, data, index, onItemClick, onItemLongClick) {
                    {
                        // The LazyListScope receiver is passed on explicitly as `this`, because
                        // posterPhotoRowItems takes it as a parameter rather than being an
                        // extension.
                        posterPhotoRowItems(
                            list,
                            data,
                            index,
                            onItemClick,
                            onItemLongClick,
                            this
                        )
                    }
                }
            )
        }
        // Action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 2.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                PosterActionButton(
                    s = "模糊标价",
                    onClick = onBlurPriceClick
                )
                if (showFirstPayButton) {
                    // Every button after the first has 10dp start padding. The first button is
                    // always shown, so optional buttons like this one always have a predecessor
                    // and the gaps stay even.
                    PosterActionButton(
                        s = "显示首付",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onFirstPayClick
                    )
                }
                PosterActionButton(
                    s = "更换照片",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onChangePhotoClick
                )
                if (showConfigButton) {
                    // The same spacing rule applies here. The row scrolls horizontally, so extra
                    // buttons overflow sideways instead of wrapping.
                    PosterActionButton(
                        s = "更换配置",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onChangeConfigClick
                    )
                }
                PosterActionButton(
                    s = "批量下载",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onBatchDownloadClick
                )
            }
        )
    }
    // Description input
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 16.dp, end = 15.dp)
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // onChange is remembered on onDescriptionChange so the field keeps a stable callback
        // across recompositions. It is rebuilt only when the caller passes a different handler.
        PosterTextField(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            s = description,
            hint = "填写车辆介绍...",
            size = 13f,
            color = R.color.color_000000,
            onChange = remember(onDescriptionChange) {
                { forwardDescriptionChange(onDescriptionChange, it) }
            }
        )
    }
    // Copy action buttons
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 14.dp, end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom,
        content = {
            PosterActionGroup(
                s = "自定义首段",
                hint = "长按自定义模板",
                onClick = onCustomHeaderClick,
                onLongClick = onCustomHeaderLongClick
            )
            PosterActionGroup(
                s = "自定义尾段",
                modifier = Modifier.padding(start = 10.dp),
                hint = "长按自定义模板",
                onClick = onCustomFooterClick,
                onLongClick = onCustomFooterLongClick
            )
            PosterActionGroup(
                s = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onChangeCopyClick
            )
            PosterActionGroup(
                s = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyTextClick
            )
        }
    )
}
