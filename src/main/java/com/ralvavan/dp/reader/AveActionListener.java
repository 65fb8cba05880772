/*
 * Callback that receives the view which fired an action together with that action's description.
 */
package com.ralvavan.dp.reader;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Receives the actions that layout elements fire.
 */
public interface AveActionListener {

    void onAveActionHappened(View sender, AveActionDescription aveAction);
}
