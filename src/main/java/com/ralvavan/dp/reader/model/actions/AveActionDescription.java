/*
 * Base action built from a name or number. It holds a numeric type, a trigger type that starts as
 * Default, and optional content and group ids. createActionDescription() turns text into an
 * instance, choosing a subclass for types that have one and a plain instance otherwise. Numbers
 * are tried first and names are mapped through nameToType(), so both forms reach the same switch.
 */
package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * Description of a general action.
 *
 *
 */
@SuppressWarnings("serial")
public class AveActionDescription implements Serializable {
    /**
     * Negative types have no name in nameToType(), so text input reaches them only as the numbers
     * -20 or -21.
     */
    public static final int SPECIAL_ACTION_TYPE_MEDIA_GOTO = -20;
    public static final int SPECIAL_ACTION_TYPE_GOTO_MARKER = -21;

    /**
     * Types run from 800 to 825, skipping 808, 809 and 811. Each value is what getType() returns
     * for that action.
     */
    public static final int ACTION_TYPE_GOTOWEB = 800;
    public static final int ACTION_TYPE_GOTOARTICLE = 801;
    public static final int ACTION_TYPE_CHANGECONTENTINDEX = 802;
    public static final int ACTION_TYPE_COLLECTIONSHOWFULLSCREEN = 803;
    public static final int ACTION_TYPE_HIDEELEMENT = 804;
    public static final int ACTION_TYPE_SHOWPOPUP = 805;
    public static final int ACTION_TYPE_SHOWOVERLAYFULLSCREEN = 806;
    public static final int ACTION_TYPE_GOTOREFLOW = 807;
    public static final int ACTION_TYPE_READMODALAVE = 810;
    public static final int ACTION_TYPE_START = 812;
    public static final int ACTION_TYPE_RESET = 813;
    public static final int ACTION_TYPE_PAUSE = 814;
    public static final int ACTION_TYPE_TOGGLE = 815;
    public static final int ACTION_TYPE_QUIT = 816;
    public static final int ACTION_TYPE_UPDATETEXT = 817;
    public static final int ACTION_TYPE_STARTANIMATION = 818;
    public static final int ACTION_TYPE_STOPANIMATION = 819;
    public static final int ACTION_TYPE_GOTOANCHOR = 820;
    public static final int ACTION_TYPE_BROADCAST_NOTIFICATION = 821;
    /**
     * The record types have neither a name nor a subclass, so 822 to 824 each give a plain
     * AveActionDescription.
     */
    public static final int ACTION_TYPE_STARTRECORD = 822;
    public static final int ACTION_TYPE_STOPRECORD = 823;
    public static final int ACTION_TYPE_DELETERECORD = 824;
    public static final int ACTION_TYPE_SENDMAIL = 825;

    /**
     * Serialize ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type of action
     */
    private int _type;

    /**
     * Trigger type of this action
     */
    private TriggerType _triggerType;

    /**
     * Stays null unless set. createActionDescription() sets neither id.
     */
    private String _contentID;

    private String _groupID;

    /**
     * AveActionDescription constructor
     *
     * @param type of action
     */
    public AveActionDescription(int type) {
        // AveActionUpdateText passes ACTION_TYPE_UPDATETEXT here, so getType() agrees with the
        // class that createActionDescription() picked.
        _type = type;
        _triggerType = TriggerType.Default;
        _contentID = null;
        _groupID = null;
    }

    /**
     * Return the action type
     * @return the action type
     */
    public int getType() {
        return _type;
    }

    public void setContentId(String contentId) {
        _contentID = contentId;
    }

    /**
     * Return Content ID
     *
     * @return Content ID
     */
    public String getContentID() {
        return _contentID;
    }

    /**
     * Set Group ID
     *
     * @param groupID the group ID
     */
    public void setGroupID(String groupID) {
        _groupID = groupID;
    }

    /**
     * Return Group ID
     *
     * @return Group ID
     */
    public String getGroupID() {
        return _groupID;
    }

    /**
     * Return TriggerType
     *
     * @return TriggerType
     */
    public TriggerType getTriggerType() {
        return _triggerType;
    }

    /**
     * Set TriggerType
     *
     * @param triggerType the trigger type
     */
    public void setTriggerType(TriggerType triggerType) {
        _triggerType = triggerType;
    }

