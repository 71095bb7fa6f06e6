package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

@Composable
private fun ThirdpartyBottomBar(
    showPreviewMode: Boolean,
    showBottomButtons: Boolean,
    isModify: Boolean,
    bindButtonText: String,
    isBind: Boolean,
    onDelete: () -> Unit,
    onBind: () -> Unit,
    onSaveOnly: () -> Unit,
    onSaveAndBind: () -> Unit,
    onCancel: () -> Unit,
    onSaveModify: () -> Unit
) {
    // Branch order matters. Preview mode wins only when buttons are shown, and if
    // showBottomButtons is false no bar is drawn at all, whatever the other flags.
    when {
        showPreviewMode && showBottomButtons -> {
            ThirdpartyBottomContainer {
                // The left button is fixed at 112.5dp, and the weighted right button takes the
                // rest after the spacer.
                ThirdpartyActionButton(
                    "删除",
                    colorResource(R.color.color_A9A9A9),
                    Modifier.width(112.5.dp),
                    onDelete
                )
                Spacer(modifier = Modifier.width(15.dp))
                ThirdpartyActionButton(
                    bindButtonText,
                    colorResource(R.color.color_C40000),
                    Modifier.weight(1f),
                    onBind
                )
            }
        }

        showBottomButtons -> {
            if (isModify) {
                ThirdpartyBottomContainer {
                    ThirdpartyActionButton(
                        "取消",
                        colorResource(R.color.color_A9A9A9),
                        Modifier.width(112.5.dp),
                        onCancel
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    ThirdpartyActionButton(
                        "保存",
                        colorResource(R.color.color_C40000),
                        Modifier.weight(1f),
                        onSaveModify
                    )
                }
            } else {
                ThirdpartyBottomContainer {
                    // Both buttons have weight 1f, so they split the width left after the 20dp
                    // spacer equally.
                    ThirdpartyActionButton(
                        "仅保存",
                        colorResource(R.color.color_F68B00),
                        Modifier.weight(1f),
                        onSaveOnly
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    ThirdpartyActionButton(
                        "保存并绑定此报告",
                        colorResource(R.color.color_C40000),
                        Modifier.weight(1f),
                        onSaveAndBind
                    )
                }
            }
        }
    }
}

@Composable
private fun ThirdpartyBottomContainer(
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            content()
        }
    }
}
