package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar

// Page body: nav bar, settings toggles, contact header, and the title column
// beside the permission matrix. Header and matrix share one scroll state.
@Composable
private fun CustomerPermissionContent(
    modifier: Modifier,
    isAutoBack: Boolean,
    isAddSamePhone: Boolean,
    contacts: List<CustomerPermissionContact>,
    enabled: Boolean,
    onBack: () -> Unit,
    onAutoBackClick: () -> Unit,
    onSamePhoneClick: () -> Unit,
    onApproverClick: (CustomerPermissionContact) -> Unit,
    onToggleClick: (CustomerPermissionContact, CustomerPermissionKey) -> Unit
) {
    val bgWhite = colorResource(id = R.color.color_FFFFFF)
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val headerScrollState = rememberScrollState()
    val bodyScrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bgWhite),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "管理客户权限", onBack = onBack)

        // The same enabled flag gates both the settings toggles and the matrix, so while it is
        // false nothing on the page can be changed.
        SettingsPanel(
            isAutoBack = isAutoBack,
            isAddSamePhone = isAddSamePhone,
            enabled = enabled,
            onAutoBackClick = onAutoBackClick,
            onSamePhoneClick = onSamePhoneClick
        )

        PermissionHeader(
            contacts = contacts,
            scrollState = headerScrollState,
            color = lineColor
        )

        // weight(1F) gives this Row only the height left below the nav bar, settings and header.
        // Those three therefore stay fixed while only the rows below scroll vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F)
                .background(bgWhite)
                .verticalScroll(bodyScrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val rows = CustomerPermissionRows
            // The title column sits inside the same vertically scrolled Row as the matrix, so each
            // row label stays level with its matrix row.
            PermissionTitleColumn(rows = rows, color = lineColor)
            // Passing headerScrollState rather than bodyScrollState is what keeps the matrix and
            // header positions locked. bodyScrollState already drives the Row's vertical scroll,
            // so reusing it here would tie the two axes together.
            PermissionMatrix(
                modifier = Modifier.weight(1F),
                contacts = contacts,
                rows = rows,
                scrollState = headerScrollState,
                color = lineColor,
                enabled = enabled,
                onApproverClick = onApproverClick,
                onToggleClick = onToggleClick
            )
        }
    }
}

@Composable
private fun SettingsPanel(
    isAutoBack: Boolean,
    isAddSamePhone: Boolean,
    enabled: Boolean,
    onAutoBackClick: () -> Unit,
    onSamePhoneClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingToggleRow(
            text = "接待公共客户24小时内未添加跟进记录，将自动返回至公共客户里",
            checked = isAutoBack,
            enabled = enabled,
            topSpacing = 0.5.dp,
            onToggle = onAutoBackClick
        )
        SettingToggleRow(
            text = "允许新建相同手机号的客户",
            checked = isAddSamePhone,
            enabled = enabled,
            topSpacing = 5.dp,
            onToggle = onSamePhoneClick
        )
    }
}
