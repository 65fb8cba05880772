/*
 * Builds the reader screen from a loaded document: an article pager fed by an adapter, with an
 * EventWellLayout stacked above it to route gestures. Navigation requests go through
 * goToPageInArticle, which holds actions pending. When a pager reports arrival through isAtIndex,
 * the activity rewires the touch wells, saves the page and unlocks orientation. Then, posted to
 * the main thread, it notifies the action controller and releases the held actions. The controller
 * is created in onCreate, so subclasses call openDocument only after super.onCreate. Element
 * lookup by id or group walks nested sublayouts recursively.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.LayoutContainer;
import com.ralvavan.dp.reader.engine.LayoutPagerArticle;
import com.ralvavan.dp.reader.engine.Pager;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a document: a pager of articles, each a pager of pages when it has several. It owns the
 * action controller that every layout element reports to, and answers the navigation, web and
 * popup actions. Subclasses choose which document to open (openDocument).
 */
public abstract class ReaderActivity extends Activity implements Pager.OnPagerChangeListener, LayoutContainer.OnLoadingListener {

    private static final String TAG = "ReaderActivity";

    /**
     * Null until openDocument succeeds; the adapter reads the article list from it, so it must be
     * set before the pager asks for views.
     */
    private AVEDocument _document;
    private Pager _articlePager;
    /**
     * Created in onCreate. Layout elements report to it, and it also holds the actions registered
     * for a page and the actions kept waiting during a switch.
     */
    private AveActionController _aveActionController;
    /**
     * The same object as _aveActionController, seen through the listener interface that isAtIndex
     * calls.
     */
    private ReaderGlobalListener.OnGoToPageInArticleListener _onGoToPageInArticleListener;
    /**
     * Main-thread handler used to run the arrival work after the pager's listener dispatch has
     * returned.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The touch well of the current article's page pager, if it has several pages.
     */
    private ITouchEventWell _pagesEventWell;

