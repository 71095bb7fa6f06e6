package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R

// Selected-filter bar: the selected tags in a horizontal scroller with a clear button.
@Composable
private fun ShopCarsSelectedFilterBar(
    selectedList: List<ShopFilterSelectedItem>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearSelectedClick: () -> Unit
) {
    // Keeps each entry's index in selectedList, so removal targets the source position even when
    // blank entries are dropped; an entry at 0 with only blank values and a valid one at 1 gives a
    // tag that reports 1.
    val items = selectedList.mapIndexedNotNull { index, item ->
        val values = item.value.map { it.trim() }.filter { it.isNotBlank() }
        if (values.isEmpty()) {
            null
        } else {
            index to item.copy(value = values)
        }
    }
    // With no non-blank values the whole bar is omitted, not shown empty.
    if (items.isEmpty()) return

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The 30.dp end padding matches the clear button's width, so the last tag can scroll clear
        // of it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(end = 30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { (index, item) ->
                ShopCarsSelectedTag(
                    item = item,
                    onClick = { onRemoveSelectedClick(index) }
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
        }

        // Declared after the scroller so it draws on top; its background hides tags passing
        // underneath.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(30.dp)
                .height(30.dp)
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(onClick = onClearSelectedClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(14.dp)
            )
        }
    }
}
