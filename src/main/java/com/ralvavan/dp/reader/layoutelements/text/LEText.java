/*
 * Shows styled HTML text for a layout element inside a WebView that fills the element. The
 * constructor builds and configures the web view once and routes its gestures to _gestureDetector.
 * load posts loadDescription to _handler rather than running it directly. loadDescription sizes
 * the HTML from the element bounds, the element scale and the parent's screen-fit scale, fills two
 * placeholders, then loads the result. displayText swaps in a plain message, and destroy stops,
 * detaches and destroys the web view.
 */
package com.ralvavan.dp.reader.layoutelements.text;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderExtraOptions;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewConfiguration;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewTouch;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;

public class LEText extends LayoutElement<LETextDescription> {

	protected boolean _isPaused = false;

	private WebViewTouch _webView = null;
	protected LETextEventWellListener _gestureDetector = new LETextEventWellListener(this);

	/**
	 * Parent container's screen-fit scale; it stays at 1 until loadDescription reads it, and is
	 * refreshed on every load.
	 */
	private double _scaleRef = 1;

	protected Handler _handler = SafeHandler.getInstance().createHandler();

	public LEText(Context context) {
		super(context);

		buildUI();
	}

	public void buildUI() {

		setBackgroundColor(Color.TRANSPARENT);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout's own root params are not applied; the next
		// line sets match-parent params for that reason.
		_webView = (WebViewTouch) inflater.inflate(R.layout.afdpreader_webview, null);

		_webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_webView.setLayoutElementEventWellRef(_gestureDetector);

		// The extra option keeps the scroll bar from fading so it stays on screen.
		if (ReaderExtraOptions.getInstance().isRichTextScrollBarAlwaysVisible()) {
			_webView.setScrollbarFadingEnabled(false);
		}

		WebViewConfiguration.applyHTML5Configuration(_webView);
		_webView.getSettings().setSupportZoom(false);

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the request rather than proceeding with the page.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The web view is shown only once a page has finished loading.
				_webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		_webView.setWebChromeClient(new WebChromeClient());
		_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layer rendering on Honeycomb and later; loadDescription applies it again on
			// each load.
			_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		addView(_webView);
	}

	@Override
	public void preload() {
	}

	@Override
	public void load() {

		_handler.post(new Runnable() {

			@Override
			public void run() {
				loadDescription();
			}
		});
	}

	protected void loadDescription() {

		// INVISIBLE rather than GONE, so a hidden element keeps its place in the layout.
		setVisibility(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);

		if (!_layoutElementDescription.isUserInteractionEnable()) {
			_webView.setGestureEnable(false);
		} else {
			_webView.setGestureEnable(true);
		}

		if (_layoutElementDescription.getHTMLContentWithStyle() != null) {

			_scaleRef = getLayoutContainerParent().getScreenFitScale();

			// Bounds are divided by both scales to get unscaled CSS pixels, e.g. width 600, _scale
			// 1.5, _scaleRef 0.5 gives 600 / 1.5 / 0.5 = 800; the int cast truncates any fraction.
			int contentWidth = (int) (_bounds.size.width / _scale / _scaleRef);
			int contentHeight = (int) (_bounds.size.height / _scale / _scaleRef);

			String htmlContent = _layoutElementDescription.getHTMLContentWithStyle();
			// The first placeholder becomes a viewport meta tag and the second a body rule with
			// those sizes and fixed margins of 2px, with 12px on the right.
			htmlContent = htmlContent.replace("--afdpaddviewport--", "<meta name=\"viewport\" content=\"width=" + contentWidth + ", height=" + contentHeight + "\" />");
			htmlContent = htmlContent.replace("--afdpbodystyle--", "body {width:" + contentWidth + "px;height:" + contentHeight + "px;margin-left:2px;margin-top:2px;margin-right:12px;margin-bottom:2px;}");

			// HTML is loaded only when the raw content is non-empty; otherwise the web view keeps
			// whatever it showed before.
			if (!StringUtils.isNullOrEmpty(_layoutElementDescription.getBrutContent())) {
				_webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The background colour is applied on every load, even when no HTML was loaded.
		_webView.setBackgroundColor(_layoutElementDescription.getBackgroundColor());
	}

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		// No listener is returned here; gestures reach _gestureDetector through the web view, as
		// set in buildUI.
		return null;
	}

	@Override
	public void destroy() {

		// Loading is stopped and the view detached before destroy, so the web view is out of the
		// hierarchy when it is torn down.
		_webView.stopLoading();
		removeView(_webView);
		_webView.destroy();
	}

	public void displayText(String text) {

		// The text is put into the markup as it is, so any HTML it contains is rendered and not
		// shown literally.
		String textHTML = "<html><head></head><body><font size='12' color='red'>" + text + "</font></body></html>";

		_webView.loadData(textHTML, "text/html", "UTF-8");
	}

}
