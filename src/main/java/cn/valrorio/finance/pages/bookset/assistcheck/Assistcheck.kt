/*
 * Shows a menu screen with a navigation bar above three tappable rows, each passing a fixed route
 * string and an empty argument map to the caller's onNavigate callback. BooksetAssistcheckPage
 * builds the row list once and lays it out below the bar. AssistcheckMenuRow draws each row and
 * tracks its own press state to swap the background colour. Back and forward navigation both go
 * through the callbacks passed in.
 */
package cn.valrorio.finance.pages.bookset.assistcheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * These strings go to onNavigate unchanged and the caller resolves them, so editing one changes
 * where its row leads.
 */
private const val ROUTE_ASSISTCHECK_LIST = "pages/bookset/assistcheck/components/list/list"
private const val ROUTE_ASSISTCHECK_SUBJECT = "pages/bookset/stat/assistcheck/acsubject"
private const val ROUTE_ASSISTCHECK_BALANCE = "pages/bookset/stat/assistcheck/assistcheck"

@Composable
fun BooksetAssistcheckPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // remember keeps one list across recompositions, so it is built only on first composition.
    val menuItems = remember {
        listOf(
            AssistcheckMenuItem("辅助核算项目", ROUTE_ASSISTCHECK_LIST),
            AssistcheckMenuItem("辅助核算项目明细账", ROUTE_ASSISTCHECK_SUBJECT),
            AssistcheckMenuItem("辅助核算项目余额表", ROUTE_ASSISTCHECK_BALANCE),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "辅助核算",
            onBackClick = onBack
        )
        // weight(1f) gives this column all the height left below the NavBar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            for (item in menuItems) {
                // Rows appear in list order, and each click lambda captures its own item's route.
                AssistcheckMenuRow(
                    title = item.title,
                    onClick = { onNavigate(item.route, emptyMap()) }
                )
            }
        }
    }
}

@Composable
private fun AssistcheckMenuRow(title: String, onClick: () -> Unit) {
    // The same remembered source is handed to clickable, so collectIsPressedAsState sees its
    // presses; with indication set to null, the background swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val bgColor = if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(bgColor)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // weight(1f) lets the row take the 45dp height minus the divider's 0.5dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) with one ellipsized line keeps a long title from pushing the icon out of
            // the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(R.color.color_333333),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 12.dp)
            )
        }
        // Drawn inside every row, so a divider also follows the last entry.
        HorizontalDivider(
            color = colorResource(R.color.color_DCDCDC),
            thickness = 0.5.dp
        )
    }
}
