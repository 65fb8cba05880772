/*
 * Base of every layout element description: it holds what all elements share plus their actions,
 * and subclasses resolve their file names through resolvePath. The parser fills the private fields
 * by reflection and walks up to this class, so subclasses need no setters.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of every layout element description: id, groups, bounds in the layout's design
 * units, colours, default visibility and the element's actions.
 */
@SuppressWarnings("serial")
public abstract class LayoutElementDescription implements Serializable {

    private String _id;
    /**
     * Filled from a comma-separated groupsIDs attribute. Items are not trimmed, so "a, b" gives
     * "a" and " b".
     */
    private List<String> _groupsIDs = new ArrayList<String>();
    private Constants.Rect _bounds;
    /**
     * Written #RRGGBB, #AARRGGBB or as a decimal int.
     */
    private int _backgroundColor;
    private boolean _userInteractionEnable = true;
    /**
     * Default visibility, before any persisted "hidden" entry.
     */
    private boolean _hidden;
    /**
     * Whether the element keeps its state (visibility, content index) in LEPersistance.
     */
    private boolean _stateSaved = true;
    private List<AveActionDescription> _aveActions = new ArrayList<AveActionDescription>();

    public String getID() {
        return _id;
    }

    public List<String> getGroupsIDs() {
        return _groupsIDs;
    }

    public Constants.Rect getBounds() {
        return _bounds;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public boolean isUserInteractionEnable() {
        return _userInteractionEnable;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public boolean isStateSaved() {
        return _stateSaved;
    }

    /**
     * Never null.
     */
    public List<AveActionDescription> getAveActions(AveActionDescription.TriggerType triggerType) {
        // Returns a new list on each call, in document order. Changing it leaves the element's
        // actions untouched, and it is empty when no action has that trigger.
        List<AveActionDescription> result = new ArrayList<AveActionDescription>();
        for (AveActionDescription action : _aveActions) {
            if (action.getTriggerType() == triggerType) {
                result.add(action);
            }
        }
        return result;
    }

    /**
     * A name without scheme or leading slash is a file of the open document's folder.
     */
    protected static String resolvePath(String fileName) {
        // Null comes back as null.
        if (fileName == null || fileName.startsWith("/") || fileName.contains("://")) {
            return fileName;
        }
        // Resolved at each call against the document open at that moment, e.g. "pic.png" with
        // document path "/data/doc" gives "/data/doc/pic.png".
        return AVEDocumentController.getDocumentController().getDocumentPath() + "/" + fileName;
    }
}
