package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Image grid section: a padded column that holds a constraint-aware box
// whose content is drawn by the grid content helper.
@Composable
private fun SaleImageGrid(
    images: List<String>,
    canEdit: Boolean,
    onChoose: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit
) {
    // Background is applied before padding, so the white fill also covers the padded margin.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 10.dp)
    ) {
        // Filling the width makes this box's maxWidth the column width less the 15dp padding on
        // each side, so the grid is measured against the usable width.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The BoxWithConstraints scope is passed explicitly so the helper can read these
            // measured constraints.
            SaleImageGridContent(
                canEdit = canEdit,
                images = images,
                onChoose = onChoose,
                onPreview = onPreview,
                onDelete = onDelete,
                boxScope = this@BoxWithConstraints
            )
        }
    }
}
