/*
 * Shows one layout element's page, local or online, in an embedded WebView and passes the page's
 * actions back to the reader. The constructor inflates the view and installs its clients. load()
 * applies visibility and gesture rules, then posts loadDescription(), which builds the URL and
 * starts loading with the view hidden until the page finishes. Links inside the view are kept to
 * the document's own pages by isDocumentPage(), and other links go to an external activity. Page
 * script calls forwardActionToReader(), whose XML becomes actions handed to performOnAveAction();
 * execJS() calls the page the other way, and _isPaused keeps WebView pause and resume calls
 * paired.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveActionUpdateText;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;
import com.ralvavan.utils.SafeHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LEWebView extends LayoutElement<LEWebViewDescription> {

    /**
     * Prefix used only for URL sources ending in .pdf: the remote URL is appended as is and the
     * combined address is loaded in place of the file.
     */
    public static final String URL_VIEWER_ONLINE_PDF = "http://docs.google.com/gview?embedded=true&url=";

    /**
     * One fade shared by every page load. It is started in onPageFinished right after the view is
     * made visible, so it runs again on each finished navigation.
     */
    private AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);

    protected WebViewTouch _webView;
    protected LEWebViewEventWellListener _gestureDetector;
    /**
     * True from pauseBrowser() until resumeBrowser(). It starts false, so an onResume() before any
     * pause does nothing.
     */
    protected boolean _isPaused;
    /**
     * Runs loadDescription() and the bridged page actions later, after the method that posted them
     * has returned.
     */
    protected Handler _handler;

    public LEWebView(Context context) {
        super(context);

        // 375 ms with an accelerating curve, so the page stays faint at first and brightens toward
        // the end.
        fadeInAnimation.setDuration(375);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());

        _isPaused = false;
        _webView = null;

        // Must exist before buildUI() runs, because buildUI() hands it to the WebView as its event
        // listener.
        _gestureDetector = new LEWebViewEventWellListener(this);
        _handler = SafeHandler.getInstance().createHandler();

        buildUI();

    }

    public void buildUI() {

        LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated without a parent, so the MATCH_PARENT params set next are the ones addView()
        // uses when it attaches the view.
        _webView = (WebViewTouch) inflater.inflate(R.layout.afdpreader_webview, null);
        _webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _webView.setPadding(0, 0, 0, 0);
        _webView.setLayoutElementEventWellRef(_gestureDetector);

        _webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Page script sees this object under the name Android. On API 17 and later, script can
        // only call methods annotated as JavascriptInterface, which here is
        // forwardActionToReader().
        _webView.addJavascriptInterface(this, "Android");
        WebViewConfiguration.applyHTML5Configuration(_webView);
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only the document's own pages load here, beside the reader's bridge; any other page
                // opens in the browser.
                if (isDocumentPage(Uri.parse(url))) {
                    webView.loadUrl(url);
                } else {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Always true, so the WebView never follows a link on its own. Document pages are
                // loaded again explicitly above, and anything else leaves this view unchanged.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request instead of proceeding with it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Undoes the INVISIBLE set in loadDescription(), so the fade shows the loaded page
                // rather than a blank one.
                _webView.setVisibility(View.VISIBLE);
                _webView.startAnimation(fadeInAnimation);
                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
        _webView.setWebChromeClient(new WebChromeClient());
        addView(_webView);

    }

    @Override
    public void load() {
        // Uses INVISIBLE rather than GONE, so a hidden element keeps its place in the layout.
        setVisibility(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);

        // Gestures stay on if the element is either interactive or scrollable. Only when both are
        // off are they disabled.
        if (_layoutElementDescription.isUserInteractionEnable() || _layoutElementDescription.canScroll()) {
            _webView.setGestureEnable(true);
        } else {
            _webView.setGestureEnable(false);
        }

        // Without scrolling, move events are consumed before the WebView sees them. Down and up
        // events still pass, so taps keep working.
        if (!_layoutElementDescription.canScroll()) {
            _webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    return false;
                }
            });
        }

        // Loading is deferred to the handler, so load() returns first and the description is read
        // only when the post runs.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                loadDescription();
            }
        });
    }

    public void loadDescription() {

        FileSource fileSource = _layoutElementDescription.getFileSource();
        String url = fileSource.getFileName();
        if (fileSource.getType() == Constants.FileSourceType.File || fileSource.getType() == Constants.FileSourceType.Folder) {
            url = "file://"
                    + AVEDocumentController.getDocumentController().getDocumentPath() + "/"
                    + url;
        }

        // The check is case-sensitive and limited to URL sources, so a local .pdf, or a remote
        // .PDF, is loaded directly.
        if (url.endsWith(".pdf") && fileSource.getType() == Constants.FileSourceType.URL) {
            StringBuilder builder = new StringBuilder();
            builder.append(URL_VIEWER_ONLINE_PDF);
            builder.append(url);
            url = builder.toString();
        }

        if (_layoutElementDescription.isBackgroundTransparent()) {
            // setLayerType only exists from HONEYCOMB on, so older versions get just the
            // transparent colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                _webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            _webView.setBackgroundColor(Color.TRANSPARENT);
        }

        _webView.setVisibility(View.INVISIBLE);
        _webView.loadUrl(url);

    }

    /**
     * A file inside the document's folder, or for an online page a page of its own host.
     */
    private boolean isDocumentPage(Uri target) {
        // Read on every call, so a description set later changes which pages count as the
        // document's own.
        FileSource fileSource = _layoutElementDescription.getFileSource();
        if (fileSource.getType() == Constants.FileSourceType.URL) {
            Uri page = Uri.parse(fileSource.getFileName());
            // Requires the same host, ignoring case, and exactly the same scheme. Port and path
            // are not checked, so any page of that host passes.
            return target.getHost() != null && target.getHost().equalsIgnoreCase(page.getHost()) && target.getScheme().equals(page.getScheme());
        }
        try {
            // The trailing separator stops a sibling folder with a longer name, such as /doc2
            // beside /doc, from matching as a prefix.
            String folder = new File(AVEDocumentController.getDocumentController().getDocumentPath()).getCanonicalPath() + File.separator;
            return "file".equals(target.getScheme()) && new File(target.getPath()).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            // A path that cannot be resolved counts as foreign, so the link is sent to the
            // external activity.
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void preload() {

    }

    @Override
    public void onPause() {
        // Paused before the base class pauses, and resumed only after it resumes, so the two steps
        // stay in mirrored order.
        pauseBrowser();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeBrowser();
    }

    @Override
    public void destroy() {
        // Loading stops and the view is paused and detached before destroy(). _webView still
        // refers to the destroyed view afterwards, so the element must not be loaded again.
        _webView.stopLoading();
        pauseBrowser();
        removeView(_webView);
        _webView.destroy();
    }

    @SuppressLint("NewApi")
    private void pauseBrowser() {
        // The guard makes repeated calls harmless. The flag flips even on versions where
        // WebView.onPause() is skipped.
        if (!_isPaused) {
            // Strictly above HONEYCOMB, so on API 11 itself only the flag changes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                _webView.onPause();
            }
            _isPaused = true;
        }
    }

    @SuppressLint("NewApi")
    private void resumeBrowser() {
        if (_isPaused) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                _webView.onResume();
            }
            _isPaused = false;
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    @android.webkit.JavascriptInterface
    public void forwardActionToReader(final String action) {
        // Called by the page's script on the JavaBridge thread: the actions run on the UI thread.
        _handler.post(() -> forwardAction(action));
    }

    private void forwardAction(String action) {

        // A new parser for each message, so actions from separate calls never mix.
        AVEActionsParser<AveActionDescription> parserAveActions = new AVEActionsParser<AveActionDescription>();
        try {

            // Encoded with the default charset, which is UTF-8 on Android.
            InputStream aveFileInputStream = new ByteArrayInputStream(action.getBytes());
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The XML comes from the web page: do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(aveFileInputStream, parserAveActions);
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup or parse failure drops the whole message. No action from it runs, not even
            // those parsed before the error.
            return;
        }
        List<AveActionDescription> aveActions = parserAveActions.getAveActions();

        // Only start-game and update-text actions are acted on. Every other type, and null
        // entries, are ignored.
        for (AveActionDescription aveAction : aveActions) {
            if (aveAction != null && aveAction instanceof AveActionStartGame) {
                // A time left of zero or less starts nothing.
                if (((AveActionStartGame)aveAction).getTimeLeft() > 0) {
                    startTimer(((AveActionStartGame)aveAction).getTimeLeft(), ((AveActionStartGame)aveAction).getContentID());
                }
            } else if (aveAction != null && aveAction instanceof AveActionUpdateText) {
                performOnAveAction(aveAction);
            }
        }

    }

    /**
     * Turns a start-game action into a media go-to on the same content, set to play from baseTime.
     * For example, a timeLeft of 30 gives target position 30.
     */
    private void startTimer(int baseTime, String contentId) {

        AveActionMediaGoTo goToAction = new AveActionMediaGoTo();
        goToAction.setContentId(contentId);
        goToAction.setPlaying(true);
        goToAction.setTargetPosition(baseTime);
        performOnAveAction(goToAction);
    }

    public void execJS(String xmlAction) {
        // xmlAction is placed inside a double-quoted script string without escaping, so callers
        // must pass text whose quotes and backslashes are already escaped for script.
        _webView.loadUrl("javascript:afdp.callInAction(\"" + xmlAction + "\");");
    }


}
