/*
 * Runs 40 s after a page load starts. If onPageFinished has not cleared pageStartTime by then, it
 * stops loading, hides the bar, shows a network toast and loads the local error page; a newer
 * load's start time also blocks it.
 */
package info.lansato.chat;

import android.view.View;
import android.widget.Toast;

final class LoadTimeoutTask implements Runnable {
    private ChatWebViewClient owner;

    LoadTimeoutTask(ChatWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
      //プログレスバー表示のタイムアウト設定
      if (owner.activity.pageStartTime > 0
              && System.currentTimeMillis() > owner.activity.pageStartTime
              + 40000L) {
        owner.activity.webView.stopLoading();
        owner.activity.progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(owner.activity.webView.getContext(), "ネットワーク接続を確認してください。", Toast.LENGTH_LONG).show();
        owner.activity.webView.loadUrl("file:///android_asset/error.html");
      }
    }
}
