/*
 * Describes one named anchor: its type, and the article, page and layout element position it
 * points to. It has no setters, so AVEDocumentParser fills the private fields from attributes of
 * the same name without the underscore.
 */
package com.ralvavan.dp.reader.model;

/**
 * A named place of the document: a page, a marker of a sublayout (the name is the marker id) or
 * an index of an images collection.
 */
public class Anchor {

    public enum AnchorType {
        Page, SublayoutMarker, ImgCollectionContentIndex
    }

    private String _name;
    /**
     * Stays Page when the anchor element has no anchorType attribute. Any other value must match a
     * constant name exactly, e.g. SublayoutMarker.
     */
    private AnchorType _anchorType = AnchorType.Page;
    private int _articleIndex;
    private int _pageIndexInArticle;
    private String _layoutElementID;
    private int _indexInLayoutElement;

    public String getName() {
        return _name;
    }

    public AnchorType getAnchorType() {
        return _anchorType;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndexInArticle() {
        return _pageIndexInArticle;
    }

    public String getLayoutElementID() {
        return _layoutElementID;
    }

    public int getIndexInLayoutElement() {
        return _indexInLayoutElement;
    }
}
