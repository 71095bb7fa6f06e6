package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

//借贷方
data class AutobookCostVoucher(var send : Boolean=false, var jie:String="", var jieName:String="", var dai:String="", var daiName:String = "",var setting : String = "", var name : String = "",  var money : String="", var files : List<AutobookCostFile> = listOf(), var date : String = "", var bsId : Long = 0L,var vid :Long=0L, var first:Boolean=false, var bookset :  String = "")
