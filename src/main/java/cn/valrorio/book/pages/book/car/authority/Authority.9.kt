package cn.valrorio.book.pages.book.car.authority

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R

@Composable
private fun AuthorityTitleColumn(rows: List<AuthorityRowConfig?>) {
    Column(
        modifier = Modifier
            .width(titleColumnWidth())
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Null entries are section separators and are not numbered.
        var displayIndex = 0
        rows.forEachIndexed { index, row ->
            if (row == null) {
                // A separator is a 3dp full-width strip with no border and no number.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(colorResource(R.color.color_F0F0F0)),
                )
            } else {
                // Incremented before drawing, so numbering starts at 1 and skips separators; for
                // [A, null, B] the labels are 1 and 2.
                displayIndex++
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight(row.title))
                        .background(colorResource(R.color.color_FFFFFF))
                        .authorityCellBorder(
                            borderColor = colorResource(R.color.color_DCDCDC),
                            end = shouldShowAuthorityThinDivider(rows, index),
                            bottom = true,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Placed at the top-start corner over the centred content; the 15dp start
                    // padding on the title column keeps right-aligned titles clear of it.
                    Text(
                        text = displayIndex.toString(),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 4.dp, top = 2.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 15.dp, end = 10.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            text = row.title,
                            color = colorResource(R.color.color_333333),
                            fontSize = 11.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 14.sp,
                        )
                        // The first two rows carry an extra subtitle line.
                        if (index == 0 || index == 1) {
                            // Held to one clipped line with no wrapping, so a narrow column cuts
                            // the text instead of adding a line to the row.
                            Text(
                                text = "(基础信息+车辆照片)",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 2.dp),
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = 8.sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Clip,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
