package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.services.displayService
import kotlin.collections.mapOf
import kotlin.Unit

@Composable
private fun LoanCompanyEmptyContent(
    showAddButton: Boolean,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "暂无车贷公司",
            modifier = Modifier.padding(top = 75.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )

        if (showAddButton) {
            // The 75dp gap only appears with the button; without it, the text keeps just its own
            // 75dp top padding.
            Spacer(modifier = Modifier.height(75.dp))
            LoanCompanyAddButton(onClick = onAddClick)
        }
    }
}

@Composable
private fun LoanCompanyAddButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .height(44.dp)
            .background(
                color = colorResource(id = R.color.color_C40000),
                shape = RoundedCornerShape(22.dp)
            )
            .clickable(onClick = { onClick() }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(17.5.dp),
            colorFilter = ColorFilter.tint(Color.White)
        )
        Text(
            text = "添加常用车贷公司",
            color = Color.White,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun BookCustomItem.toLoanCompanyItem(): LoanCompanyItem {
    return LoanCompanyItem(
        id = id,
        itemName = displayName,
        remarks = remarks,
        sort = sort
    )
}

private fun LoanCompanyItem.toRouteMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "itemName" to itemName,
        "name" to itemName,
        "remarks" to remarks,
        "sort" to sort
    )
}

private fun LoanCompanyBookData.toRouteMap(): Map<String, Any> {
    return mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "customItem" to customItem
    )
}

// Route params may arrive nested under "param" or "data"; use the nested map only when the top level has no known keys.
private fun Map<String, Any>.unwrapLoanCompanyRouteParams(): Map<String, Any> {
    val paramMap = get("param").asLoanCompanyMap()
    val dataMap = get("data").asLoanCompanyMap()
    return when {
        // Top-level keys take precedence, so a nested "param" or "data" map is ignored whenever
        // the outer map already has any recognised key.
        hasLoanCompanyRouteKeys() -> this
        // "param" is checked before "data", so if both carry route keys the "param" map wins; if
        // neither does, the original map is returned unchanged.
        paramMap != null && paramMap.hasLoanCompanyRouteKeys() -> paramMap
        dataMap != null && dataMap.hasLoanCompanyRouteKeys() -> dataMap
        else -> this
    }
}

/**
 * Only the presence of a key counts, not its value. A single match among these seven makes the map
 * count as route params.
 */
private fun Map<String, Any>.hasLoanCompanyRouteKeys(): Boolean {
    return containsKey("item") ||
            containsKey("value") ||
            containsKey("name") ||
            containsKey("callbackId") ||
            containsKey("event") ||
            containsKey("book") ||
            containsKey("bookId")
}
