package cn.valrorio.msg.pages.msg.message
