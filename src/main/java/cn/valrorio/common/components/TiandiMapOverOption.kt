package cn.valrorio.common.components

//天地图圆形覆盖物, 矩形覆盖物 描述的基本类型
data class TiandiMapOverOption(
  val type: String,      //类型 circle, rectangle
  val color: String? = null,      //颜色
  val weight: Int? = null,      //外轮廓宽度
  val opacity: Double? = null,    //外轮廓透明度
  val fillColor: String?= null,   //背景颜色
  val fillOpacity: Double? = null,  //背景透明度
  val lineStyle: String? = null,    //轮廓线类型, 短线'dashed', 虚线'dotted', 实线'solid'
  val rad: Double? = null,          //圆圈半径
  val lon: Double? = null,          //圆圈圆心 经度
  val lat: Double? = null,          //圆圈圆心 纬度
  val points: List<List<Double>>? = null,     //覆盖物坐标数组
  val leftTop: List<Double>? = null,                 // 文本覆盖物左上角位置
  val rightBottom: List<Double>? = null,             // 文本覆盖物右下角位置
  val text: String? = null,          //开启圆形文本覆盖物模式 文本内容
  val content: String? = null,       //圆形文本覆盖物内容
  val offsetX: Int? = null,          //圆形文本覆盖物偏移x
  val offsetY: Int? = null,          //圆形文本覆盖物偏移y
  val autoPanPaddingX: Int? = null,  //覆盖物资源显示时, 缓冲水平
  val autoPanPaddingY: Int? = null,  //覆盖物资源显示时, 缓冲垂直
  val click: Boolean? = null,        //开启标记点覆盖物资源处于可点击状态
)
