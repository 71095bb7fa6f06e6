package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.finance.R

@Composable
private fun SubjectsSettingScreen(
    title: String,
    keyword: String,
    tabs: List<SettingTabItem>,
    currentTabIndex: Int,
    pagerStatePage: Int,
    safeAreaBottom: Dp,
    type: Int,
    name: String,
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onKeywordFocus: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top-bar save text appears only while hasUnsavedChanges is true, and it runs the same
        // onSave as the bottom action.
        NavBar(
            title = title,
            onLeftClick = onBack,
            rightContent = { SaveTextButton(onSave) },
            showRightContent = hasUnsavedChanges,
            onSave = onSave
        )

        SearchRow(
            keyword = keyword,
            onKeywordFocus = onKeywordFocus,
            onKeywordChange = onKeywordChange,
            onKeywordSubmit = onKeywordSubmit
        )

        // weight(1f) gives the tabs and pager all height left between the search row and the
        // bottom save action, so that action stays pinned to the bottom whatever the pager holds.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SettingTabs(
                tabs = tabs,
                currentTabIndex = currentTabIndex,
                pagerStatePage = pagerStatePage,
                onTabClick = onTabClick
            )

            // Invoked in this inner ColumnScope, so the pager can use weight itself.
            pager()
        }

        // Rendered regardless of hasUnsavedChanges, so saving is always reachable here.
        // safeAreaBottom is handed on for the bottom inset.
        BottomSaveAction(
            safeAreaBottom = safeAreaBottom,
            onSave = onSave
        )
    }
}

@Composable
private fun SaveTextButton(onClick: () -> Unit) {
    PressableBox(
        modifier = Modifier
            .height(40.dp)
            .padding(end = 15.dp),
        onClick = onClick
    ) {
        Text(text = "保存", fontSize = 14.sp, color = colorResource(R.color.white))
    }
}
