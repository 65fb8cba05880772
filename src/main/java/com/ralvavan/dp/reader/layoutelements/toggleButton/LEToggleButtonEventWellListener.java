/*
 * Turns gestures on a toggle button element into its actions and its pressed look. beginGesture
 * requires both the base class's acceptance and a visible element. A down or touch-up then runs
 * the Click actions, depending on the description's touch type, and adds or removes a gray color
 * filter when graying is set. A double tap switches to fullscreen when the description allows it.
 * endGesture and isHandledScroll always return false.
 */
package com.ralvavan.dp.reader.layoutelements.toggleButton;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.toggleButton.LEToggleButton.LEToggleTouchType;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription.TriggerType;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;

import java.util.List;

public class LEToggleButtonEventWellListener extends LayoutElementEventWellListener<LEToggleButton> {

    public LEToggleButtonEventWellListener(LEToggleButton layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Point p) {
        boolean isHandled = super.beginGesture(type, direction, p);
        // &= keeps the base result but forces false for a button that is not visible.
        isHandled &= getLayoutElement().getVisibility() == View.VISIBLE;
        if (isHandled) {
            // Reset so that only running at least one action or entering fullscreen makes the call
            // return true; the base accepting is not enough.
            isHandled = false;
            if (type == GestureType.OnDown) {
                if (((LEToggleButtonDescription) getLayoutElement().getLayoutElementDescription()).getTouchType() == LEToggleTouchType.OnTouch) {
                    isHandled = performActions();

                }
                if (((LEToggleButtonDescription) getLayoutElement().getLayoutElementDescription()).isGrayedWhenPressed()) {
                    getLayoutElement().enableColorFilter();
                }
            } else if (type == GestureType.TouchUp){
                // Requiring direction NONE means a touch that ended in a swipe does not fire
                // OnRelease actions.
                if (direction == GestureDirection.NONE && ((LEToggleButtonDescription) getLayoutElement().getLayoutElementDescription()).getTouchType() == LEToggleTouchType.OnRelease) {
                    isHandled = performActions();

                }
                if (((LEToggleButtonDescription) getLayoutElement().getLayoutElementDescription()).isGrayedWhenPressed()) {
                    getLayoutElement().disableColorFilter();
                }
            }
            // Checked after the down/up branch, so a double tap can enter fullscreen independently
            // of the touch type.
            if (getLayoutElement().getLayoutElementDescription().isFullScreen() &&
                    (type.equals(GestureType.DoubleTap))) {
                getLayoutElement().runFullscreenMode();
                isHandled = true;
            }

        } else {
            // On an unhandled gesture a button drops its color filter, so a grayed press is not
            // left on screen.
            if (getLayoutElement().getLayoutElementDescription().isButton()) {
                getLayoutElement().disableColorFilter();
            }
        }
        return isHandled;
    }

    private boolean performActions() {
        // Selection is set before the actions run, even when there are none. With two Click
        // actions both run in list order and true is returned; with none, false is returned
        // although the selection was already set.
        getLayoutElement().onSelectionChange(true);
        List<AveActionDescription> solvedActions = ((LEImageDescription) getLayoutElement().getLayoutElementDescription()).getAveActions(TriggerType.Click);
        for (AveActionDescription act : solvedActions) {
            getLayoutElement().performOnAveAction(act);
        }
        return solvedActions.size() > 0;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        return false;
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction) {
        return false;
    }

}
