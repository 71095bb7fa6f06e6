package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

/**
 * A 40dp white row where the location picker keeps its own width and the search bar takes whatever
 * remains.
 */
@Composable
private fun CitywideSearchHeader(
    location: String,
    search: String,
    onLocationClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(40.dp)
                .background(citywideCarsThemeColor("#FFFFFF")),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the end corners are rounded because the start side sits flush with the row's start.
        // The 15dp start inset matches the search bar's 15dp end inset.
        PressableRow(
            modifier = Modifier.fillMaxHeight(),
            shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            padding = PaddingValues(start = 15.dp, end = 5.dp),
            action = onLocationClick,
        ) {
            // An empty location falls back to the nationwide label
            Text(
                text = location.ifBlank { "全国" },
                color = citywideCarsThemeColor("#333333"),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // This arrow is decorative, so it has no content description and accessibility
            // services skip it.
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 2.dp).size(10.dp),
            )
        }
        // The 32dp bar inside the 40dp row leaves 4dp above and below it.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            hint = "快速搜索车辆",
            text = search,
            height = 32f,
            backgroundColor = citywideCarsThemeColor("#F0F0F0"),
            fontSize = 13f,
            hintFontSize = 13f,
            textColorBeforeChanged = citywideCarsThemeColor("#8B8B8B"),
            textColorAfterChanged = citywideCarsThemeColor("#272727"),
            iconColor = citywideCarsThemeColor("#8B8B8B"),
            autoFocus = false,
            onValueChanged = onSearchChange,
            onInputSubmit = onSearchSubmit,
            onInputBlur = onSearchBlur,
        )
    }
}

/**
 * Four equally weighted buttons sit over a hairline divider, and each one only forwards its click.
 */
@Composable
private fun CitywideSelectorBar(
    onTypeClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .height(40.dp)
                .background(citywideCarsThemeColor("#FFFFFF")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight gives the row whatever height is left after the 0.5dp divider, so the buttons get
        // 39.5dp of the 40dp bar.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer buttons hug the bar edges with the same 15dp inset as the header, rounding
            // only their inner corners.
            SelectorButton(
                text = "类型",
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                padding = PaddingValues(start = 15.dp, end = 5.dp),
                onClick = onTypeClick,
            )
            // The middle buttons keep SelectorButton's default shape and padding.
            SelectorButton(
                text = "车型",
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f),
                onClick = onBrandClick,
            )
            SelectorButton(
                text = "价格",
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f),
                onClick = onPriceClick,
            )
            SelectorButton(
                text = "筛选",
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
                padding = PaddingValues(start = 5.dp, end = 15.dp),
                onClick = onFilterClick,
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}
