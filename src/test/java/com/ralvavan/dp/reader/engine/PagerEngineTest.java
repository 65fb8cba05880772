/*
 * Tests the paging engine without a real document. It covers PagerLayout as a horizontal strip of
 * screens, Pager as the driver of adapter screens, the event well for each navigation mode that
 * turns gestures into scrolling, and a full swipe routed through EventWellLayout. Screen stands in
 * for a layout page: it records each lifecycle call in the shared _calls list and reports itself
 * loaded at once. That lets tests compare the exact order of unload, preload and load calls.
 * Animations advance only when idle moves the main looper's clock forward.
 */
package com.ralvavan.dp.reader.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument.NavigationModeType;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.eventwell.EllasticEffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWellFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagerEngineTest
{
    /**
     * A new activity is built in setUp before each test and serves as context for every view here.
     */
    private Activity _activity;
    /**
     * Shared by every Screen the adapter creates. Tests clear it just before the step whose calls
     * they check.
     */
    private List<String> _calls = new ArrayList<String>();

    /**
     * A screen that logs its lifecycle and reports its load at once, as a LayoutPagerPage does
     * when its elements are loaded.
     */
    private class Screen extends FrameLayout implements ILayoutPager
    {
        private int _index;
        /**
         * Starts as ModelAdded and changes only through the methods below, so the pager always
         * reads back the state it set.
         */
        private ComponentStateType _state = ComponentStateType.ModelAdded;
        private LayoutPagerLoadListener _listener;

        Screen(Context context, int index)
        {
            super(context);
            _index = index;
        }

        public ComponentStateType getComponentStateType() { return _state; }
        /**
         * Logs the index and snap direction, so a test can tell which neighbour was prepared and
         * from which side.
         */
        public void preload(ReaderUtils.SnapDirection d) { _state = ComponentStateType.Preloaded; _calls.add("preload " + _index + " " + d); }
        public void unload(ReaderUtils.SnapDirection d) { _state = ComponentStateType.Unloaded; _calls.add("unload " + _index + " " + d); }
        public void destroy() { _state = ComponentStateType.Destroyed; }
        public void setLayoutPagerLoadListener(LayoutPagerLoadListener l) { _listener = l; }
        public void refresh() { }
        public void onPause() { }
        public void onResume() { }
        public void onStart() { }
        public void onPageTransitionStart() { }
        public LayoutContainer getLayoutContainer() { return null; }
        public Pager getPager() { return null; }

        public void load()
        {
            _state = ComponentStateType.Loaded;
            _calls.add("load " + _index);
            // With no listener registered, the load is still logged but nobody is told about it.
            if (_listener != null)
            {
                // The report is made synchronously inside load, so whatever the pager does on a
                // finished load happens before load returns.
                _listener.onLayoutLoaded(this);
            }
        }
    }

    private BaseAdapter adapter(final int count)
    {
        return new BaseAdapter()
        {
            // count fixes the number of screens. getView ignores convertView and makes a new
            // Screen each time, so screens are never reused.
            public int getCount() { return count; }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convertView, ViewGroup parent) { return new Screen(_activity, i); }
        };
    }

    @Before
    public void setUp()
    {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void idle(int ms)
    {
        // idleFor moves the looper's clock forward and runs whatever falls due, which is what lets
        // timed scroll animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PagerLayout threeScreens()
    {
        PagerLayout layout = new PagerLayout(_activity);
        for (int i = 0; i < 3; i++)
        {
            // Plain views are enough here, because PagerLayout only positions its children.
            layout.addView(new View(_activity));
        }
        _activity.setContentView(layout);
        // Lets the first layout pass run, so getWidth is non-zero before tests compute offsets
        // from it.
        idle(100);
        return layout;
    }

    @Test
    public void pagerLayoutSwitchesScreensAndTellsItsListeners()
    {
        PagerLayout layout = threeScreens();
        // The 10-pixel margin goes between screens, so each screen step is width + 10. For
        // example, with a 480-pixel width, screen 1 starts at 490.
        layout.setMarginViews(10);
        final List<String> events = new ArrayList<String>();
        layout.addOnScreenSwitchListener(new PagerLayout.OnScreenSwitchListener()
        {
            public void onScreenBeginSwitching(PagerLayout l, int index) { events.add("begin " + index); }
            public void onScreenSwitched(PagerLayout l, int index) { events.add("switched " + index); }
        });
        final int[] scroll = new int[1];
        layout.setOnScrollListener((initialX, initialY, h, v, oldh, oldv) -> scroll[0] = h);
        int page = layout.getWidth() + 10;

        // A jump with no animation sends begin and switched at once, and the scroll listener
        // receives the new horizontal offset.
        layout.setCurrentScreen(1);
        assertEquals(Arrays.asList("begin 1", "switched 1"), events);
        assertEquals(page, scroll[0]);

        // The snap is animated over 300 ms. Begin fires at the start, but switched fires only
        // after the animation ends, which idle(400) allows.
        layout.snapToScreen(2, 300);
        assertEquals("begin 2", events.get(events.size() - 1));
        idle(400);
        assertEquals("switched 2", events.get(events.size() - 1));
        // Screen 2 sits at 2 × (width + 10), for example 980 for a 480-pixel width.
        assertEquals(2 * page, layout.getScrollX());

        // Right-to-left: screen 0 is the last one, so screen 2 comes first.
        layout.setInversedReading(true);
        idle(100);
        // The current screen is still 2, and after the re-layout its offset becomes 0.
        assertEquals(0, layout.getScrollX());
    }

    @Test
    public void snapDirectionsFollowTheMoveAndTheReadingDirection()
    {
        // No attribute set is passed. SCROLL mode is used so that moves between articles go
        // through the pager.
        Pager pager = new Pager(_activity, null, NavigationModeType.SCROLL);
        pager.setAdapter(adapter(4), true);
        _activity.setContentView(pager);
        idle(100);

        _calls.clear();
        pager.goToArticle(1, false);
        // Moving forward to 1 unloads screen 0 toward RIGHT, preloads screen 2 from LEFT, then
        // loads 1, in that order. Screen 3 is not touched, so only the next neighbour is prepared.
        assertEquals(Arrays.asList("unload 0 RIGHT", "preload 2 LEFT", "load 1"), _calls);

        _calls.clear();
        pager.goToArticle(0, false);
        // Going back reverses the direction, and this step preloads no screen.
        assertEquals(Arrays.asList("unload 1 LEFT", "load 0"), _calls);

        pager.setPagerInversedReading(true);
        _calls.clear();
        pager.goToArticle(1, false);
        // With inversed reading, the same move names the opposite directions, so directions follow
        // the reading order rather than the screen index.
        assertEquals(Arrays.asList("unload 0 LEFT", "preload 2 RIGHT", "load 1"), _calls);
    }

    @Test
    public void eachNavigationModeHasItsWell()
    {
        PagerLayout layout = threeScreens();
        final List<String> events = new ArrayList<String>();
        layout.addOnScreenSwitchListener(new PagerLayout.OnScreenSwitchListener()
        {
            public void onScreenBeginSwitching(PagerLayout l, int index) { events.add("begin " + index); }
            public void onScreenSwitched(PagerLayout l, int index) { }
        });
        int width = layout.getWidth();

        // At the first screen, SCROLL takes a leftward drag but refuses a rightward one.
        assertTrue(PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.SCROLL).isHandledScroll(GestureType.Scroll, GestureDirection.LEFT));
        assertFalse(PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.SCROLL).isHandledScroll(GestureType.Scroll, GestureDirection.RIGHT));
        // TAB never takes a drag; it moves between screens on taps instead.
        assertFalse(PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.TAB).isHandledScroll(GestureType.Scroll, GestureDirection.LEFT));

        // Swipe off: no drag is taken, a double tap still runs its action.
        PagerLayoutEventWell none = PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.NONE);
        assertFalse(none.isHandledScroll(GestureType.Scroll, GestureDirection.LEFT));
        none.setActionOnDoubleClick(() -> events.add("double tap"));
        // beginGesture returns true when the well consumed the gesture; the double-tap action runs
        // here.
        assertTrue(none.beginGesture(GestureType.DoubleTap, GestureDirection.NONE, new Constants.Point(5, 5)));

        // SWIPE only announces the switch: the Pager loads the screen, then slides.
        PagerLayoutEventWell swipe = PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.SWIPE);
        // The first call marks the start near the right edge and the second drags to near the left
        // edge. The offset stays 0 because SWIPE only fires onScreenBeginSwitching, and this bare
        // layout has no Pager to load and slide.
        swipe.beginGesture(GestureType.Scroll, GestureDirection.LEFT, new Constants.Point(width - 10, 5));
        swipe.beginGesture(GestureType.Scroll, GestureDirection.LEFT, new Constants.Point(10, 5));
        swipe.endGesture(GestureType.Scroll, GestureDirection.LEFT);
        assertEquals(0, layout.getScrollX());

        // TAB: a tap in the last quarter goes to the next screen.
        PagerLayoutEventWell tab = PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.TAB);
        // width - 5 lies in the last quarter, x ≥ 0.75 × width. For example, 475 qualifies for a
        // 480-pixel width, since the quarter starts at 360.
        assertTrue(tab.beginGesture(GestureType.SingleTap, GestureDirection.NONE, new Constants.Point(width - 5, 5)));
        // Events in order: the double tap, one begin 1 from the swipe, and one from the tap.
        assertEquals(Arrays.asList("double tap", "begin 1", "begin 1"), events);

        // Past the first screen: the rubber band takes the drag, once only with ELLASTICONCE.
        EllasticEffectDecorator once = new EllasticEffectDecorator(PagerLayoutEventWellFactory.getPagerlayoutEventWell(layout, NavigationModeType.SCROLL), true);
        assertTrue(once.isHandledScroll(GestureType.Scroll, GestureDirection.RIGHT));
        once.beginGesture(GestureType.Scroll, GestureDirection.RIGHT, new Constants.Point(10, 5));
        once.beginGesture(GestureType.Scroll, GestureDirection.RIGHT, new Constants.Point(100, 5));
        // A 90-pixel drag, from x 10 to x 100, moves the layout by -30, a third of the finger's
        // travel, past the left edge.
        assertEquals(-30, layout.getScrollX());
        once.endGesture(GestureType.Scroll, GestureDirection.RIGHT);
        // After release, the band springs back to 0 within the 400 ms idle.
        idle(400);
        assertEquals(0, layout.getScrollX());
        // Once its one drag is used, the decorator refuses rightward drags, just as the wrapped
        // SCROLL well does.
        assertFalse(once.isHandledScroll(GestureType.Scroll, GestureDirection.RIGHT));
    }

    @Test
    public void aSwipeOnTheEventWellMovesThePager()
    {
        FrameLayout root = new FrameLayout(_activity);
        Pager pager = new Pager(_activity, null, NavigationModeType.SWIPE);
        pager.setAdapter(adapter(3), true);
        EventWellLayout eventWell = new EventWellLayout(_activity);
        root.addView(pager);
        root.addView(eventWell);
        eventWell.addViewToReceiveEvents(pager.getPagerLayoutEventWell());
        _activity.setContentView(root);
        idle(500);
        // getInstance finds this well for the activity, which is how other code reaches it.
        assertSame(eventWell, EventWellLayout.getInstance(_activity));

        int width = pager.getWidth();
        long time = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState. Every event keeps the
        // same downTime so they all form one gesture.
        eventWell.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
        // Steps 30 pixels left every 20 ms, from width - 40 down to just above 10, which makes a
        // quick leftward fling.
        for (int x = width - 40; x > 10; x -= 30)
        {
            eventWell.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        eventWell.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 10, 100, 0));
        idle(500);

        assertEquals(1, pager.getCurrentPage());
        // The pager ends on page 1, with its layout scrolled by exactly one width.
        assertEquals(width, pager.getPagerLayout().getScrollX());
    }
}
