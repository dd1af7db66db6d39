/*
 * Shows a web page whose URL comes from the intent's WEB_URL extra, and loads nothing if the extra
 * is missing. The WebViewClient keeps every link inside this view and drives a progress bar shown
 * from page start until finish or error. The WebChromeClient feeds load progress to the bar and
 * puts the page title in the action bar.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.wellarix.soundboxblecontrol_android.R;

public class WebViewActivity extends AppCompatActivity  {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView)findViewById(R.id.web_view);
        progressBar = (ProgressBar)findViewById(R.id.web_progress_bar);

        Intent intent = getIntent();
        String url = intent.getStringExtra("WEB_URL");
        if (null != url) {
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);

            // Consuming long clicks, along with the two calls below, suppresses the long-press
            // behaviour and haptic feedback on page content.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            webView.loadUrl(url);
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (null == url) {
                return false;
            }
            // Returning true after loading the link here keeps navigation inside this WebView. A
            // null URL is left to the default handling.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load of any page that has a certificate error, so such pages
            // are never shown.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Hides the bar on a resource error as well, so it does not stay visible if
            // onPageFinished does not follow.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, which matches a ProgressBar's default max.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The title is applied only when the theme provides an action bar.
            if (null != getSupportActionBar()) {
                getSupportActionBar().setTitle(title);
            }
        }
    };
}
