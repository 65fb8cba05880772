/*
 * The parser scans Spread's own fields before Page's, so nested page elements land in _pages and
 * other elements stay in the inherited list.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A double page: one screen made of the pages it holds.
 */
public class Spread extends Page {

    private List<Page> _pages = new ArrayList<Page>();

    public List<Page> getPages() {
        return _pages;
    }
}
