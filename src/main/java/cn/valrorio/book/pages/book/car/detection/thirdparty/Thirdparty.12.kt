package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 *  PDF上传
 */
@Composable
private fun ThirdpartyPdfTab(pdfUrl:String, onUploadPdf:()->Unit, onDeletePdf:()->Unit, modifier: Modifier = Modifier){
    Column(modifier = modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally){
        Box( contentAlignment = Alignment.TopEnd,modifier = Modifier.padding(top = 37.5.dp) ){
            // The card is 0.4667 of the parent's width, for example 168dp in a 360dp-wide column.
            Column(modifier = Modifier
                .fillMaxWidth(0.4667f)
                .height(175.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable {
                    // The whole card stays clickable after a PDF is uploaded, so tapping it
                    // uploads a replacement.
                    clickPdfUpload(onUploadPdf)
                },verticalArrangement = Arrangement.Center,horizontalAlignment = Alignment.CenterHorizontally){
                // A blank or whitespace-only pdfUrl counts as "nothing uploaded". Both this check
                // and the delete-button check must use the same test.
                if (pdfUrl.isNotBlank()) {
                    //pdf
                    Image(painter = painterResource(id = R.drawable.pdf_icon), contentDescription = null, modifier = Modifier
                        .size(55.dp)
                        .padding(bottom = 10.dp))
                    Text("已上传",color= colorResource(R.color.color_279F45),fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
                    Text("点击重新上传",color= colorResource(R.color.color_000000),fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                } else {
                    Image(painter = painterResource(id = R.drawable.add), contentDescription = null, modifier = Modifier.size(30.dp))
                    Text("上传检测报告",color= colorResource(R.color.color_000000),fontSize = getDisplayService().getFontSize(14f).sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 15.dp))
                }
            }
            // The delete button is declared after the card, so it draws on top of the card's
            // top-right corner and takes taps there instead of the upload click. It only appears
            // when pdfUrl is not blank.
            if (pdfUrl.isNotBlank()) {
                // The 32.5dp tap area is larger than the 22.5dp icon, which makes the small corner
                // button easier to hit.
                Box(modifier = Modifier.size(32.5.dp).clickable {
                    clickPdfDelete(onDeletePdf)
                }, contentAlignment = Alignment.Center){
                    Image(painter = painterResource(id = R.drawable.delete_red), contentDescription = null,
                        modifier = Modifier.size(22.5.dp))
                }
            }
        }
    }
}
