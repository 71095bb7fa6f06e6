/*
 * WebViewClient that injects a bridge script each time a page finishes loading, then calls
 * onLoaded.
 */
package cn.valrorio.book.pages.book.contract.preview.send

import android.webkit.WebView
import android.webkit.WebViewClient

class ContractSendWebViewClient(
  private val onLoaded: () -> Unit,
) : WebViewClient() {
  /**
   * The script sets a window flag on its first run, so a second onPageFinished for the same
   * document leaves postMessage wrapped only once; a newly loaded document has no flag and is
   * patched again.
   */
  override fun onPageFinished(view: WebView?, finishedUrl: String?) {
    // Patches window.parent.postMessage so messages are also forwarded to the native hmPostBridge.
    view?.evaluateJavascript(
      "(function(){if(window.__csjContractBridgePatched){return 'ok';}window.__csjContractBridgePatched=true;var oldFn=null;try{if(window.parent&&window.parent.postMessage){oldFn=window.parent.postMessage.bind(window.parent);}}catch(e){}if(window.parent){window.parent.postMessage=function(msg,target){try{if(window.hmPostBridge&&window.hmPostBridge.postMessage){window.hmPostBridge.postMessage(JSON.stringify(msg));}}catch(e){}if(oldFn){try{oldFn(msg,target);}catch(e){}}};}return 'ok';})();",
      null,
    )
    // Runs right after the script is queued, with no wait for its result because the callback is
    // null, and it runs even when view is null.
    onLoaded()
  }
}
