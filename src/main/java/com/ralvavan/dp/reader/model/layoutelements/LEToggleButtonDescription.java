/*
 * Describes an image button. As an LEImageDescription it inherits the image path and caption, and
 * an imagesCollection accepts it in its image list.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.layoutelements.toggleButton.LEToggleButton;

/**
 * An image button: its Click actions run on touch or on release; the selected image shows once
 * it has been pressed.
 */
@SuppressWarnings("serial")
public class LEToggleButtonDescription extends LEImageDescription {

    /**
     * Stays OnRelease unless touchType names another LEToggleTouchType constant exactly.
     */
    private LEToggleButton.LEToggleTouchType _touchType = LEToggleButton.LEToggleTouchType.OnRelease;
    private boolean _grayedWhenPressed;
    private String _selectedFilePath;

    public LEToggleButton.LEToggleTouchType getTouchType() {
        return _touchType;
    }

    public boolean isGrayedWhenPressed() {
        return _grayedWhenPressed;
    }

    /**
     * @return the absolute path of the selected-state image, or null to keep the image
     */
    public String getSelectedFilePath() {
        // Resolved on each call like the image path; null stays null.
        return resolvePath(_selectedFilePath);
    }
}
