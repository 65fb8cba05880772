package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePagerAdapter;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.focusmediacom.ecotraveller.android.R;

import java.util.List;

/**
 * Holds the grid (child 0) and the pager (child 1) over the same issue list; showId flips between
 * them with a fade.
 */
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener {
    /** Available Display mode id */
    public static final int DISPLAY_MODE_GRID = 20;
    public static final int DISPLAY_MODE_PAGE = 21;

    /** ViewSwitcher child index */
    private static final int GRID_CHILD_INDEX = 0;
    private static final int PAGER_CHILD_INDEX = 1;

    /** Grid related member */
    private GridView _gridView;
    private IssueGridAdapter<Issue> _gridAdapter;

    /** ViewPager related member */
    private ViewPager _pagerView;
    private IssuePagerAdapter<Issue> _pagerAdapter;

    private List<Issue> _issuesList;

    /**
     * Starts as grid because a ViewSwitcher first displays child 0; this value must stay in step
     * with the child on screen.
     */
    private int currentDisplayID = DISPLAY_MODE_GRID;

    public ListIssueViewSwitcher(Context context, List<Issue> issuesList, IssueView.IssueActionListener listener) {
        super(context);

        _issuesList = issuesList;

        // Init member related to GridView : Adapter and grid setup --------
        _gridAdapter = new IssueGridAdapter<Issue>(context, _issuesList, IssueGridCellView.class);
        _gridAdapter.setListener(listener);
        _gridView = new GridView(context);
        _gridView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _gridView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        _gridView.setFastScrollEnabled(true);
        _gridView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        _gridView.setSelector(android.R.color.transparent);
        _gridView.setNumColumns(GridView.AUTO_FIT);

        // Update scrollbar fading based on preference
        _gridView.setScrollbarFadingEnabled(context.getResources()
                .getString(R.string.afdptek_public_scrollbars_fading_enable).equalsIgnoreCase("true"));

        // Define column width based on device type
        int actualGridColumnWidth = 160;
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.TABLET) {
            actualGridColumnWidth = 256;
        }
        // Phones get 160dp columns and tablets 256dp. With AUTO_FIT and STRETCH_COLUMN_WIDTH the
        // count is the width divided by this, and leftover space widens the columns: a 360dp phone
        // minus 8dp padding gives 352/160 = 2 columns.
        _gridView.setColumnWidth(Pixels.convertDipsToPixels(getContext(), actualGridColumnWidth));

        _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        _gridView.setLongClickable(true);
        _gridView.setAdapter(_gridAdapter);

        // Set horizontal padding to the grid
        int paddinH = Pixels.convertDipsToPixels(getContext(), 4);
        _gridView.setPadding(paddinH, 0, paddinH, 0);

        // Init member related to View Pager : Adapter and ViewPager setup ------------------------------
        _pagerAdapter = new IssuePagerAdapter<Issue>(context, issuesList, IssuePageCellView.class);
        _pagerAdapter.setListener(listener);
        _pagerView = new ViewPager(context);

        // Apply generic setup common for each item
        _pagerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _pagerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Keeps two pages alive on each side, so the neighbours pulled into view by the negative
        // page margin are already built.
        _pagerView.setOffscreenPageLimit(2);
        _pagerView.setAdapter(_pagerAdapter);
        _pagerView.setOnPageChangeListener(this);

        // Apply orientation dependent (negative) page margin
        final int sideMargins = IssuePageCellView.computePageMargin(context, context.getResources().getConfiguration().orientation);
        // A negative margin pulls adjacent pages inward by sideMargins pixels, so they overlap the
        // current page's edges instead of sitting a full page away.
        _pagerView.setPageMargin(-sideMargins);

        // Add grid and pager as switcher children
        addView(_gridView, GRID_CHILD_INDEX);
        // These indexes must match GRID_CHILD_INDEX and PAGER_CHILD_INDEX and the initial
        // currentDisplayID.
        addView(_pagerView, PAGER_CHILD_INDEX);

        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On orientation change, update the page margin
        final int sideMargins = IssuePageCellView.computePageMargin(getContext(), newConfig.orientation);
        // The margin depends on orientation, so it is recomputed here; otherwise the old
        // orientation's overlap would be kept.
        _pagerView.setPageMargin(-sideMargins);
    }

    /**
     * Refresh data set for the current cell hierarchy
     */
    public void notifyDataSetChange(int index) {
        // -1 means "keep the pager's current page".
        int currentIndex = index;
        if (currentIndex == -1) {
            currentIndex = _pagerView.getCurrentItem();
        }

        // Notify pager changes
        _pagerAdapter.notifyDataSetChanged();

        // Reselect the current page after the data set change
        _pagerAdapter.onPageSelected(currentIndex);

        _gridAdapter.notifyDataSetChanged();

        // Adjust position to last active item (flip/coverflow mode)
        SettingsManager settings = SettingsManager.getInstance(getContext());
        int lastPos = settings.getLastCoverFlowPosition();
        // The stored position may be out of range if the list shrank, so it is bounds-checked. The
        // inequality also stops a nested setCurrentItem when called from onPageSelected, which has
        // already stored the page being selected.
        if (lastPos >= 0 && lastPos < _pagerAdapter.getCount() && lastPos != _pagerView.getCurrentItem()) {
            _pagerView.setCurrentItem(lastPos);
        }
    }

    /**
     * Show next child to the screen if the requested id differs from the
     * currently shown id
     *
     * @param displayId
     *     the view id to bring on front
     */
    public void showId(int displayId) {
        // Only two children exist, so showNext always toggles. Any id different from the current
        // one flips the view, including ids that are neither display mode.
        if (displayId != currentDisplayID) {
            currentDisplayID = displayId;
            showNext();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do here
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
        SettingsManager settings = SettingsManager.getInstance(getContext());
        // Stored before the refresh so that notifyDataSetChange sees this page as the last
        // position and does not jump elsewhere.
        settings.setLastCoverFlowPosition(position);
        notifyDataSetChange(position);
    }
}
