/*
 * Dispatches reader actions: onAveActionHappened sends navigation, web, mail, broadcast, popup and
 * quit types to the reader activity or to Android intents. Any other type found in the static
 * sAveActions table goes to a handler run on each targeted layout element. Targets come from the
 * action's content ID, or else from its group ID on the current page. While pending mode is on,
 * incoming actions are queued and replayed in arrival order once pendingAveActions(false) is
 * called. Actions registered for an article page are fired once, by onGoToPageInArticle, when that
 * page is reached.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.engine.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sound.LESoundRecorder;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.text.LEText;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveActionUpdateText;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AveActionController implements AveActionListener, ReaderGlobalListener.OnGoToPageInArticleListener {

    /**
     * Set to the same activity object as _readerController; it is used wherever only a Context is
     * needed (toasts, intents, handlers, persistence).
     */
    private Context _context;
    private ReaderActivity _readerController;

    /**
     * Decides whether onAveActionHappened runs an action now or queues it; atomic so the flag can
     * be read and set across threads.
     */
    private AtomicBoolean _isPendingModeEnable;
    /**
     * FIFO of deferred actions; a concurrent queue so actions can be added while pendingAveActions
     * is draining it.
     */
    private Queue<AsyncAveAction> _pendingAveActions;
    /**
     * Keyed by (x = article index, y = page index in article); Point equality is by value, so each
     * page holds at most one action and a later registration replaces an earlier one.
     */
    private HashMap<Point, AveActionDescription> pageChangeActions = new HashMap<Point, AveActionDescription>();

    /**
     * Maps an action type code to the handler that applies it to one layout element; it is static,
     * so every controller instance shares the same table, filled once when the class loads.
     */
    private static Map<Integer, AveActionProcess> sAveActions = new HashMap<Integer, AveActionProcess>();

    /**
     * A deferred unit of work; the only subclass here replays a queued action through
     * onAveActionHappened.
     */
    abstract class AsyncAveAction {
        public abstract void process();
    }

    // ---------- AveAction list ---------- //

    private static AveActionProcess processActionChangeContentIndex = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // The cast relies on the type-to-handler table: this handler is registered only for
            // ACTION_TYPE_CHANGECONTENTINDEX.
            int index = ((AveActionChangeContentIndex) aveAction).getIndex();
            layoutElement.changeContentIndex(index);

            // When the action has a group ID, the new index is also recorded in LEPersistance
            // under that group, with the key "change_content_index".
            if (aveAction.getGroupID() != null) {
                LEPersistance.getInstance(context).addGroupIDEntry(aveAction.getGroupID(), "change_content_index", index);
            }
        }
    };

    private static AveActionProcess processActionHideElement = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            boolean visible = false;
            // 0 shows the element, 1 hides it, and any other value toggles from isShown().
            switch (((AveActionHideElement) aveAction).getHidden()) {
            case 0:
                visible = true;
                break;
            case 1:
                visible = false;
                break;
            default:
                visible = !layoutElement.isShown();
                break;
            }
            // INVISIBLE rather than GONE, so a hidden element keeps its place in the layout.
            layoutElement.setVisibilityWithAnimation(visible ? View.VISIBLE : View.INVISIBLE);
            if (aveAction.getGroupID() != null) {
                // The persisted "hidden" value is true when the element was hidden.
                LEPersistance.getInstance(context).addGroupIDEntry(aveAction.getGroupID(), "hidden", !visible);
            }
        }
    };

    private static AveActionProcess processActionStartAnimation = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.startAnimation();
        }
    };

    private static AveActionProcess processActionStopAnimation = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.stopAnimation();
        }
    };

    private static AveActionProcess processActionMediaGoTo = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Targets that are not media elements are ignored silently; the media handlers below
            // follow the same rule.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).goToMedia((AveActionMediaGoTo) aveAction);
            }
        }
    };

    private static AveActionProcess processActionMediaToggle = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).toggleMedia();
            }
        }
    };

    private static AveActionProcess processActionMediaReset = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).resetMedia();
            }
        }
    };

    private static AveActionProcess processActionGoToMarker = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESubLayout) {
                ((LESubLayout) layoutElement).goToMarker(((AveActionGoToMarker) aveAction).getMarkerId());
            }
        }
    };

    private static AveActionProcess processActionMediaStart = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // Media elements start playback; a web view receiving an action that carries XML runs
            // that XML through execJS; any other element is left as is.
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).startMedia();
            } else if (aveAction instanceof IAveActionXML && layoutElement instanceof LEWebView) {
                 ((LEWebView) layoutElement).execJS(((AveActionStartGame) aveAction).getXML());
            }
        }
    };

    private static AveActionProcess processActionMediaUpdateText = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // The action's integer value is shown as text, e.g. 42 becomes "42". There is no type
            // check on the target, so a non-text element throws, and
            // performActionForLayoutElements catches and logs that.
            int score = ((AveActionUpdateText) aveAction).getText();
            ((LEText) layoutElement).displayText(String.valueOf(score));
        }
    };

    private static AveActionProcess processActionMediaPause = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LayoutElementMedia) {
                ((LayoutElementMedia) layoutElement).pauseMedia();
            }
        }
    };

    private static AveActionProcess processActionFullscreen = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            layoutElement.startFullscreen();
        }
    };

    private static AveActionProcess processActionMediaStartRecord = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            // The three recording handlers act only on LESoundRecorder targets.
            if (layoutElement instanceof LESoundRecorder) {
                ((LESoundRecorder) layoutElement).startRecording();
            }
        }
    };
    
    private static AveActionProcess processActionMediaStopRecord = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESoundRecorder) {
                ((LESoundRecorder) layoutElement).stopRecording();
            }
        }
    };

    private static AveActionProcess processActionMediaDeleteRecord = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction) {
            if (layoutElement instanceof LESoundRecorder) {
                ((LESoundRecorder) layoutElement).deleteRecord();
            }
        }
    };

    // action type codes handled on the targeted layout elements
    static {
        // A code in this table reaches its handler only if onAveActionHappened has not already
        // matched it to one of the types it tests first.
        sAveActions.put(AveActionDescription.ACTION_TYPE_CHANGECONTENTINDEX, processActionChangeContentIndex);
        sAveActions.put(AveActionDescription.SPECIAL_ACTION_TYPE_GOTO_MARKER, processActionGoToMarker);
        sAveActions.put(AveActionDescription.ACTION_TYPE_HIDEELEMENT, processActionHideElement);
        sAveActions.put(AveActionDescription.ACTION_TYPE_COLLECTIONSHOWFULLSCREEN, processActionFullscreen);

        sAveActions.put(AveActionDescription.ACTION_TYPE_START, processActionMediaStart);
        sAveActions.put(AveActionDescription.ACTION_TYPE_UPDATETEXT, processActionMediaUpdateText);

        sAveActions.put(AveActionDescription.ACTION_TYPE_RESET, processActionMediaReset);
        sAveActions.put(AveActionDescription.ACTION_TYPE_PAUSE, processActionMediaPause);
        sAveActions.put(AveActionDescription.ACTION_TYPE_TOGGLE, processActionMediaToggle);

        sAveActions.put(AveActionDescription.ACTION_TYPE_STARTANIMATION, processActionStartAnimation);
        sAveActions.put(AveActionDescription.ACTION_TYPE_STOPANIMATION, processActionStopAnimation);
        sAveActions.put(AveActionDescription.SPECIAL_ACTION_TYPE_MEDIA_GOTO, processActionMediaGoTo);
        
        sAveActions.put(AveActionDescription.ACTION_TYPE_STARTRECORD, processActionMediaStartRecord);
        sAveActions.put(AveActionDescription.ACTION_TYPE_STOPRECORD, processActionMediaStopRecord);
        sAveActions.put(AveActionDescription.ACTION_TYPE_DELETERECORD, processActionMediaDeleteRecord);
    }

    /**
     * The activity serves as both navigation controller and Context; pending mode starts off, so
     * actions run immediately until it is switched on.
     */
    public AveActionController(ReaderActivity readerController) {
        _readerController = readerController;
        _context = readerController;
        _isPendingModeEnable = new AtomicBoolean(false);
        _pendingAveActions = new ConcurrentLinkedQueue<AsyncAveAction>();
    }

    /**
     * Switching on only sets the flag. Switching off replays every queued action on the calling
     * thread, in arrival order, through onAveActionHappened, which now runs them because the flag
     * is clear.
     */
    public void pendingAveActions(boolean activated) {
        _isPendingModeEnable.set(activated);
        // With no braces, the while loop below is this if's body, so the queue is drained only
        // when pending mode is being turned off.
        if (!_isPendingModeEnable.get())

        while (_pendingAveActions.peek() != null) {
            AsyncAveAction request = _pendingAveActions.poll();
            request.process();
        }
    }

    @Override
    public void onAveActionHappened(final View sender, final AveActionDescription aveAction) {

        // The type checks run in a fixed order, and the sAveActions table is consulted only after
        // every explicit type has failed to match.
        if (!_isPendingModeEnable.get()) {
            if (aveAction.getType() == AveActionDescription.ACTION_TYPE_GOTOARTICLE) {
                performGoToArticle(aveAction);

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_GOTOWEB) {
                performGoToWeb(sender, aveAction);

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_SENDMAIL) {
                performSendMail(aveAction);

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_BROADCAST_NOTIFICATION) {
                performBroadcastNotification(aveAction);

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_SHOWPOPUP) {
                performShowPopup(sender, aveAction);

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_SHOWOVERLAYFULLSCREEN) {
                Toast.makeText(_context, "ACTION_TYPE_SHOWOVERLAYFULLSCREEN not implemented yet", Toast.LENGTH_LONG).show();

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_READMODALAVE) {
                Toast.makeText(_context, "ACTION_TYPE_READMODALAVE not implemented yet", Toast.LENGTH_LONG).show();

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_GOTOREFLOW) {
                Toast.makeText(_context, "ACTION_TYPE_GOTOREFLOW not implemented yet", Toast.LENGTH_LONG).show();
            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_QUIT) {
                performQuit();

            } else if (aveAction.getType() == AveActionDescription.ACTION_TYPE_GOTOANCHOR) {
                performGoToAnchor(aveAction);

            } else if (sAveActions.containsKey(aveAction.getType())) {
                performActionForLayoutElements(aveAction);
            } else { // unknown action
                Toast.makeText(_context, "Unknown action : " + aveAction.getType(), Toast.LENGTH_LONG).show();
            }
        } else {
            // The closure captures the original sender and action, so the replay behaves as if the
            // action had just arrived.
            _pendingAveActions.add(new AsyncAveAction() {

                @Override
                public void process() {
                    onAveActionHappened(sender, aveAction);
                }
            });
        }
    }

    /**
     * Resolves the targets once, then applies the type's handler to each non-null element
     * independently.
     */
    public void performActionForLayoutElements(AveActionDescription aveAction) {
        List<LayoutElement<?>> layoutElements = getLayoutElementsTarget(aveAction);

        for (LayoutElement<?> layoutElement : layoutElements) {
            // A content ID that matches no element yields a list holding a single null, which is
            // skipped here.
            if (layoutElement != null) {
                AveActionProcess processAveAction = sAveActions.get(aveAction.getType());
                if (processAveAction != null) {
                	// A handler exception, including a failed cast, is logged with the element's
                	// ID, and the loop moves on to the remaining targets.
                	try {
						processAveAction.process(_context, layoutElement, aveAction);
					} 
                	catch (Exception e) {
                		com.ralvavan.AFDebugTools.Log.w("AveActionController", "AveAction throw exception with LayoutElement with id : " + layoutElement.getLayoutElementDescription().getID());
                		e.printStackTrace();
					}
                } else {
                    Log.w("AveActionController", "Cannot define AveActionProcess for AveAction type : " + aveAction.getType());
                }
            }
        }
    }

    /**
     * A null action or one of another class is ignored. Any exception while building or launching
     * the intent is printed rather than thrown.
     */
    private void performSendMail(AveActionDescription aveAction) {
        if (aveAction == null || !(aveAction instanceof AveActionSendMail)) {
            return;
        }

        try {
            AveActionSendMail mail = (AveActionSendMail) aveAction;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            String subject = mail.getSubject();
            String body = mail.getBody();

            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The Intent extras for recipients take String arrays, so the To, CC and BCC lists are
            // converted here.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, mail.getTo().toArray(new String[0]));
            sendIntent.putExtra(Intent.EXTRA_CC, mail.getCC().toArray(new String[0]));
            sendIntent.putExtra(Intent.EXTRA_BCC, mail.getBCC().toArray(new String[0]));

            // The message/rfc822 MIME type limits the chooser to apps that handle e-mail; the
            // chooser title comes from a string resource.
            sendIntent.setType("message/rfc822");
            _context.startActivity(Intent.createChooser(sendIntent, _context.getString(R.string.afdpreader_send_email)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performBroadcastNotification(AveActionDescription aveAction) {
        if (aveAction == null || !(aveAction instanceof AveActionBroadcastNotification)) {
            return;
        }

        AveActionBroadcastNotification notification = (AveActionBroadcastNotification) aveAction;

        // The action string is the app's package name plus ".intent.action.notification", so only
        // receivers registered for that exact action receive this broadcast.
        Intent intent = new Intent(_context.getPackageName() + ".intent.action.notification");
        intent.putExtra("notificationType", "readerActionNotification");
        intent.putExtra("notificationName", notification.getNotificationName());
        intent.putExtra("notificationParameter", notification.getParameter());

        _context.sendBroadcast(intent);
    }

    /**
     * Picks the destination in priority order: single page ID (through an anchor), then article ID
     * plus page index, then a PDF page index. If the anchor or article cannot be resolved, the
     * index stays -1 and nothing happens.
     */
    private void performGoToArticle(AveActionDescription aveAction) {
        AVEDocument document = _readerController.getAVEDocument();

        int targetArticleIndex = -1;
        int targetPageIndex = -1;

        String singlePageId = ((AveActionGoToArticle) aveAction).getSinglePageId();
        if (singlePageId != null) { // anchor
            Anchor anchor = document.getAnchor(singlePageId);
            if (anchor != null) {
                targetArticleIndex = anchor.getArticleIndex();
                targetPageIndex = anchor.getPageIndexInArticle();
            }
        } else {
            String articleID = ((AveActionGoToArticle) aveAction).getArticleID();
            if (articleID != null) {
                targetArticleIndex = document.getIndexForArticle(articleID);
                targetPageIndex = ((AveActionGoToArticle) aveAction).getPageIndex();

            } else {
                // In this branch the action's page index is a PDF page number, converted to an
                // article index; targetPageIndex stays at -1.
                int targetPagePDFIndex = ((AveActionGoToArticle) aveAction).getPageIndex();

                targetArticleIndex = document.getIndexArticleFromPageIndexAVEPDF(targetPagePDFIndex);
            }
        }

        if (targetArticleIndex != -1) {
            _readerController.goToPageInArticle(targetArticleIndex, targetPageIndex, true);
        }
    }

    /**
     * An unknown anchor name does nothing. For a known anchor, navigation goes to its article page
     * and may carry a follow-up action aimed at the anchor's layout element.
     */
    private void performGoToAnchor(AveActionDescription aveAction) {
        AVEDocument document = _readerController.getAVEDocument();

        Anchor anchorTarget = document.getAnchor(((AveActionGoToAnchor) aveAction).getAnchorName());

        if (anchorTarget != null) {
            int targetArticleIndex = anchorTarget.getArticleIndex();
            int targetPageIndex = anchorTarget.getPageIndexInArticle();

            // The follow-up is built with trigger type FinishedGoToArticlePage. It is used for
            // sublayout markers (go to the marker named by the anchor) and image-collection
            // indexes (change to the anchor's index); any other anchor type passes null.
            AveActionDescription secondaryAction = null;
            if (anchorTarget.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                secondaryAction = new AveActionGoToMarker();
                secondaryAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                secondaryAction.setContentId(anchorTarget.getLayoutElementID());
                ((AveActionGoToMarker) secondaryAction).setMarkerId(anchorTarget.getName());

            } else if (anchorTarget.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex) {
                secondaryAction = new AveActionChangeContentIndex();
                secondaryAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                secondaryAction.setContentId(anchorTarget.getLayoutElementID());
                ((AveActionChangeContentIndex) secondaryAction).setIndex(anchorTarget.getIndexInLayoutElement());
            }

            _readerController.goToPageInArticle(targetArticleIndex, targetPageIndex, true, secondaryAction);
        }
    }

    private void performGoToWeb(View sender, AveActionDescription aveAction) {
        _readerController.goToWeb(sender, (AveActionGoToWeb) aveAction);
    }

    private void performShowPopup(View sender, AveActionDescription aveAction) {
        _readerController.showPopup(sender, (AveActionShowPopup) aveAction);
    }

    private void performQuit() {
        _readerController.finish();
    }

    /**
     * A content ID takes precedence over a group ID. When neither is set, the list is empty and
     * the action does nothing.
     */
    private List<LayoutElement<?>> getLayoutElementsTarget(AveActionDescription aveAction) {
        List<LayoutElement<?>> layoutElements;
        if (aveAction.getContentID() != null) {
            layoutElements = new ArrayList<LayoutElement<?>>();
            layoutElements.add(getLayoutElementByID(aveAction.getContentID()));
        } else if (aveAction.getGroupID() != null) {
            layoutElements = getLayoutElementByGroupIDInCurrentPage(aveAction.getGroupID());
        } else {
            layoutElements = new ArrayList<LayoutElement<?>>();
        }
        return layoutElements;
    }

    private List<LayoutElement<?>> getLayoutElementByGroupIDInCurrentPage(String groupID) {
        // The group lookup searches only the layout elements of the current layout container.
        return _readerController.findLayoutElementByGroupID(groupID, _readerController.getCurrentLayoutContainer().getLayoutElements());
    }

    /**
     * Searches the current page first. Otherwise it looks the ID up in the whole document and
     * takes an element from LayoutElementFactory for that description, so the action still applies
     * to content not on screen. It returns null if the ID is found nowhere.
     */
    private LayoutElement<?> getLayoutElementByID(String layoutElementID) {
        AVEDocument document = _readerController.getAVEDocument();

        LayoutElement<?> layoutElement = _readerController.findLayoutElementByID(layoutElementID, _readerController.getCurrentLayoutContainer().getLayoutElements());
        if (layoutElement == null) {
            LayoutElementDescription leDescription = document.findLayoutElementDescriptionByID(layoutElementID);

            if (leDescription != null) {
                layoutElement = LayoutElementFactory.getLayoutElement(leDescription, _context);
            }
        }

        return layoutElement;
    }

    /**
     * A negative page index is stored as 0, so registering (2, -1) and then arriving at article 2,
     * page 0 fires the action.
     */
    public void registerPageChangeAction(int articleIndex, int pageInArticleIndex, AveActionDescription action) {
        if (pageInArticleIndex < 0) {
            pageInArticleIndex = 0;
        }

        pageChangeActions.put(new Point(articleIndex, pageInArticleIndex), action);
    }

    @Override
    public void onGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndexInArticle) {
        if (pageIndexInArticle < 0) {
            pageIndexInArticle = 0;
        }

        Point point = null;
        AveActionDescription action = null;

        // Scans every entry by x and y; since keys are unique per page, at most one entry can
        // match.
        for (Map.Entry<Point, AveActionDescription> pageChangeActionEntry : pageChangeActions.entrySet()) {
            Point dest = pageChangeActionEntry.getKey();
            if (articleIndex == dest.x && pageIndexInArticle == dest.y) {
                point = dest;
                action = pageChangeActionEntry.getValue();
            }
        }

        if (point != null && action != null) {
            // The entry is removed before dispatch, so each registered action fires at most once,
            // even if dispatch leads back to this page.
            pageChangeActions.remove(point);
            onAveActionHappened(sender, action);
        }
    }
}
