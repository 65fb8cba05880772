/*
 * Holds a navigation target given by anchor name, by article and page, or by PDF page alone.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionGoToArticle extends AveActionDescription {

    /**
     * Name of an anchor; when set, it wins over the article id and the page index.
     */
    private String _singlePageId;
    private String _articleID;
    /**
     * Page in the article when there is an article id, else page of the PDF.
     */
    private int _pageIndex = -1;

    public AveActionGoToArticle() {
        super(ACTION_TYPE_GOTOARTICLE);
    }

    public String getSinglePageId() {
        return _singlePageId;
    }

    public String getArticleID() {
        return _articleID;
    }

    public int getPageIndex() {
        return _pageIndex;
    }
}
