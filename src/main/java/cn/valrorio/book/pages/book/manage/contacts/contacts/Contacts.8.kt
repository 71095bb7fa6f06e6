package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

private val ContactWhite = Color.White

/**
 * When enabled is false the click is turned off, so onClick is never called; the label stays white
 * either way.
 */
@Composable
private fun ApplyButton(
    text: String,
    color: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(35.dp)
            .clip(RoundedCornerShape(2.dp))
            // Disabled buttons are greyed out instead of using the given color
            .background(if (enabled) color else colorResource(R.color.color_A9A9A9))
            .clickable(
                enabled = enabled,
                onClick = { onClick() }
            ),
        contentAlignment = Alignment.Center
    ) {
        // 文本内容
        Text(
            text = text,
            color = ContactWhite,
            fontSize = getDisplayService().getFontSize(15f).sp
        )
    }
}

@Composable
private fun RoleIntro(isOverview: Boolean, noData: Boolean, titleTextColor: Color) {
    // With no data the whole intro, title included, is skipped, so it takes up no space.
    if (noData) return
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp, bottom = 15.dp),
    ) {
        Text(
            text = "*账本成员系统身份简介*",
            modifier = Modifier.padding(bottom = 15.dp),
            color = titleTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        RoleIntroLine(
            "管理员",
            "简介：和账本创建人权限基本相同；",
            titleTextColor
        )
        // The partner text depends on isOverview: in overview it says members cannot be added or
        // removed, otherwise it says administrators can manage only a few of its permissions.
        RoleIntroLine(
            "合伙人",
            if (isOverview) "简介：默认可以看到此账本内所有信息（无法添加/删除账本成员）；"
            else "简介：默认可以看到此账本内所有信息（管理员只能管理其少量权限）；",
            titleTextColor
        )
        // In overview mode only the administrator and partner roles are listed; the employee line
        // is left out.
        if (isOverview.not()) {
            RoleIntroLine(
                "员工",
                "简介：默认只能看到库存车辆的基础信息（其他所有权限均需要管理员给予开通）。",
                titleTextColor
            )
        }
    }
}
