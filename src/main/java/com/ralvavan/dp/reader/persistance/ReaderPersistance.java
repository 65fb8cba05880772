/*
 * Remembers, per issue, the page the reader last left open in each article, so reopening an issue
 * resumes each article there. `init` must run when an issue opens, before any `getInstance` caller
 * reads or writes pages. From then on, every page read or write goes through that one instance,
 * backed by a shared-preferences file named after the issue.
 */
package com.ralvavan.dp.reader.persistance;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page reached in each article of the open issue, kept across sessions.
 */
public class ReaderPersistance
{
    /**
     * Replaced on every `init`, so it always points at the most recently opened issue.
     */
    private static ReaderPersistance _instance;

    private SharedPreferences _preferences;

    private ReaderPersistance(Context context, String issueId)
    {
        // One preferences file per issue keeps article indices of different issues from
        // overwriting each other.
        _preferences = context.getSharedPreferences("ReaderPersistance_" + issueId, Context.MODE_PRIVATE);
    }

    /**
     * Null until init.
     */
    public static ReaderPersistance getInstance()
    {
        return _instance;
    }

    /**
     * Called by the reader when it opens an issue.
     */
    public static void init(Context context, String issueId)
    {
        _instance = new ReaderPersistance(context, issueId);
    }

    /**
     * 0 for an article never left on another page.
     */
    public int getPageIndexForArticle(int articleIndex)
    {
        return _preferences.getInt("article_" + articleIndex, 0);
    }

    public void setPageIndexForArticle(int articleIndex, int pageIndex)
    {
        // `apply` updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new page.
        _preferences.edit().putInt("article_" + articleIndex, pageIndex).apply();
    }
}