    /**
     * Builds one LayoutPagerArticle per article. An article before the current one opens going
     * backward (on its last page in paging mode 1).
     */
    private BaseAdapter _articleAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reads the live article list, so it requires _document to be set.
            return _document.getArticles().size();
        }

        @Override
        public Object getItem(int position) {
            return _document.getArticles().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled article view when the pager offers one; the cast expects
            // convertView to have come from this adapter.
            LayoutPagerArticle view = convertView != null ? (LayoutPagerArticle) convertView : new LayoutPagerArticle(ReaderActivity.this);
            // Passes true for the current article and those after it, and false for earlier ones.
            // For example, with the pager on article 3, position 2 gets false while positions 3
            // and 4 get true. This is set before updateModel is called.
            view.updateModelNavigationPosition(position >= _articlePager.getCurrentPage());
            view.updateModel(_document.getArticles().get(position));
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When extras are present, they overwrite the shared ReaderExtraOptions instance before
        // anything reads it.
        if (getIntent().getExtras() != null) {
            ReaderExtraOptions.getInstance().readExtras(getIntent().getExtras());
        }
        ReaderExtraOptions options = ReaderExtraOptions.getInstance();
        // Logs to a file in the app's external files folder only when logging is enabled and a
        // file name is given; otherwise the log file is set to null.
        Log.setFile(options.isLogEnable() && options.getLogFileName() != null ? new File(getExternalFilesDir(null), options.getLogFileName()) : null);
        _aveActionController = new AveActionController(this);
        _onGoToPageInArticleListener = _aveActionController;
    }

    /**
     * Reads the document of an unzipped issue folder and shows its first article. When the
     * document cannot be read, says so and finishes.
     */
    protected void openDocument(String documentPath, String issueId) {
        // Any failure while reading or parsing ends the activity before persistence or views are
        // set up. _articlePager then stays null, and the lifecycle methods skip it.
        try {
            _document = AVEDocumentController.getDocumentController().loadDocument(documentPath);
        } catch (Exception e) {
            Log.exception(TAG, e);
            Toast.makeText(this, R.string.reader_document_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Persistence is opened for this issue id before any page is shown, because isAtIndex
        // saves a page index on every arrival.
        ReaderPersistance.init(this, issueId);

        FrameLayout root = new FrameLayout(this);
        EventWellLayout eventWell = new EventWellLayout(this);

        // Built with the document's article navigation mode; right-to-left documents get inverted
        // reading order.
        _articlePager = new Pager(this, this, _document.getArticleNavigation());
        _articlePager.setPagerType(Pager.PagerType.PagerArticle);
        _articlePager.setBackgroundColor(ReaderConstants.READER_BACKGROUND_COLOR);
        _articlePager.setPagerInversedReading(_document.isRightToLeftMode());
        // The activity listens here so that isAtIndex runs when an article is reached.
        _articlePager.addListener(this);
        _articlePager.setAdapter(_articleAdapter, false);

        // Added first, so it lies below the event well; EventWellLayout looks for touch targets
        // among the siblings beneath it, in child order.
        root.addView(_articlePager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // On top, so that it gets the touches first
        root.addView(eventWell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Jumps without animation to article 0, page 0; this also holds actions pending until the
        // first isAtIndex releases them.
        goToPageInArticle(0, 0, false);
    }

    public AVEDocument getAVEDocument() {
        return _document;
    }

    public AveActionController getAveActionController() {
        return _aveActionController;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the log file, so nothing is written to it after the activity is gone.
        Log.setFile(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when openDocument failed or was never called.
        if (_articlePager != null) {
            _articlePager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_articlePager != null) {
            _articlePager.onResume();
        }
    }

    /**
     * The full screen images collection gives back the index it was left at.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the full screen images collection is handled; any other
        // result leaves the collection where it was.
        if (requestCode == LEImagesCollectionFullScreenActivity.REQUEST_CODE_LEIMAGESCOLLECTION && resultCode == RESULT_OK) {
            // The element is matched by the id of the description sent back and is searched on the
            // page on screen, sublayouts included. The index defaults to 0 when it is missing.
            String id = ((LayoutElementDescription) data.getSerializableExtra(LEImagesCollectionFullScreenActivity.EXTRA_DESCRIPTION)).getID();
            LayoutElement<?> element = findLayoutElementByID(id, getCurrentLayoutContainer().getLayoutElements());
            if (element instanceof LEImagesCollection) {
                ((LEImagesCollection) element).goToIndex(data.getIntExtra(LEImagesCollectionFullScreenActivity.EXTRA_DIAPORAMA_INDEX, 0));
            }
        }
    }

    /**
     * While a page switch runs, the orientation is locked and actions wait (isAtIndex releases
     * both).
     */
    public void lockCurrentOrientation() {
        // Pins the current orientation; any configuration value other than portrait is treated as
        // landscape.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        _aveActionController.pendingAveActions(true);
    }

    public void unlockCurrentOrientation() {
        // UNSPECIFIED hands the orientation back to the system; isAtIndex calls this on every
        // arrival.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Told by the article pager and by the page pager of the current article once a page is
     * shown: saves the page of the article, gives the gestures to the pagers on screen (a page
     * pager's switch clears them), then (posted, out of the pager's listener loop) runs the action
     * waiting for this page and the actions held during the switch.
     */
    @Override
    public void isAtIndex(Pager pager, int index) {
        // The indices come from the pagers' own state, not from the pager and index arguments, so
        // the same work is done whichever pager reported.
        final int articleIndex = _articlePager.getCurrentPage();
        // An article with a single page has no page pager, and its page index is then 0.
        Pager pagesPager = _articlePager.getCurrentLayoutPager() != null ? _articlePager.getCurrentLayoutPager().getPager() : null;
        final int pageIndex = pagesPager != null ? pagesPager.getCurrentPage() : 0;

        EventWellLayout eventWell = EventWellLayout.getInstance(this);
        // The article pager's well is registered every time, and duplicates are ignored. The
        // previous article's page well is then swapped for the current one, so only the pages of
        // the article on screen take drags.
        eventWell.addViewToReceiveEvents(_articlePager.getPagerLayoutEventWell());
        if (_pagesEventWell != null) {
            eventWell.removeViewToReceiveEvents(_pagesEventWell);
        }
        _pagesEventWell = pagesPager != null ? pagesPager.getPagerLayoutEventWell() : null;
        if (_pagesEventWell != null) {
            eventWell.addViewToReceiveEvents(_pagesEventWell);
        }

        // Records, for this issue, the page last shown in this article.
        ReaderPersistance.getInstance().setPageIndexForArticle(articleIndex, pageIndex);
        unlockCurrentOrientation();
        // The final indices are captured in locals for the posted runnable.
        _handler.post(new Runnable() {

            @Override
            public void run() {
                // The action registered for this page runs first; after it come the actions held
                // since the switch began.
                _onGoToPageInArticleListener.onGoToPageInArticle(getCurrentLayoutContainer(), articleIndex, pageIndex);
                _aveActionController.pendingAveActions(false);
            }
        });
    }

    /**
     * Slides to a page of the article on screen when its pager loads before sliding (not SCROLL);
     * otherwise jumps.
     */
    public void goToPageInArticle(int articleIndex, int pageIndex, boolean animated) {
        // Negative page indices are clamped to 0; values that are too large go to the pager
        // unchanged.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        // Actions are held from here until isAtIndex releases them.
        _aveActionController.pendingAveActions(true);
        Pager pagesPager = _articlePager.getCurrentLayoutPager() != null ? _articlePager.getCurrentLayoutPager().getPager() : null;
        // Animates only when staying in the same article, when that article has a page pager, when
        // the page really changes and when its navigation is not SCROLL. For example, going from
        // article 2 page 0 to page 3 with a sliding pager animates. Going to article 3, or asking
        // again for page 0, jumps.
        if (animated && articleIndex == _articlePager.getCurrentPage() && pagesPager != null && pageIndex != pagesPager.getCurrentPage()
                && pagesPager.getSwitchPageEventType() != AVEDocument.NavigationModeType.SCROLL) {
            _articlePager.goToPageInCurrentArticle(pageIndex, true);
        } else {
            _articlePager.goToPageInArticle(articleIndex, pageIndex);
        }
    }

    /**
     * The secondary action (may be null) runs once that page is shown.
     */
    public void goToPageInArticle(int articleIndex, int pageIndex, boolean animated, AveActionDescription secondaryAction) {
        // Registered before navigating, so the action is already waiting when isAtIndex reports
        // that article and page.
        if (secondaryAction != null) {
            _aveActionController.registerPageChangeAction(articleIndex, pageIndex, secondaryAction);
        }
        goToPageInArticle(articleIndex, pageIndex, animated);
    }

    public void goToWeb(View sender, AveActionGoToWeb aveAction) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aveAction.getUrl())));
    }

    /**
     * Shows the popup's text under the sender, or in the middle without one.
     */
    public void showPopup(View sender, AveActionShowPopup aveAction) {
        // Inflated with no parent; the popup window sizes it with WRAP_CONTENT.
        TextView content = (TextView) getLayoutInflater().inflate(R.layout.reader_popup, null);
        content.setText(aveAction.getText());
        // The window is focusable and, with the next line, reacts to touches outside it.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        if (sender != null) {
            popup.showAsDropDown(sender);
        } else {
            popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Looks in the elements and inside their sublayouts.
     *
     * @return the element of that id, or null
     */
    public LayoutElement<?> findLayoutElementByID(String id, List<LayoutElement<?>> elements) {
        // Searches depth first: each element is checked before the children of its sublayout. The
        // first match in list order wins, so an earlier element beats a deeper duplicate. id must
        // not be null.
        for (LayoutElement<?> element : elements) {
            if (id.equals(element.getLayoutElementDescription().getID())) {
                return element;
            }
            if (element instanceof LESubLayout) {
                LayoutElement<?> found = findLayoutElementByID(id, ((LESubLayout) element).getLayoutElements());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the elements and inside their sublayouts.
     *
     * @return the elements of that group, maybe none
     */
    public List<LayoutElement<?>> findLayoutElementByGroupID(String groupID, List<LayoutElement<?>> elements) {
        List<LayoutElement<?>> found = new ArrayList<LayoutElement<?>>();
        for (LayoutElement<?> element : elements) {
            // A group member is collected, and its sublayout is still searched, so members at
            // every level are returned, each outer one before those nested in it.
            if (element.getLayoutElementDescription().getGroupsIDs().contains(groupID)) {
                found.add(element);
            }
            if (element instanceof LESubLayout) {
                found.addAll(findLayoutElementByGroupID(groupID, ((LESubLayout) element).getLayoutElements()));
            }
        }
        return found;
    }

    /**
     * The container of the page on screen.
     */
    public LayoutContainer getCurrentLayoutContainer() {
        // Requires an article pager with a current screen, which exists only after openDocument
        // succeeds.
        return _articlePager.getCurrentLayoutPager().getLayoutContainer();
    }

    /**
     * The loading callbacks are not used by this activity.
     */
    @Override
    public void onFinishedUnloading(LayoutContainer sender) {
    }

    @Override
    public void onFinishedPreloading(LayoutContainer sender) {
    }

    @Override
    public void onFinishedLoading(LayoutContainer sender) {
    }

    @Override
    public void onFinishedLECreated(LayoutContainer sender, List<LayoutElement<?>> layoutElements) {
    }

    @Override
    public void onFinishedLELoading(LayoutContainer sender, List<LayoutElement<?>> layoutElements) {
    }
}
