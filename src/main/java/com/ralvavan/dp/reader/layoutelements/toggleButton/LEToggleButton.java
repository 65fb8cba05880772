/*
 * Flips the view's selected state when a selection change arrives and shows the matching image.
 * Its own well decides when Click actions run, as LEToggleTouchType describes.
 */
package com.ralvavan.dp.reader.layoutelements.toggleButton;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

/**
 * Image button with two states (the view's selected state): each time its Click actions run it
 * shows the other image.
 */
public class LEToggleButton extends LEImage {

    /**
     * When the Click actions run: as the finger goes down, or as it goes up.
     */
    public enum LEToggleTouchType {
        OnTouch, OnRelease
    }

    private LEToggleButtonEventWellListener _eventWellListener = new LEToggleButtonEventWellListener(this);

    public LEToggleButton(Context context) {
        super(context);
    }

    @Override
    public void onSelectionChange(boolean changed) {
        if (changed) {
            // Only a real change flips the state, so repeated calls with false leave it as it is.
            setSelected(!isSelected());
            String selectedFilePath = ((LEToggleButtonDescription) _layoutElementDescription).getSelectedFilePath();
            // Falls back to the normal image while selected when no selected image is set, so a
            // button without one looks the same in both states.
            showImage(isSelected() && selectedFilePath != null ? selectedFilePath : _layoutElementDescription.getFilePath());
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }
}
