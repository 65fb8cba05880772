/*
 * Holds the issue's layouts, anchors and articles as lists and answers lookups by linear search,
 * first match wins. Navigation settings default to swipe navigation, swipe enabled and paging mode
 * 0. The element search walks articles, their layouts and pages, goes through spreads into their
 * pages and through sublayouts into their elements, depth first.
 */
package com.ralvavan.dp.reader.model;

import android.app.Activity;
import android.content.res.Configuration;

import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue's document: its layouts, articles and anchors, and how the reader navigates them.
 * Paging mode (inside a multi-page article): 0 = vertical pages, 1 = horizontal pages opened on
 * the first page going forward or the last one going backward, other = horizontal pages opened on
 * the saved page.
 */
public class AVEDocument {

    public enum NavigationModeType {
        SWIPE, TAB, TAB_OVERLAY, NONE, SCROLL
    }

    /**
     * Article navigation defaults to SWIPE and swipe to enabled until they are set.
     */
    private NavigationModeType _articleNavigation = NavigationModeType.SWIPE;
    private boolean _swipeEnabled = true;
    /**
     * 0 (vertical pages) until set; the values are described in the class comment.
     */
    private int _pagingMode;
    private boolean _rightToLeftMode;
    private boolean _articleSessionSaved;
    private List<LayoutDescription> _layoutDescriptions = new ArrayList<LayoutDescription>();
    private List<Anchor> _anchors = new ArrayList<Anchor>();
    private List<Article> _articles = new ArrayList<Article>();

    public NavigationModeType getArticleNavigation() {
        return _articleNavigation;
    }

    public boolean isSwipeEnabled() {
        return _swipeEnabled;
    }

    public int getPagingMode() {
        return _pagingMode;
    }

    public boolean isRightToLeftMode() {
        return _rightToLeftMode;
    }

    public boolean isArticleSessionSaved() {
        return _articleSessionSaved;
    }

    public List<Article> getArticles() {
        return _articles;
    }

    public LayoutDescription getLayoutDescription(String id) {
        for (LayoutDescription layoutDescription : _layoutDescriptions) {
            if (layoutDescription.getId().equals(id)) {
                return layoutDescription;
            }
        }
        return null;
    }

    /**
     * The layout of the screen's orientation, else an undefined one, else the first.
     */
    public LayoutDescription getBestLayout(Activity activity) {
        // Anything but portrait counts as horizontal.
        int orientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;
        }
        LayoutDescription result = null;
        for (LayoutDescription layoutDescription : _layoutDescriptions) {
            if (layoutDescription.getOrientation() == orientation) {
                // An exact orientation match returns at once, even when an undefined layout came
                // earlier.
                return layoutDescription;
            }
            if (result == null && layoutDescription.getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED) {
                result = layoutDescription;
            }
        }
        // With no layouts at all, get(0) throws IndexOutOfBoundsException.
        return result != null ? result : _layoutDescriptions.get(0);
    }

    /**
     * @return the anchor of that name, or null
     */
    public Anchor getAnchor(String name) {
        for (Anchor anchor : _anchors) {
            if (anchor.getName().equals(name)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * @return the index of the article of that id, or -1
     */
    public int getIndexForArticle(String articleID) {
        for (int i = 0; i < _articles.size(); i++) {
            // articleID must not be null; articles with a null id are skipped.
            if (articleID.equals(_articles.get(i).getID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the articles' master pages: with articles of 1, 2 and 1 pages, PDF page 2 is in the
     * second article.
     *
     * @return the index of the article holding that PDF page, or -1
     */
    public int getIndexArticleFromPageIndexAVEPDF(int pdfPageIndex) {
        int firstPage = 0;
        for (int i = 0; i < _articles.size(); i++) {
            // firstPage is the end of article i: with 1, 2 and 1 pages the running totals are 1,
            // 3, 4, so index 3 falls in article 2 and index 4 gives -1.
            firstPage += _articles.get(i).getNbrTotalPages();
            if (pdfPageIndex >= 0 && pdfPageIndex < firstPage) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches every page of every layout, inside spreads and sublayouts.
     *
     * @return the description of that id, or null
     */
    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        for (Article article : _articles) {
            for (Layout layout : article.getLayouts()) {
                LayoutElementDescription result = findInPages(id, layout.getPages());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static LayoutElementDescription findInPages(String id, List<Page> pages) {
        for (Page page : pages) {
            // A spread is searched through its own pages, nested spreads included.
            LayoutElementDescription result = page instanceof Spread ? findInPages(id, ((Spread) page).getPages())
                    : findInElements(id, page.getLayoutElements());
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static LayoutElementDescription findInElements(String id, List<LayoutElementDescription> descriptions) {
        for (LayoutElementDescription description : descriptions) {
            // A sublayout's own id is checked before its children's, so a matching sublayout wins
            // over a child with the same id.
            if (id.equals(description.getID())) {
                return description;
            }
            if (description instanceof LESubLayoutDescription) {
                LayoutElementDescription result = findInElements(id, ((LESubLayoutDescription) description).getLayoutElements());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