    /**
     * Create an action from a name or a numeric type
     *
     * @param name the action name or its numeric type
     * @return the created action
     */
    public static AveActionDescription createActionDescription(String name) {
        AveActionDescription result;
        // -1 also means not numeric, so the text -1 is passed to nameToType() as well. That
        // returns -1 again, giving a plain action of type -1.
        int neededType = -1;

        try {
            // Digits take priority: 817 gives an update-text action directly, while setText
            // reaches the same type through nameToType().
            neededType = Integer.parseInt(name);
        } catch (NumberFormatException exception) {
        }

        if (neededType == -1) {
            neededType = nameToType(name);
        }

        // Types with a subclass get one. A known type without one, such as 803 for
        // collectionShowFullScreen, and an unknown name giving -1 both fall to default.
        switch (neededType) {
            case ACTION_TYPE_STARTANIMATION:
                result = new AveActionStartAnimation();
                break;
            case ACTION_TYPE_STOPANIMATION:
                result = new AveActionStopAnimation();
                break;
            case ACTION_TYPE_START:
                result = new AveActionStartGame();
                break;
            case ACTION_TYPE_UPDATETEXT:
                result = new AveActionUpdateText();
                break;
            case ACTION_TYPE_GOTOWEB:
                result = new AveActionGoToWeb();
                break;
            case ACTION_TYPE_GOTOARTICLE:
                result = new AveActionGoToArticle();
                break;
            case ACTION_TYPE_READMODALAVE:
                result = new AveActionReadModalAVE();
                break;
            case ACTION_TYPE_GOTOANCHOR:
                result = new AveActionGoToAnchor();
                break;
            case ACTION_TYPE_HIDEELEMENT:
                result = new AveActionHideElement();
                break;
            case ACTION_TYPE_SHOWOVERLAYFULLSCREEN:
                result = new AveActionShowOverlayFullScreen();
                break;
            case ACTION_TYPE_SHOWPOPUP:
                result = new AveActionShowPopup();
                break;
            case ACTION_TYPE_BROADCAST_NOTIFICATION:
                result = new AveActionBroadcastNotification();
                break;
            case ACTION_TYPE_SENDMAIL:
                result = new AveActionSendMail();
                break;
            case ACTION_TYPE_CHANGECONTENTINDEX:
                result = new AveActionChangeContentIndex();
                break;
            case SPECIAL_ACTION_TYPE_MEDIA_GOTO:
                result = new AveActionMediaGoTo();
                break;
            case SPECIAL_ACTION_TYPE_GOTO_MARKER:
                result = new AveActionGoToMarker();
                break;
            default:
                // The plain instance keeps the requested number, so getType() still tells these
                // types apart.
                result = new AveActionDescription(neededType);
                break;
        }

        return result;
    }

    /**
     * Map an action name to its type
     *
     * @param name the action name
     * @return the action type, or -1 if the name is unknown
     */
    private static int nameToType(String name) {
        // Matching is exact and case-sensitive, so SetText gives -1. The animation, anchor,
        // broadcast and mail types have no name here and come only from numbers.
        int result = -1;

        if (name.equals("goToArticle")) {
            result = ACTION_TYPE_GOTOARTICLE;
        } else if (name.equals("goToWeb")) {
            result = ACTION_TYPE_GOTOWEB;
        } else if (name.equals("changeContentIndex")) {
            result = ACTION_TYPE_CHANGECONTENTINDEX;
        } else if (name.equals("collectionShowFullScreen")) {
            result = ACTION_TYPE_COLLECTIONSHOWFULLSCREEN;
        } else if (name.equals("hideElement")) {
            result = ACTION_TYPE_HIDEELEMENT;
        } else if (name.equals("showPopup")) {
            result = ACTION_TYPE_SHOWPOPUP;
        } else if (name.equals("showOverlayFullScreen")) {
            result = ACTION_TYPE_SHOWOVERLAYFULLSCREEN;
        } else if (name.equals("goToReflow")) {
            result = ACTION_TYPE_GOTOREFLOW;
        } else if (name.equals("readModalAVE")) {
            result = ACTION_TYPE_READMODALAVE;
        } else if (name.equals("start")) {
            result = ACTION_TYPE_START;
        } else if (name.equals("setText")) {
            result = ACTION_TYPE_UPDATETEXT;
        } else if (name.equals("reset")) {
            result = ACTION_TYPE_RESET;
        } else if (name.equals("pause")) {
            result = ACTION_TYPE_PAUSE;
        } else if (name.equals("toggle")) {
            result = ACTION_TYPE_TOGGLE;
        } else if (name.equals("quit")) {
            result = ACTION_TYPE_QUIT;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Enumeration for Trigger type
     */
    public enum TriggerType {

        /**
         * Default triggered type
         */
        Default,

        /**
         * FinishedMedia triggered type
         */
        FinishedMedia,

        /**
         * Click triggered type
         */
        Click,

        /**
         * Scroll triggered type
         */
        Scroll,

        /**
         * FinishedGoToArticlePage triggered type
         */
        FinishedGoToArticlePage

    }
}
