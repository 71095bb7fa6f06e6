/*
 * Draws a five-column grid of square tiles: uploaded images first, then pending uploads, then an
 * add tile in the cell right after the last item. All tiles share one flat index, and each cell
 * checks which of the three ranges its index falls in. Preview and delete receive an index into
 * images. Retry receives the pending item itself. Tile size is computed from the width the parent
 * allows.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

@Composable
fun DailyReliableImageGrid(
    images:List<String>,
    pendingImages:List<DailyPendingImage>,
    canEdit:Boolean,
    onChoose:()->Unit,
    onDelete:(Int)->Unit,
    onPreview:(Int)->Unit,
    onRetry:(DailyPendingImage)->Unit,
){
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(start=15.dp,end=15.dp,top=5.dp,bottom=10.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
        BoxWithConstraints(Modifier.fillMaxWidth()){
            // Five tiles and four 8dp gaps fill the width exactly, e.g. a 360dp width gives
            // (360-32)/5 = 65.6dp per tile.
            val itemSize=(maxWidth-8.dp*4)/5
            val total=images.size+pendingImages.size
            // an extra slot for the add button while fewer than 10 images
            val showAdd=total<10
            // Rounds up to whole rows, e.g. 3 images, 2 pending and the add slot make 6 cells, so
            // (6+4)/5 = 2 rows; 10 items with no add slot also give 2.
            val rows=(total+(if(showAdd)1 else 0)+4)/5
            Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
                repeat(rows){row->
                    Row(Modifier.fillMaxWidth().padding(top=if(row==0)0.dp else 8.dp),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                        // Columns past the last used index emit nothing, so the final row can be
                        // short.
                        repeat(5){col->
                            val idx=row*5+col
                            // Uploaded images hold the lowest indices, so idx is also their
                            // position in images for the preview and delete callbacks.
                            if(idx<images.size){
                                Box(Modifier.size(itemSize).clip(RoundedCornerShape(4.dp)),contentAlignment=Alignment.TopEnd){
                                    ImageThumb(images[idx],Modifier.clickable{onPreview(idx)},itemSize,itemSize)
                                    // The delete badge sits in the top-end corner and is shown
                                    // only while editing.
                                    if(canEdit)Image(painter=painterResource(R.drawable.delete_red),contentDescription=null,modifier=Modifier.size(17.5.dp).clickable{onDelete(idx)},contentScale=ContentScale.Fit)
                                }
                            }else if(idx<total){
                                // Pending items come after the uploaded ones, e.g. with 3 images,
                                // idx 4 maps to pendingImages[1].
                                val item=pendingImages[idx-images.size]
                                Box(Modifier.size(itemSize).clip(RoundedCornerShape(4.dp)),contentAlignment=Alignment.TopStart){
                                    ImageThumb(item.source,Modifier,itemSize,itemSize)
                                    // The overlay takes taps only when the upload failed, so
                                    // in-progress tiles ignore clicks.
                                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha=0.6f)).clickable(enabled=item.failed){onRetry(item)},contentAlignment=Alignment.Center){
                                        // Failed items show a two-line message and others show
                                        // their progress percentage, with sizes scaled by the
                                        // display service.
                                        Text(if(item.failed) "上传失败\n点击重试" else "${item.progress}%",color=Color.White,fontSize=getDisplayService().getFontSize(if(item.failed)12.5f else 16f).sp,textAlign=TextAlign.Center,lineHeight=getDisplayService().getFontSize(if(item.failed)14.5f else 18f).sp)
                                    }
                                }
                            }else if(idx==total && showAdd){
                                // The add tile is still drawn when editing is off but does not
                                // respond to taps.
                                Image(painter=painterResource(R.drawable.upload_img),contentDescription=null,modifier=Modifier.size(itemSize).clickable(enabled=canEdit,onClick=onChoose),contentScale=ContentScale.Fit)
                            }
                        }
                    }
                }
            }
        }
    }
}
