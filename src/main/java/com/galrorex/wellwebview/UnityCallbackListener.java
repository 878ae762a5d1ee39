package com.galrorex.wellwebview;

/**
 * The plug-in's answers to Unity. Unity implements it and hands it to WebViewContainer.
 */
public interface UnityCallbackListener {
    void OnCallbackActionFinished(String callbackId, String result, String status);

    void OnMultipleWindowOpened();

    void OnMultipleWindowClosed();

    void OnPageProgressLoad(int progress);

    void OnGetHtmlCallback(boolean share, String prefix, String html);

    void onMessageReceived(String url, String gameObject, String method, String message);

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onReceivedError(String url, int code);
}
