/*
 * Holds one article's id, title, summary flag and layout list, and picks a layout by id, by
 * description or by screen orientation. Most lookups fall back to the first layout, and both page
 * counts read only that first layout, so these methods need a non-empty list. An empty list makes
 * them throw IndexOutOfBoundsException from get(0).
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of an article
 * 
 */
@SuppressWarnings("serial")
public class Article {

	/**
	 * The id of this article.
	 */
	private String _id;
		
	/**
	 * The title of this article.
	 */
	private String _title;
	
	/**
	 * Indicate if this article is a summary. This field is true if the article is a summary OTHERWISE it is false. The default value is false
	 */
	private boolean _summary;
	
	/**
	 * The different layouts used by this article.
	 */
	private List<Layout> _layouts;
	
	/**
	 * Create a new article
	 */
	public Article() {
		// Starts as an empty list, so getLayouts() is non-null until setLayouts() stores something
		// else.
		_layouts = new ArrayList<Layout>();
	}

	/**
	 * Return the id of this article
	 * @return the id of this article
	 */
	public String getID() {
		return _id;
	}

	/**
	 * Set the id of this article
	 * @param id the id of this article
	 */
	public void setId(String id) {
		this._id = id;
	}

	/**
	 * Return the title of this article
	 * @return The title of this article
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Set the title of this article
	 * @param title the title of this article
	 */
	public void setTitle(String title) {
		this._title = title;
	}

	/**
	 * Return true if this article is a summary. Otherwise it is false;
	 * @return true if this article is a summary. Otherwise it is false;
	 */
	public boolean isSummary() {
		return _summary;
	}

	/**
	 * Set the summary state of this article
	 * @param summary the summary state of this article
	 */
	public void setSummary(boolean summary) {
		this._summary = summary;
	}

	/**
	 * Return the different layouts available for this article
	 * @return the different layouts available for this article
	 */
	public List<Layout> getLayouts() {
		// Returns the stored list itself, so changes made by the caller change this article.
		return _layouts;
	}

	/**
	 * Set the different layouts available for this article
	 * @param layouts the different layouts available for this article
	 */
	public void setLayouts(List<Layout> layouts) {
		// Keeps the given list itself rather than a copy of it.
		this._layouts = layouts;
	}
	
	/**
	 * Return a layout by his description
	 * @param layoutDesc the description of the layout we want
	 * @return the layout, or the first layout if we don't find it
	 */
	public Layout getLayout(LayoutDescription layoutDesc) {
		Layout result = null;
		
		// There is no break, so when several layouts share the id the last one wins.
		for (Layout layout : _layouts) {
			if (layout.getId().equals(layoutDesc.getId()))
				result = layout;
		}
		if (result == null) {
			Log.e("Article", "No layout fouded with id : " + layoutDesc.getId());
			// Fallback when no id matches. It throws IndexOutOfBoundsException if the list is
			// empty.
			result = _layouts.get(0);
		}
		return result;
	}
	
	/**
	 * Return a layout by his description
	 * @param layoutDesc the description of the layout we want
	 * @return the layout, or the first layout if we don't find it
	 */
	public Layout getLayoutByDescription(LayoutDescription layoutDesc) {
		// Starts from the first layout, so a miss returns it and an empty list throws.
		Layout result = _layouts.get(0);
		
		for (Layout layout : _layouts) {
			// Ids are compared with == on the layouts' own descriptions, and the last match wins.
			if (layout.getLayoutDescription().getId() == layoutDesc.getId())
				result = layout;
		}
		return result;
	}
	
	/**
	 * Return the layout description matching the current orientation (horizontal by default or vertical in portrait)
	 * @param context the context
	 * @return the description of this layout
	 */
	public LayoutDescription getBestLayout(Context context) {
		int currentOrientation = LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;
		// Only portrait maps to vertical. Landscape and any other value are treated as horizontal.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			currentOrientation = LayoutDescription.LAYOUT_ORIENTATION_VERTICAL;

		// The order is exact orientation first, then a layout marked undefined, then the first
		// layout's description.
		LayoutDescription layoutDesc = findLayoutByOrientation(currentOrientation);
		if (layoutDesc == null)
			layoutDesc = findLayoutByOrientation(LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED);
		
		//On prend le premier element 
		if (layoutDesc == null)
			layoutDesc = _layouts.get(0).getLayoutDescription();
		
		return layoutDesc;
	}
	
	/**
	 * Try to find the layout description of this layout
	 * @param orientation the searched orientation
	 * @return the description of this layout or null if it is not found
	 */
	private LayoutDescription findLayoutByOrientation(int orientation) {
		LayoutDescription result = null; 
		
		for (Layout layout : _layouts) {
			// The last layout with that orientation wins when several match.
			if (layout.getLayoutDescription().getOrientation() == orientation )
				result = layout.getLayoutDescription();
		}
		return result;
	}
	
	/**
	 * Return the number master pages.
	 * @return the number master pages.
	 */
	public int getNbrTotalPages() {
		// Example: pages [plain, spread of 2, spread of 0] count as 1 + 2 + 1 = 4. An empty spread
		// still counts as one page.
		int nbrPages = 0;
		Layout layout = _layouts.get(0);
		for (Page page : layout.getPages()) {
			if (page instanceof Spread) {
				int incr = ((Spread)page).getPages().size();
				if (incr == 0) {
					incr = 1;
				}
				nbrPages += incr;
			} else {
				nbrPages++;
			}
		}
		return nbrPages;
	}
	
	/**
	 * Return the number screens.
	 * @return the number of screens.
	 */
	public int getNbrTotalScreen() {
		// Counts top-level entries, so each spread is one screen. The example above gives 3.
		int nbrPages = 0;
		Layout layout = _layouts.get(0);
		for (Page page : layout.getPages()) {
			nbrPages++;			
		}
		return nbrPages;
	}
	
	@Override
	public String toString() {
		// The leading and trailing newlines keep each article on its own lines when layouts or
		// articles are printed together.
		return "\nArticle [id=" + _id + ", title=" + _title + ", summary=" + _summary + ", layouts=" + _layouts + "]\n";
	}
}
