/*
 * Holds the parsed JSON of a page's Switch call and the WebView that sent it, posted on EventBus
 * by WebAuthInterface for a subscriber to act on.
 */
package com.daldeno.blecare.data.event;

import android.webkit.WebView;

import org.json.JSONObject;

public class CreateViewEvent {
	private JSONObject object;
	private WebView   webView;

	public CreateViewEvent(JSONObject object, WebView webView) {
		this.object = object;
		this.webView = webView;
	}

	public JSONObject getObject() {
		return object;
	}

	public void setObject(JSONObject object) {
		this.object = object;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}


}
