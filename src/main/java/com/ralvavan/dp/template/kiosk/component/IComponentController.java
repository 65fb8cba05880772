/*
 * Lets a tab's component follow its hosting activity's start, resume and pause.
 */
package com.ralvavan.dp.template.kiosk.component;

/**
 * Controller of the component shown in a tab, following its activity's life cycle.
 */
public interface IComponentController
{
    void onStart();

    void onResume();

    void onPause();
}
