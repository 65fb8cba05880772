/*
 * AVEActionsParser.createAction calls setXML for every action of an implementing class, after the
 * attribute fields are set.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * An action that keeps its XML, to hand it back to a web page.
 */
public interface IAveActionXML {

    String getXML();

    void setXML(String xml);
}
