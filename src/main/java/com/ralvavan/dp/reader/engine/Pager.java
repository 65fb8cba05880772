/*
 * Shows one screen per adapter item inside a PagerLayout, but keeps views only in the current cell
 * and its two neighbours, recycling views from cells that leave that window. Screen-switch
 * callbacks from the PagerLayout drive the ILayoutPager lifecycle. prepareReuseCell moves the
 * window, then preload, load and unload run with snap directions derived from orientation, reading
 * direction and the last move. In SWIPE, TAB, TAB_OVERLAY and NONE modes the target is loaded
 * before the animation: onScreenBeginSwitching loads it and onLayoutLoaded then snaps to it. A
 * scroll bar follows the position, change listeners get isAtIndex, and the current view's onStart
 * is posted 375 ms after each switch.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ILayoutPager.ComponentStateType;
import com.ralvavan.dp.reader.engine.ReaderUtils.SnapDirection;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocument.NavigationModeType;
import com.ralvavan.dp.reader.navigation.ReadingMotionNavigator;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator.EffectType;
import com.ralvavan.dp.reader.widget.pager.eventwell.EllasticEffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWellFactory;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.DrawableListView;
import com.ralvavan.utils.widgets.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Pager extends FrameLayout implements PagerLayout.OnScreenSwitchListener, PagerLayout.OnScrollListener, ILayoutPager.LayoutPagerLoadListener
{
	/**
	 * Orientation values compared with pagerLayout.getOrientation() and passed to setOrientation;
	 * anything other than VERTICAL is treated as horizontal by the scroll bar.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;


	/**
	 * Only stored and returned by this class; nothing here branches on it.
	 */
	public static enum PagerType
	{
		PagerPages, PagerArticle, Default
	}


	/**
	 * Objet utilise pour garder un lien entre la cellule, son index et le container de la cellule
	 */
	public class PagerCell extends LinearLayout
	{
		/**
		 * Position in the adapter; setAdapter assigns it equal to the cell's position in
		 * containers, so containers.get(index) finds the cell directly.
		 */
		public int index;

		/**
		 * Adapter view shown in this cell, or null while the cell is outside the loaded window; it
		 * is cast to ILayoutPager everywhere, so adapters must return such views.
		 */
		public View container;


		public PagerCell(Context context)
		{
			super(context);
		}

		/**
		 * Callers must clear the cell (removeAllViews and null container) before setting a new
		 * container, otherwise two views would stack in it.
		 */
		public void setContainer(View container)
		{
			this.container = container;

			addView(this.container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}


	protected PagerLayout pagerLayout;

	/**
	 * Input layer wrapping pagerLayout; its layout is the child at index 0, and effect decorators
	 * may replace this reference with a wrapper.
	 */
	protected PagerLayoutEventWell pagerLayoutEventWell;

	protected BaseAdapter adapter;

	/**
	 * One cell per adapter item, created in setAdapter and never removed except by the next
	 * setAdapter.
	 */
	protected List<PagerCell> containers;

	/**
	 * Views currently placed in cells; reusableViews is the pool handed back to the adapter as
	 * convertView.
	 */
	protected List<View> visibleViews;
	protected List<View> reusableViews;

	protected List<OnPagerChangeListener> pageChangelisteners;
	protected List<OnPagerScrollListener> scrollListeners;

	/**
	 * Index of the current screen, -1 before the first switch or after setNoSnapDirection; unload
	 * and preload offsets are relative to it.
	 */
	protected int lastIndex;
	/**
	 * Last move direction in LEFT/RIGHT terms, computed by calculateSnapDirection and read by
	 * getSnapDirection for the current screen.
	 */
	protected SnapDirection lastSnapDirection;

	protected Handler _safeHandler = SafeHandler.getInstance().createHandler();

	/**
	 * Defines if this Pager is an Article (= ArticleView) or a PageView
	 */
	private PagerType _pagerType;

	/**
	 * Reader Activity which create the pager
	 */
	private ReaderActivity _controllerReaderActivity;

	/**
	 * One-shot request that the next offset-0 snap direction be the end one (RIGHT or BOTTOM);
	 * getSnapDirection clears it.
	 */
	protected boolean forceSnapEndDirection;

	private ScrollBarDrawable scrollBar;
	private DrawableListView scrollBarView;

	/**
	 * Target of a load-before-animation switch that is still loading, or -1 when none is pending.
	 */
	private int nextScreenIndex = -1;
	/**
	 * When set, the shared EventWellLayout's receivers are cleared before each switch and before
	 * goToPageInArticle.
	 */
	private boolean forceClearEventWell = false;

	/**
	 * Posted with a 375 ms delay after switches; earlier posts are removed first, so a burst of
	 * switches starts only the final screen.
	 */
	private Runnable startRunnable = new Runnable()
	{
		public void run()
		{
			onStart();
		}
	};

	/**
	 * Scroll bar visibility flag; initScrollBars forces it to false when there is at most one
	 * page.
	 */
	protected boolean _showScrollBars;

	/**
	 * Attribut servant à savoir si la méthode load est appelée lors du changement d'écran
	 */
	private boolean _enableLoadCalled = true;

	/**
	 * Order matters: the lists and lastIndex are set before buildUI, which registers this object
	 * as listener on the new PagerLayout.
	 */
	public Pager(Context context, ReaderActivity controller, AVEDocument.NavigationModeType eventType)
	{
		super(context);

		_controllerReaderActivity = controller;

		containers = new ArrayList<PagerCell>();

		visibleViews = new ArrayList<View>();
		reusableViews = new ArrayList<View>();

		pageChangelisteners = new ArrayList<OnPagerChangeListener>();
		scrollListeners = new ArrayList<OnPagerScrollListener>();

		lastIndex = -1;

		lastSnapDirection = SnapDirection.NONE;

		_pagerType = PagerType.Default;

		_showScrollBars = true;

		buildUI(eventType);
	}

	/**
	 * The event well is built around pagerLayout and added first, then the scroll bar view, so the
	 * scroll bar sits above the pages in the FrameLayout.
	 */
	public void buildUI(AVEDocument.NavigationModeType eventType)
	{
		pagerLayout = new PagerLayout(getContext());
		pagerLayoutEventWell = PagerLayoutEventWellFactory.getPagerlayoutEventWell(pagerLayout, eventType);

		pagerLayout.setFadingEdgeLength(0);

		pagerLayout.addOnScreenSwitchListener(this);
		pagerLayout.setOnScrollListener(this);

		scrollBarView = new DrawableListView(getContext());
		scrollBarView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		scrollBar = new ScrollBarDrawable(getContext(), scrollBarView, false);
		scrollBar.shownAtStart(true);

		scrollBarView.addDrawable(scrollBar);

		addView(pagerLayoutEventWell.getNewLayout(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(scrollBarView);
	}

	/**
	 * Also colours the inner PagerLayout so gaps between screens match.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(color);

		pagerLayout.setBackgroundColor(color);
	}

	/**
	 * Swaps the input layer in the shared EventWellLayout and re-inserts its layout at index 0 so
	 * it stays under the scroll bar; any effect decorator on the old well is not carried over.
	 */
	public void setSwitchPageEventType(NavigationModeType eventType)
	{
		removeView(pagerLayoutEventWell.getNewLayout());

		PagerLayoutEventWell newPagerLayoutEventWell = PagerLayoutEventWellFactory.getPagerlayoutEventWell(pagerLayout, eventType);
		EventWellLayout.getInstance(getContext()).replaceViewToReceiveEvents(pagerLayoutEventWell, newPagerLayoutEventWell);

		pagerLayoutEventWell = newPagerLayoutEventWell;

		addView(pagerLayoutEventWell.getNewLayout(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Each call adds another wrapper around the current well; removeEffect peels off only the
	 * outermost one.
	 */
	public void addEffect(EffectType effectType)
	{
		if (effectType == EffectType.ELLASTIC)
		{
			pagerLayoutEventWell = new EllasticEffectDecorator(pagerLayoutEventWell);
		}
		if (effectType == EffectType.ELLASTICONCE)
		{
			pagerLayoutEventWell = new EllasticEffectDecorator(pagerLayoutEventWell, true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Scroll bar size depends on width and height, so it is recomputed whenever the view is
		// resized.
		initScrollBars();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Set le type du pager
	 *
	 * @param pagerType
	 */
	public void setPagerType(PagerType pagerType)
	{
		_pagerType = pagerType;
	}

	/**
	 * @return Retourne le type du pager
	 */
	public PagerType getPagerType()
	{
		return _pagerType;
	}

	public PagerLayout getPagerLayout()
	{
		return pagerLayout;
	}

	public PagerLayoutEventWell getPagerLayoutEventWell()
	{
		return pagerLayoutEventWell;
	}

	public BaseAdapter getAdapter()
	{
		return adapter;
	}

	/**
	 * The scroll bar drawable is detached and re-added after switching between vertical and
	 * horizontal mode, and is shown again at start.
	 */
	public void setPagerOrientation(int orientation)
	{
		scrollBar.setVertical(orientation == VERTICAL);
		scrollBar.shownAtStart(true);

		scrollBarView.clearDrawables();
		scrollBarView.addDrawable(scrollBar);

		pagerLayout.setOrientation(orientation);
	}

	public int getPagerOrientation()
	{
		return pagerLayout.getOrientation();
	}

	public void setPagerInversedReading(boolean isInversedReading)
	{
		pagerLayout.setInversedReading(isInversedReading);
	}

	public boolean isPagerInversedReading()
	{
		return pagerLayout.isInversedReading();
	}

	/**
	 * Only records the wish; initScrollBars can still turn it off when there are not at least two
	 * pages.
	 */
	public void showScrollBars(boolean show)
	{
		this._showScrollBars = show;
	}

	/**
	 * Methode permettant de savoir si la visibilitť des scroll bar
	 *
	 * @return
	 */
	public boolean scrollBarsShown()
	{
		return _showScrollBars;
	}

	/**
	 * Sizes the thumb as the view's length divided by the page count, e.g. width 1080 with 4 pages
	 * gives 270 px. It does nothing until the view has a width and an adapter, and it resets the
	 * position to 0.
	 */
	private void initScrollBars()
	{
		if (getWidth() != 0 && adapter != null)
		{
			if (getPageCount() <= 1)
			{
				_showScrollBars = false;
			}
			if (_showScrollBars)
			{
				scrollBar.setMaxRight(getWidth());
				scrollBar.setMaxBottom(getHeight());

				if (scrollBar != null)
				{
					float realSize;
					if (pagerLayout.getOrientation() == VERTICAL)
					{
						realSize = getHeight() * 1.f / getPageCount();
					}
					else
					{
						realSize = getWidth() * 1.f / getPageCount();
					}
					scrollBar.setSize((int) (realSize + 0.5f));
				}

				scrollBar.setCurrentValue(0.f, true);
			}
		}
	}

	public void updateScrollBar()
	{
		updateScrollBar(lastIndex);
	}

	/**
	 * The thumb size cancels out, so the value is position / (pageCount - 1); e.g. position 2 of 5
	 * pages gives 0.5, the middle of the track.
	 */
	public void updateScrollBar(int position)
	{
		if (_showScrollBars)
		{
			if (!scrollBar.isSizeReady())
			{
				initScrollBars();
			}
			float percentage = scrollBar.getRequestedSize() * position * (1.f / ((getPageCount() - 1) * scrollBar.getRequestedSize()));
			scrollBar.setCurrentValue(percentage, true);
		}
	}

	/**
	 * One page step is the measured size plus the inter-view margin; e.g. width 1000, margin 20
	 * and 3 children give step 1020, so h = 1020 yields 1020 / 2040 = 0.5. Scroll listeners
	 * receive that step as pageSize.
	 */
	public void onScroll(int initialX, int initialY, int h, int v, int oldh, int oldv)
	{
		int pageSize = 0;
		float percentage = 0.f;
		if (pagerLayout.getOrientation() == VERTICAL)
		{
			pageSize = getMeasuredHeight() + pagerLayout.getMarginViews();
			percentage = v * 1.f / ((pagerLayout.getChildCount() - 1) * pageSize);
		}
		else
		{
			pageSize = getMeasuredWidth() + pagerLayout.getMarginViews();
			percentage = h * 1.f / ((pagerLayout.getChildCount() - 1) * pageSize);
		}

		if (_showScrollBars)
		{
			scrollBar.setCurrentValue(percentage, true);
		}

		synchronized (pageChangelisteners)
		{
			for (OnPagerScrollListener l : scrollListeners)
			{
				l.onPagerScroll(this, initialX, initialY, h, v, oldh, oldv, pageSize);
			}
		}
	}

	public void setPagerMarginViews(int margin)
	{
		pagerLayout.setMarginViews(margin);
	}

	/**
	 * Getter marge pager layout
	 *
	 * @return retourne la marge du pagerLayout
	 */
	public int getPagerMarginViews()
	{
		return pagerLayout.getMarginViews();
	}

	public void setForceSnapEndDirection(boolean forceSnapEndDirection)
	{
		this.forceSnapEndDirection = forceSnapEndDirection;
	}

	/**
	 * Requires setAdapter to have been called first.
	 */
	public int getPageCount()
	{
		return adapter.getCount();
	}

	public int getCurrentPage()
	{
		return lastIndex;
	}

	/**
	 * Recuperation du type d'evenement de switch de page
	 *
	 * @return
	 */
	public AVEDocument.NavigationModeType getSwitchPageEventType()
	{
		return pagerLayoutEventWell.getSwitchPageEventType();
	}

	public void setActionOnDoubleClick(Runnable r)
	{
		pagerLayoutEventWell.setActionOnDoubleClick(r);
	}

	/**
	 * Resets the pager to empty cells, one per item, with no views placed. With autoLoad, it
	 * replays a begin and end switch to index 0; since lastIndex is now -1, the end callback sees
	 * a change and fills the window.
	 */
	public void setAdapter(BaseAdapter adapter, boolean autoLoad)
	{
		this.adapter = adapter;

		lastIndex = -1;

		pagerLayout.removeAllViews();

		containers.clear();
		visibleViews.clear();
		reusableViews.clear();

		int numberOfCells = adapter.getCount();

		for (int i = 0; i < numberOfCells; i++)
		{
			PagerCell cell = new PagerCell(getContext());
			cell.index = i;

			pagerLayout.addView(cell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			containers.add(cell);
		}

		if (autoLoad)
		{
			onScreenBeginSwitching(pagerLayout, 0);
			onScreenSwitched(pagerLayout, 0);
		}
	}

	/**
	 * Replays a switch to the current index; outside load-before modes onScreenSwitched skips the
	 * reload because the index is unchanged, so only scroll bars, listeners and onStart are
	 * refreshed.
	 */
	public void refresh()
	{
		onScreenBeginSwitching(pagerLayout, lastIndex);
		onScreenSwitched(pagerLayout, lastIndex);
	}

	/**
	 * Unloads the three cells, refreshes them, then preloads and loads them again. The current
	 * cell uses LEFT for both unload and preload, instead of the computed direction.
	 */
	public void refreshCells()
	{
		unload(-1);
		unloadView(getLayoutPager(lastIndex), SnapDirection.LEFT);
		unload(+1);

		refreshView(getLayoutPager(lastIndex - 1));
		refreshView(getLayoutPager(lastIndex));
		refreshView(getLayoutPager(lastIndex + 1));

		preload(-1);
		preloadView(getLayoutPager(lastIndex), SnapDirection.LEFT);
		preload(+1);

		setOnLoadingListenerFromCurrentLayoutContainerToController();

		load();

		_safeHandler.removeCallbacks(startRunnable);
		_safeHandler.postDelayed(startRunnable, 375);

		performIsAtArticle(lastIndex);
	}

	/**
	 * Renvoie la liste des scroll listeners
	 * 
	 * @return la liste des scroll listeners
	 */
	public List<OnPagerScrollListener> getScrollListener()
	{
		return scrollListeners;
	}

	/**
	 * Ajoute un scroll listener
	 * 
	 * @param scrollListener
	 */
	public void addScrollListener(final OnPagerScrollListener scrollListener)
	{
		// Duplicates are ignored, so adding a listener twice needs only one removal.
		synchronized (scrollListeners)
		{
			if (!scrollListeners.contains(scrollListener))
			{
				scrollListeners.add(scrollListener);
			}
		}
	}

	/**
	 * Supprime un scroll listener
	 * 
	 * @param scrollListener
	 */
	public void removeScrollListener(final OnPagerScrollListener scrollListener)
	{
		synchronized (scrollListeners)
		{
			if (scrollListeners.contains(scrollListener))
			{
				scrollListeners.remove(scrollListener);
			}
		}
	}

	public void clearScrollListeners()
	{
		synchronized (scrollListeners)
		{
			scrollListeners.clear();
		}
	}

	public void addListener(final OnPagerChangeListener listener)
	{
		synchronized (pageChangelisteners)
		{
			if (!pageChangelisteners.contains(listener))
			{
				pageChangelisteners.add(listener);
			}
		}
	}

	public void removeListener(final OnPagerChangeListener listener)
	{
		synchronized (pageChangelisteners)
		{
			pageChangelisteners.remove(listener);
		}
	}

	/**
	 * A positive time animates over that duration; zero or negative jumps directly.
	 */
	public void goToArticle(int index, long animationTime)
	{
		if (animationTime > 0)
		{
			pagerLayout.snapToScreen(index, animationTime);
		}
		else
		{
			pagerLayout.setCurrentScreen(index);
		}
	}

	public void goToArticle(int index, boolean withAnimation)
	{
		if (withAnimation)
		{
			pagerLayout.snapToScreen(index);
		}
		else
		{
			pagerLayout.setCurrentScreen(index);
		}
	}

	/**
	 * Acts on the nested Pager of the current screen, so the current cell must hold a view whose
	 * getPager() is not null.
	 */
	public void goToPageInCurrentArticle(int index, boolean withAnimation)
	{
		Pager articlePager = getLayoutPager(pagerLayout.getCurrentScreen()).getPager();
		PagerLayout articlePagerLayout = articlePager.getPagerLayout();

		if (withAnimation)
		{
			articlePagerLayout.performScreenBeginSwitching(index);
		}
		else
		{
			articlePagerLayout.setCurrentScreen(index);
		}
	}

	/**
	 * Methode qui permet de naviguer jusqu'a la page souhaitee de l'article souhaite.<br>
	 * On fait en sorte que tous les evenements de chargements et de dťchargement des pages ne se produisent qu'une seule fois.
	 */
	public void goToPageInArticle(int articleIndex, int pageIndex)
	{
		boolean isActivityListener = false;
		if (pageChangelisteners.contains(_controllerReaderActivity))
		{
			isActivityListener = true;
			removeListener(_controllerReaderActivity);
		}

		if (forceClearEventWell)
		{
			EventWellLayout.getInstance(getContext()).clearViewToReceiveEvents();
		}
		pagerLayout.removeOnScreenSwitchListener(this);
		pagerLayout.setCurrentScreen(articleIndex);
		pagerLayout.addOnScreenSwitchListener(this);

		// lastIndex still holds the previous article here, so this unloads the old window;
		// destroyAllCells then clears every cell before the new window is built.
		unload();
		destroyAllCells();

		prepareReuseCell(articleIndex);

		ILayoutPager articleView = getLayoutPager(articleIndex);
		if (articleView != null)
		{
			if (articleView.getPager() != null)
			{
				// The nested pager is repositioned the same way, without its own switch callbacks,
				// and its window is rebuilt around pageIndex.
				Pager pageBook = getLayoutPager(articleIndex).getPager();

				pageBook.getPagerLayout().removeOnScreenSwitchListener(pageBook);
				pageBook.getPagerLayout().setCurrentScreen(pageIndex);
				pageBook.getPagerLayout().addOnScreenSwitchListener(pageBook);

				pageBook.unload();
				pageBook.prepareReuseCell(pageIndex);

				preload();

				if (_controllerReaderActivity != null)
				{
					// Listen to load change events of the pagbook
					getLayoutPager(articleIndex).getLayoutContainer().addOnLoadingListener(_controllerReaderActivity);

					// Listen to page change events of the pagebook
					getLayoutPager(articleIndex).getPager().addListener(_controllerReaderActivity);

					if (isActivityListener)
					{
						addListener(_controllerReaderActivity);
					}
				}

				load();
			}
			else
			{
				preload();

				if (_controllerReaderActivity != null)
				{
					// Listen to load change events of the article view
					setOnLoadingListenerFromCurrentLayoutContainerToController();
					if (isActivityListener)
					{
						addListener(_controllerReaderActivity);
					}
				}

				load();
			}

			// prepareReuseCell has already set lastIndex to articleIndex, so listeners receive the
			// new article.
			performIsAtArticle(lastIndex);

			_safeHandler.postDelayed(startRunnable, 375);
		}

		EventWellLayout.getInstance(getContext()).activate();
	}

	/**
	 * Empties every cell, destroying its view and moving it to the reuse pool; unlike
	 * prepareReuseCell, it ignores the window.
	 */
	private void destroyAllCells()
	{
		for (Iterator<PagerCell> iterator = containers.iterator(); iterator.hasNext();)
		{
			PagerCell pagerCell = iterator.next();

			if (pagerCell.container != null)
			{
				((ILayoutPager) pagerCell.container).destroy();
				reusableViews.add(pagerCell.container);
				visibleViews.remove(pagerCell.container);

				pagerCell.removeAllViews();
				pagerCell.container = null;
			}
		}
	}

	/**
	 * Methode qui initialise le pagerbook sans faire les evenements de chargements / dťchargement / precharchgement
	 */
	public void prepareReuseCellForFirstIndex()
	{
		pagerLayout.removeOnScreenSwitchListener(this);
		pagerLayout.setCurrentScreen(0);
		pagerLayout.addOnScreenSwitchListener(this);

		prepareReuseCell(0);
	}

	public int getNextScreenIndex()
	{
		return nextScreenIndex;
	}

	public void setForceClearEventWell(boolean force)
	{
		forceClearEventWell = force;
	}

	/**
	 * Locks orientation and disables input while switching. In load-before modes the first call
	 * records the target, fills the window around it and loads it; onLayoutLoaded later snaps
	 * there. A call for a different target while one is pending cancels the pending state instead
	 * of loading. A repeat call for the same target does nothing.
	 */
	public void onScreenBeginSwitching(PagerLayout layout, final int index)
	{
		if (_controllerReaderActivity != null)
		{
			_controllerReaderActivity.lockCurrentOrientation();
			EventWellLayout.getInstance(getContext()).desactivate();
		}

		// Only the first begin of a transition notifies the current view; later calls come while a
		// target is already pending.
		if (nextScreenIndex == -1)
		{
			onPageTransitionStart();

		}

		if (loadingBeforeAnimation())
		{
			if (nextScreenIndex != index)
			{
				if (nextScreenIndex == -1)
				{
					if (forceClearEventWell)
					{
						EventWellLayout.getInstance(getContext()).clearViewToReceiveEvents();
					}

					nextScreenIndex = index;

					// prepareReuseCell sets lastIndex to the target, so the preload and load below
					// act around the target rather than the screen being left.
					prepareReuseCell(index);

					ILayoutPager view = getLayoutPager(index);

					if (view != null)
					{
						view.setLayoutPagerLoadListener(this);

						setOnLoadingListenerFromCurrentLayoutContainerToController();

						preload();
						load();
					}
				}
				else
				{
					nextScreenIndex = -1;
				}
			}
		}
		else
		{
			nextScreenIndex = -1;
		}
	}

	/**
	 * Load-before modes already loaded the target in onScreenBeginSwitching, so here only the
	 * pending state is cleared and the neighbours are unloaded. Orientation is unlocked only on
	 * this path. Other modes do the whole move here, but only when the index actually changed.
	 */
	public void onScreenSwitched(PagerLayout layout, final int index)
	{
		if (loadingBeforeAnimation())
		{
			nextScreenIndex = -1;

			unload(-1);
			unload(1);

			if (_controllerReaderActivity != null)
			{
				_controllerReaderActivity.unlockCurrentOrientation();
			}
		}
		else
		{
			if (lastIndex != index)
			{
				if (forceClearEventWell)
				{
					EventWellLayout.getInstance(getContext()).clearViewToReceiveEvents();
				}

				calculateSnapDirection(index);

				// Runs before prepareReuseCell so the old window, still at lastIndex, is unloaded
				// before cells move.
				unload();
				prepareReuseCell(index);
				setOnLoadingListenerFromCurrentLayoutContainerToController();

				preload();
				if (_enableLoadCalled)
				{
					load();
				}
			}
		}
		// The nested pager's scroll bar is refreshed as well, since its position can change while
		// the outer screen changes.
		updateScrollBar(index);

		if (getLayoutPager(index) != null)
		{
			if (getLayoutPager(index).getPager() != null)
			{
				getLayoutPager(index).getPager().updateScrollBar();
			}
		}

		// Input stays disabled while ReadingMotionNavigator is running.
		if (_controllerReaderActivity != null && !ReadingMotionNavigator.getInstance().isRunning())
		{
			EventWellLayout.getInstance(getContext()).activate();
		}

		_safeHandler.removeCallbacks(startRunnable);
		_safeHandler.postDelayed(startRunnable, 375);

		performIsAtArticle(lastIndex);
	}

	/**
	 * Listeners get lastIndex; this is called from the switch, refresh and goToPageInArticle
	 * paths.
	 */
	private void performIsAtArticle(int articleIndex)
	{
		synchronized (pageChangelisteners)
		{
			for (OnPagerChangeListener listener : pageChangelisteners)
			{
				listener.isAtIndex(this, articleIndex);
			}
		}
	}

	/**
	 * Place la derniere direction dans le vide, ce qui ne l'empechera pas de calculer une nouvelle direction au blocage du pageBook
	 */
	public void setNoSnapDirection()
	{
		lastIndex = -1;
	}

	/**
	 * Forward moves (index greater than or equal to lastIndex) give LEFT and backward moves give
	 * RIGHT; inverted reading swaps them. E.g. lastIndex 3 to 4 gives LEFT, or RIGHT when
	 * inverted.
	 */
	private void calculateSnapDirection(int index)
	{
		if (!pagerLayout.isInversedReading())
		{
			lastSnapDirection = SnapDirection.LEFT;

			if (lastIndex > index)
			{
				lastSnapDirection = SnapDirection.RIGHT;
			}
		}
		else
		{
			lastSnapDirection = SnapDirection.RIGHT;

			if (lastIndex > index)
			{
				lastSnapDirection = SnapDirection.LEFT;
			}
		}
	}

	/**
	 * Clamps the window to index ±1 within the adapter range, e.g. index 0 of 5 covers 0..1 and
	 * index 4 covers 3..4. Views outside the window are destroyed and pooled; then empty cells
	 * inside are filled from the adapter, reusing pooled views first. A null view from the adapter
	 * leaves its cell empty. The method sets lastIndex and always returns true.
	 */
	public boolean prepareReuseCell(final int index)
	{
		calculateSnapDirection(index);
		lastIndex = index;

		int minCellIndex = index - 1;
		int maxCellIndex = index + 1;

		minCellIndex = Math.max(minCellIndex, 0);
		maxCellIndex = Math.min(maxCellIndex, adapter.getCount() - 1);

		for (PagerCell cell : containers)
		{
			if ((cell.index < minCellIndex) || (cell.index > maxCellIndex))
			{
				if (cell.container != null)
				{
					((ILayoutPager) cell.container).destroy();
					reusableViews.add(cell.container);
					visibleViews.remove(cell.container);

					cell.removeAllViews();
					cell.container = null;
				}
			}
		}

		for (int i = minCellIndex; i <= maxCellIndex; i++)
		{
			if (cellIsEmpty(i))
			{
				View convertView = null;

				if (reusableViews.size() != 0)
				{
					convertView = reusableViews.get(0);
					reusableViews.remove(convertView);
				}

				View newView = adapter.getView(i, convertView, pagerLayout);

				if (newView != null)
				{
					PagerCell cell = containers.get(i);
					cell.setContainer(newView);

					visibleViews.add(newView);
				}
			}
		}
		return true;
	}

	/**
	 * These forward to the current view only when it is in the Loaded state.
	 */
	public void onStart()
	{
		onStartView(getLayoutPager(lastIndex));
	}

	public void onPause()
	{
		onPauseView(getLayoutPager(lastIndex));
	}

	public void onResume()
	{
		onResumeView(getLayoutPager(lastIndex));
	}

	/**
	 * Order is previous, current, next; offsets that fall outside the cells give a null view and
	 * are skipped.
	 */
	public void preload()
	{
		preload(-1);
		preload(0);
		preload(1);
	}

	public void preload(int offset)
	{
		preloadView(getLayoutPager(lastIndex + offset), getSnapDirection(true, offset));
	}

	public void load()
	{
		loadView(getLayoutPager(lastIndex));
	}

	public void onPageTransitionStart()
	{
		onPageTransitionStartView(getLayoutPager(lastIndex));
	}

	public void unload()
	{
		unload(-1);
		unload(0);
		unload(1);
	}

	/**
	 * For the current cell, the controller is first removed from loading events, so it only hears
	 * from the screen that becomes current.
	 */
	public void unload(int offset)
	{
		if (offset == 0)
		{
			removeOnLoadingListenerFromCurrentLayoutContainer();
		}

		unloadView(getLayoutPager(lastIndex + offset), getSnapDirection(false, offset));
	}

	public void removeOnLoadingListenerFromCurrentLayoutContainer()
	{
		if (_controllerReaderActivity != null)
		{
			ILayoutPager layoutPager = getLayoutPager(lastIndex);
			if (layoutPager != null)
			{
				if (layoutPager.getLayoutContainer() != null)
				{
					layoutPager.getLayoutContainer().removeOnLoadingListener(_controllerReaderActivity);
				}
			}
		}
	}

	public void setOnLoadingListenerFromCurrentLayoutContainerToController()
	{
		if (_controllerReaderActivity != null)
		{
			ILayoutPager layoutPager = getLayoutPager(lastIndex);
			if (layoutPager != null)
			{
				if (layoutPager.getLayoutContainer() != null)
				{
					getLayoutPager(lastIndex).getLayoutContainer().addOnLoadingListener(_controllerReaderActivity);
				}
			}
		}
	}

	public void destroy(int offset)
	{
		destroyView(getLayoutPager(lastIndex + offset));
	}

	/**
	 * Neighbours get fixed directions: in normal horizontal reading the previous cell uses RIGHT
	 * and the next cell LEFT; inverted reading and vertical mode use their own pairs. The current
	 * cell uses lastSnapDirection for preload. Unload reverses it, e.g. LEFT becomes RIGHT. A
	 * pending forceSnapEndDirection overrides that for offset 0.
	 */
	public SnapDirection getSnapDirection(boolean preload, int offset)
	{
		SnapDirection snap = SnapDirection.RIGHT;
		SnapDirection snapForNegOffset = SnapDirection.RIGHT;
		SnapDirection snapForPosOffset = SnapDirection.RIGHT;
		SnapDirection snapForCurrentIndex = SnapDirection.RIGHT;

		if (!pagerLayout.isInversedReading())
		{
			if (pagerLayout.getOrientation() == Pager.HORIZONTAL)
			{
				snapForNegOffset = SnapDirection.RIGHT;
				snapForPosOffset = SnapDirection.LEFT;

				// forceSnapEndDirection is a one-shot flag for the current screen: only the call
				// with offset 0 takes and clears it.
				if (forceSnapEndDirection && offset == 0)
				{
					forceSnapEndDirection = false;
					snapForCurrentIndex = SnapDirection.RIGHT;
				}
				else
				{
					snapForCurrentIndex = lastSnapDirection;

					if (!preload)
					{
						if (lastSnapDirection == SnapDirection.LEFT)
						{
							snapForCurrentIndex = SnapDirection.RIGHT;
						}
						else if (lastSnapDirection == SnapDirection.RIGHT)
						{
							snapForCurrentIndex = SnapDirection.LEFT;
						}
					}
				}
			}
			else
			{
				snapForNegOffset = SnapDirection.BOTTOM;
				snapForPosOffset = SnapDirection.TOP;

				if (forceSnapEndDirection && offset == 0)
				{
					forceSnapEndDirection = false;
					snapForCurrentIndex = SnapDirection.BOTTOM;
				}
				else
				{
					snapForCurrentIndex = lastSnapDirection;

					if (!preload)
					{
						if (lastSnapDirection == SnapDirection.TOP)
						{
							snapForCurrentIndex = SnapDirection.BOTTOM;
						}
						else if (lastSnapDirection == SnapDirection.BOTTOM)
						{
							snapForCurrentIndex = SnapDirection.TOP;
						}
					}
				}
			}
		}
		else
		{
			if (pagerLayout.getOrientation() == Pager.HORIZONTAL)
			{
				snapForNegOffset = SnapDirection.LEFT;
				snapForPosOffset = SnapDirection.RIGHT;

				if (forceSnapEndDirection && offset == 0)
				{
					forceSnapEndDirection = false;
					snapForCurrentIndex = SnapDirection.RIGHT;
				}
				else
				{
					snapForCurrentIndex = lastSnapDirection;

					// In inverted horizontal reading only RIGHT is reversed on unload; a LEFT
					// value is passed through unchanged.
					if (!preload)
					{
						if (lastSnapDirection == SnapDirection.RIGHT)
						{
							snapForCurrentIndex = SnapDirection.LEFT;
						}
					}
				}
			}
			else
			{
				snapForNegOffset = SnapDirection.TOP;
				snapForPosOffset = SnapDirection.BOTTOM;

				if (forceSnapEndDirection && offset == 0)
				{
					forceSnapEndDirection = false;
					snapForCurrentIndex = SnapDirection.BOTTOM;
				}
				else
				{
					snapForCurrentIndex = lastSnapDirection;

					if (!preload)
					{
						if (lastSnapDirection == SnapDirection.BOTTOM)
						{
							snapForCurrentIndex = SnapDirection.TOP;
						}
					}
				}
			}
		}

		snap = snapForCurrentIndex;

		if (offset < 0)
		{
			snap = snapForNegOffset;
		}
		else if (offset > 0)
		{
			snap = snapForPosOffset;
		}

		return snap;
	}

	/**
	 * Linear search by index; an index with no cell counts as empty.
	 */
	private boolean cellIsEmpty(int index)
	{
		boolean result = true;

		for (PagerCell cell : containers)
		{
			if (cell.index == index)
			{
				result = (cell.container == null);
				break;
			}
		}

		return result;
	}

	/**
	 * Returns null for indices outside the cell range and for cells with no view, so callers must
	 * check for null.
	 */
	public ILayoutPager getLayoutPager(int index)
	{
		ILayoutPager view = null;

		if ((index >= 0) && (index < containers.size()))
		{
			view = (ILayoutPager) containers.get(index).container;
		}

		return view;
	}

	public ILayoutPager getCurrentLayoutPager()
	{
		return getLayoutPager(lastIndex);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The canvas state is saved around the superclass drawing, so the scroll bar is drawn with
		// the canvas as it was on entry.
		canvas.save();
		super.onDraw(canvas);
		canvas.restore();

		drawScrollBars(canvas);
	}

	protected void drawScrollBars(Canvas c)
	{
		scrollBar.draw(c);
	}

	/**
	 * Called when the pending load-before target finishes loading; the listener is detached first
	 * so later loads of that view do not start another snap.
	 */
	@Override
	public void onLayoutLoaded(Object sender)
	{
		if (nextScreenIndex != -1)
		{
			getLayoutPager(nextScreenIndex).setLayoutPagerLoadListener(null);
			pagerLayout.snapToScreen(nextScreenIndex);
		}
	}

	/**
	 * These guards make repeated calls harmless: preload runs only from ModelAdded or Destroyed,
	 * load only from Preloaded or Unloaded, and unload and the transition/pause/resume/start calls
	 * only from Loaded.
	 */
	public void preloadView(ILayoutPager view, SnapDirection snapDirection)
	{
		if (view != null)
		{
			if ((view.getComponentStateType() == ComponentStateType.ModelAdded) || (view.getComponentStateType() == ComponentStateType.Destroyed))
			{
				view.preload(snapDirection);
			}
		}
	}

	public void loadView(ILayoutPager view)
	{
		if (view != null)
		{
			if ((view.getComponentStateType() == ComponentStateType.Preloaded) || (view.getComponentStateType() == ComponentStateType.Unloaded))
			{
				view.load();
			}
		}
	}

	public void onPageTransitionStartView(ILayoutPager view)
	{
		if (view != null)
		{
			if (view.getComponentStateType() == ComponentStateType.Loaded)
			{
				view.onPageTransitionStart();
			}
		}
	}

	public void unloadView(ILayoutPager view, SnapDirection snapDirection)
	{
		if (view != null)
		{
			if (view.getComponentStateType() == ComponentStateType.Loaded)
			{
				view.unload(snapDirection);
			}
		}
	}

	/**
	 * Unlike the other forwarders, destroy and refresh are sent whatever state the view is in.
	 */
	public void destroyView(ILayoutPager view)
	{
		if (view != null)
		{
			view.destroy();
		}
	}

	public void refreshView(ILayoutPager view)
	{
		if (view != null)
		{
			view.refresh();
		}
	}

	public void onPauseView(ILayoutPager view)
	{
		if (view != null)
		{
			if (view.getComponentStateType() == ComponentStateType.Loaded)
			{
				view.onPause();
			}
		}
	}

	public void onResumeView(ILayoutPager view)
	{
		if (view != null)
		{
			if (view.getComponentStateType() == ComponentStateType.Loaded)
			{
				view.onResume();
			}
		}
	}

	public void onStartView(ILayoutPager view)
	{
		if (view != null)
		{
			if (view.getComponentStateType() == ComponentStateType.Loaded)
			{
				view.onStart();
			}
		}
	}

	/**
	 * Methode servant a desactiver l'envoi de la methode load a la vue.
	 * 
	 * @param enableLoadCalled
	 *            true/false permet d'activer ou non l'appel de la methode load
	 */
	public void enableLoadCalled(boolean enableLoadCalled)
	{
		_enableLoadCalled = enableLoadCalled;
	}

	public boolean isEnableLoadCalled()
	{
		return _enableLoadCalled;
	}

	/**
	 * Navigation modes in which the target screen is loaded before the switch animation; in these
	 * modes onLayoutLoaded performs the snap.
	 */
	private boolean loadingBeforeAnimation()
	{
		return pagerLayoutEventWell.getSwitchPageEventType() == AVEDocument.NavigationModeType.SWIPE
				|| pagerLayoutEventWell.getSwitchPageEventType() == AVEDocument.NavigationModeType.TAB
				|| pagerLayoutEventWell.getSwitchPageEventType() == AVEDocument.NavigationModeType.TAB_OVERLAY
				|| pagerLayoutEventWell.getSwitchPageEventType() == AVEDocument.NavigationModeType.NONE;
	}

	public interface OnPagerScrollListener
	{
		/**
		 * Called each time this pager is scrolled.
		 * 
		 * @param pager
		 *            : the concerned pager
		 * @param initialX
		 *            : x original value
		 * @param initialY
		 *            : y original value
		 * @param x
		 *            : x wanted value
		 * @param y
		 *            : y wanted value
		 * @param oldx
		 *            : x previous value
		 * @param oldy
		 *            : y previous value
		 * @param pageSize
		 *            : size of the pager to recalculate
		 */
		void onPagerScroll(Pager pager, int initialX, int initialY, int x, int y, int oldx, int oldy, int pageSize);
	}

	/**
	 * Listener concerning the view's pager's progress
	 * 
	 */
	public interface OnPagerChangeListener
	{
		/**
		 * Receives the pager's current index after each switch, refresh or goToPageInArticle.
		 */
		void isAtIndex(Pager pager, int articleIndex);
	}

	/**
	 * Removes only one decorator layer; a plain well is left as it is.
	 */
	public void removeEffect()
	{
		if (pagerLayoutEventWell instanceof EffectDecorator)
		{
			EffectDecorator decorator = (EffectDecorator) pagerLayoutEventWell;
			pagerLayoutEventWell = decorator.getPagerLayoutEventWell();
		}
	}
}
