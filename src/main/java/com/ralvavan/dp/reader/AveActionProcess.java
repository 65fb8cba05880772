/*
 * Declares the one step an action handler performs: given the activity context, the targeted
 * element and the action's description, it applies that action.
 */
package com.ralvavan.dp.reader;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Applies one action type to one targeted layout element.
 */
public interface AveActionProcess {

    void process(Context context, LayoutElement<?> layoutElement, AveActionDescription aveAction);
}
