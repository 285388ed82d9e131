package com.weltenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltenex.ui.web.WebAudioPlayer;

/**
 * WebView for the app's HTML texts. Embedded audio players in a body are turned into links that
 * WebAudioPlayer plays; the "mfapp:" navigations that WebAudioPlayer injects are ignored.
 */
public class MFWebView extends WebView {
	private static final String SCHEME_APP = "mfapp:";

	private WebAudioPlayer.WebViewAudioPlayerData audioPlayerData = null;

	public MFWebView(Context context) {
		super(context);
		init();
	}

	public MFWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MFWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(SCHEME_APP)) {
					return true;
				}
				return WebAudioPlayer.urlLoad(MFWebView.this, url);
			}
		});
	}

	/**
	 * Shows an HTML body (a fragment, without html/body tags), read as UTF-8.
	 */
	public void loadUTF8Body(String body) {
		String parsed = WebAudioPlayer.parseHtmlBody(getContext(), body != null ? body : "");
		String html = String.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>%s</body></html>", parsed);
		loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public WebAudioPlayer.WebViewAudioPlayerData getAudioPlayerData() {
		return audioPlayerData;
	}

	public void setAudioPlayerData(WebAudioPlayer.WebViewAudioPlayerData data) {
		audioPlayerData = data;
	}
}
