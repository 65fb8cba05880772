/*
 * Builds one issue cell of a paged kiosk view entirely in code: a cover image, a progress bar, a
 * title, a price and an action panel arranged in a RelativeLayout. Cover, padding, text and
 * progress-bar sizes live in static fields that computeSizes derives from the screen size, the
 * orientation, the device type and a string resource that chooses "vertical" or another cover
 * orientation. The constructor and onConfigurationChanged call computeSizes, updateUI creates the
 * children, and adjustLayout places them with layout rules that depend on those sizes.
 * computePageMargin reuses the same sizes to derive a page margin for the pager.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverUtils;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.v4.IPageItem;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.focusmediacom.ecotraveller.android.R;

/**
 * A page-item cell bound to an IssueKiosk model; every instance shares the same static sizing, so
 * the most recent computeSizes call decides the sizes that updateUI and adjustLayout read.
 */
public class IssuePageCellView extends IssueView implements IPageItem<IssueKiosk> {

    /**
     * Default sizes used until computeSizes runs; computeSizes overwrites all six, and they are
     * shared by every instance and by computePageMargin.
     */
    private static int coverWidth = 600;
    private static int contenerPadding = 50;
    private static int titleSize = 24;
    private static int priceSize = 20;
    private static int coverHeight = 750;
    private static int progressBarSize = 300;

    /**
     * The container and price view are created in updateUI and stay null until it runs, which is
     * why updateModel checks the price view for null.
     */
    private RelativeLayout _container;
    private TextView _priceView;
    private View _centeredView;


    /**
     * Sizes are computed before the image size is set, so _imgSize receives the values for the
     * current orientation rather than the static defaults.
     */
    public IssuePageCellView(Context context) {
        super(context);

        computeSizes(context, context.getResources().getConfiguration().orientation);

        _imgSize.set(Pixels.convertPixelsToDips(context, coverWidth),
                Pixels.convertPixelsToDips(context, coverHeight));

        // This first spacer view is replaced by a new one in updateUI, and only the later instance
        // is added to the container.
        _centeredView = new View(getContext());
        _centeredView.setId(42);

    }

    /**
     * Sets the six static sizes for one of four branches, chosen by whether the orientation
     * resource reads "vertical" (case ignored) and whether the orientation is landscape. Each
     * branch starts from phone values, switches to tablet values when DeviceUtils reports a
     * tablet, then shrinks the cover and the text sizes if the cover exceeds a bound named max.
     * The cover and progress sizes are later used as pixel sizes in layout params.
     */
    public static void computeSizes(Context context, int orientation) {
        int screenWidth = DeviceUtils.getDisplaySize(context).x;
        int screenHeight = DeviceUtils.getDisplaySize(context).y;
        if (context.getResources().getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical")) {

            // Vertical landscape: on a 1920x1080 phone, coverHeight is 1060, max is 940 and
            // coverWidth is (int)(1060*0.65) = 689; since 940 is not below 689, no shrink happens
            // and the progress bar is 689 wide.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                coverHeight = screenHeight - 20;
                int max = screenWidth / 2 - 20;

                contenerPadding = 10;
                titleSize = 18;
                priceSize = 16;

                if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.TABLET) {
                    coverHeight = 600;
                    contenerPadding = 50;
                    titleSize = 24;
                    priceSize = 20;
                }

                // For a tablet, coverHeight 600 gives coverWidth 390; on a screen 700 wide, max is
                // 330, so the cover becomes 330 wide and (int)(330*1.45) = 478 high.
                coverWidth = (int) (coverHeight * .65f);
                if (max < coverWidth) {
                    titleSize = 16;
                    priceSize = 14;
                    coverWidth = max;
                    coverHeight = (int) (coverWidth * 1.45f);
                }
                progressBarSize = coverWidth;
            } else {
                // Vertical portrait: max leaves 300 dp of height for the rest of the cell; on a
                // 1080x1920 screen where 300 dp is 900 px, max is 1020, the first height
                // (int)(1060*1.45) = 1537 is too tall, so the height becomes 1020 and the width
                // (int)(1020*0.7) = 714.
                coverWidth = screenWidth - 20;
                int max = screenHeight - Pixels.convertDipsToPixels(context, 300);

                contenerPadding = 10;
                titleSize = 18;
                priceSize = 16;

                if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.TABLET) {
                    coverWidth = 600;
                    contenerPadding = 50;
                    titleSize = 24;
                    priceSize = 20;
                }

                coverHeight = (int) (coverWidth * 1.45);
                if (max < coverHeight) {
                    titleSize = 16;
                    priceSize = 14;
                    coverHeight = max;
                    coverWidth = (int) (coverHeight * .7f);
                }
                // With that 714 px cover, the progress bar is (int)(714*0.66) = 471 px wide.
                progressBarSize = (int) (coverWidth * .66f);

            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Horizontal landscape: on a 1920x1080 screen, the cover is 1152 wide and
                // (int)(1152*0.7) = 806 high, which fits under max 1060, and the progress bar is
                // 576 wide.
                coverWidth = (int) (screenWidth * .6f);
                int max = screenHeight - 20;

                contenerPadding = 10;
                titleSize = 18;
                priceSize = 16;

                if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.TABLET) {
                    contenerPadding = 50;
                    titleSize = 24;
                    priceSize = 20;
                }

                coverHeight = (int) (coverWidth * .7f);
                if (max < coverHeight) {
                    titleSize = 16;
                    priceSize = 14;
                    coverHeight = max;
                    coverWidth = (int) (coverHeight * 1.45f);
                }
                progressBarSize = (coverWidth / 2);
            } else {
                // Horizontal portrait: max is the cover width itself; on a 1080-wide phone,
                // 1060*1.45 exceeds 1060, so the height becomes 1060 and the width (int)(1060*1.3)
                // = 1378.
                coverWidth = screenWidth - 20;
                int max = coverWidth;

                contenerPadding = 10;
                titleSize = 18;
                priceSize = 16;

                if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.TABLET) {
                    coverWidth = 600;
                    contenerPadding = 50;
                    titleSize = 24;
                    priceSize = 20;
                }

                coverHeight = (int) (coverWidth * 1.45);
                if (max < coverHeight) {
                    titleSize = 16;
                    priceSize = 14;
                    coverHeight = max;
                    coverWidth = (int) (coverHeight * 1.3);
                }
                progressBarSize = (int) (coverWidth * .66f);

            }
        }
    }

    /**
     * After the superclass wires its click listeners, the cell's own click listener is cleared, so
     * a tap on the cell itself triggers no action from this view.
     */
    @Override
    protected void setClickActionsListeners() {
        super.setClickActionsListeners();
        setOnClickListener(null);
    }

    /**
     * Returns -1 instead of a layout resource id; updateUI builds every child view in code.
     */
    @Override
    public int getXMLLayoutId() {
        return -1;
    }

    /**
     * Each call creates a new container and new children and adds that container to this view; the
     * text sizes and padding are read from the static fields only here.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // Container configuration
        _container = new RelativeLayout(getContext());
        _container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // contenerPadding is treated as dips and converted to pixels, unlike the cover sizes,
        // which are applied as pixels in adjustLayout.
        int padding = Pixels.convertDipsToPixels(getContext(), contenerPadding);
        _container.setPadding(padding, padding, padding, padding);

        _centeredView = new View(getContext());
        _centeredView.setId(42);

        // Cover image configuration
        _coverView = new AsyncImageView(getContext());
        // FIT_END scales the image to fit and pins it to the bottom-right of its bounds.
        _coverView.setScaleType(ImageView.ScaleType.FIT_END);

        ((AsyncImageView) _coverView).setDefaultImageResource(R.drawable.pb_wait);
        ((AsyncImageView) _coverView).setImageProcessor(CoverUtils.buildShadowImageProcessor(getContext()));

        // The horizontal progress bar starts invisible and is handed to the action panel below,
        // which holds it through setDualProgressBar.
        _dualProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        _dualProgressView.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.afdptek_issues_item_progressbar_color));
        _dualProgressView.setIndeterminate(false);
        _dualProgressView.setVisibility(INVISIBLE);

        // Title text configuration
        _titleView = new TextView(getContext());
        _titleView.setTypeface(Typeface.DEFAULT_BOLD);
        _titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        _titleView.setTextSize(titleSize);

        // Price text configuration
        _priceView = new TextView(getContext());
        _priceView.setTextSize(priceSize);
        _priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        // The price starts hidden; updateModel only sets its text.
        _priceView.setVisibility(GONE);

        // Panel's action configuration
        _panelView = new PageIssueActionPanelView(getContext(), R.layout.issue_panelview);
        // The panel is inflated from R.layout.issue_panelview and has its own updateUI, which runs
        // before it is positioned here.
        _panelView.updateUI();

        ((PageIssueActionPanelView) _panelView).setDualProgressBar(_dualProgressView);

        // Set ID
        _titleView.setId(R.id.AF_issueTitle);
        _priceView.setId(R.id.AF_issuePriceTextView);
        _coverView.setId(R.id.AF_issueCover);
        _panelView.setId(R.id.AF_issueButtonsPanelView);
        _dualProgressView.setId(R.id.AF_issueDualProgressBar);
        // The issue text colour tints each progress drawable with MULTIPLY; the download and
        // extraction bars are not created in this class, so each one is null-checked together with
        // its drawable.
        int colorFilter = getContext().getResources().getColor(R.color.afdptek_public_text_issue);
        if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null) {
            _downloadProgressView.getProgressDrawable().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
        }

        if (_extractionProgressView != null && _extractionProgressView.getProgressDrawable() != null) {
            _extractionProgressView.getProgressDrawable().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
        }
        if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null) {
            _dualProgressView.getProgressDrawable().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
        }

        // This must run after the setId calls above, because the RelativeLayout rules in
        // adjustLayout refer to sibling views by id.
        adjustLayout(getResources().getConfiguration().orientation);


        _container.addView(_centeredView);
        _container.addView(_coverView);
        _container.addView(_dualProgressView);
        _container.addView(_titleView);
        _container.addView(_priceView);
        _container.addView(_panelView);

        // This moves the empty spacer view to the end of the child order, so it is drawn last.
        _container.bringChildToFront(_centeredView);
        addView(_container);
    }

    /**
     * Rebuilds layout params for the children that updateUI created, so it depends on updateUI
     * having run first. smallmarge is 15 dp in pixels, while the 6 px title and price margins stay
     * unconverted.
     */
    private void adjustLayout(int orientation) {
        int smallmarge = Pixels.convertDipsToPixels(getContext(), 15);
        boolean vertical = getContext().getResources().getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical");

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            // In landscape the spacer is 1 px wide and 50 px high; only in vertical mode is the
            // cover anchored to the left of it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 50);
            _centeredView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams coverViewlayoutParams = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
            coverViewlayoutParams.setMargins(0, 0, smallmarge, 0);
            if (vertical) {
                coverViewlayoutParams.addRule(RelativeLayout.LEFT_OF, _centeredView.getId());
            }
            coverViewlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            _coverView.setLayoutParams(coverViewlayoutParams);

            // The panel is as wide as the cover, sits to its right and shares its bottom edge, so
            // the progress bar, price and title are stacked above the panel and not under the
            // cover.
            RelativeLayout.LayoutParams panelViewlayoutParams = new RelativeLayout.LayoutParams(coverWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            panelViewlayoutParams.setMargins(smallmarge, 0, 0, 3);
            panelViewlayoutParams.addRule(RelativeLayout.RIGHT_OF, _coverView.getId());
            panelViewlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, _coverView.getId());
            _panelView.setLayoutParams(panelViewlayoutParams);

            // Add progressView above action panel
            RelativeLayout.LayoutParams dualProgressViewParams = new RelativeLayout.LayoutParams(progressBarSize, Pixels.convertDipsToPixels(getContext(), 5));
            dualProgressViewParams.setMargins(0, smallmarge, 0, smallmarge);
            dualProgressViewParams.addRule(RelativeLayout.ABOVE, _panelView.getId());
            dualProgressViewParams.addRule(RelativeLayout.ALIGN_LEFT, _panelView.getId());
            _dualProgressView.setLayoutParams(dualProgressViewParams);

            // Add price above progressView
            RelativeLayout.LayoutParams priceViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Title and price receive the same above-the-progress-bar rules, so they occupy the
            // same spot whenever both are visible.
            priceViewParams.addRule(RelativeLayout.ABOVE, _dualProgressView.getId());
            priceViewParams.addRule(RelativeLayout.ALIGN_LEFT, _panelView.getId());
            _priceView.setLayoutParams(priceViewParams);

            // Add title above progressView
            RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewParams.addRule(RelativeLayout.ABOVE, _dualProgressView.getId());
            titleViewParams.addRule(RelativeLayout.ALIGN_LEFT, _panelView.getId());
            _titleView.setLayoutParams(titleViewParams);
        } else {
            _container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            // In portrait the spacer is 0x0 and no other view refers to it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
            _centeredView.setLayoutParams(layoutParams);

            // Add cover view at top of the screen
            RelativeLayout.LayoutParams coverViewlayoutParams = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
            coverViewlayoutParams.setMargins(0, 0, 0, smallmarge);
            coverViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            coverViewlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            _coverView.setLayoutParams(coverViewlayoutParams);

            // Add progressView under cover image
            RelativeLayout.LayoutParams dualProgressViewParams = new RelativeLayout.LayoutParams(progressBarSize, Pixels.convertDipsToPixels(getContext(), 5));
            dualProgressViewParams.addRule(RelativeLayout.BELOW, _coverView.getId());
            dualProgressViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, _coverView.getId());
            dualProgressViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            _dualProgressView.setLayoutParams(dualProgressViewParams);

            // Add title under progressView
            RelativeLayout.LayoutParams titleViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleViewlayoutParams.setMargins(6, smallmarge, 0, 0);
            titleViewlayoutParams.addRule(RelativeLayout.BELOW, _dualProgressView.getId());
            titleViewlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, _coverView.getId());
            _titleView.setLayoutParams(titleViewlayoutParams);

            // Add panel view under title, or under progressView on tablets, and price under title
            RelativeLayout.LayoutParams panelViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            panelViewlayoutParams.setMargins(0, smallmarge, 0, 0);
            DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(getContext());
            // On tablets the panel sits directly under the progress bar, so it shares its row with
            // the title; on phones it sits under the title. Both cases align it to the cover's
            // right edge.
            if (deviceType == DeviceUtils.DeviceType.TABLET) {
                panelViewlayoutParams.addRule(RelativeLayout.BELOW, _dualProgressView.getId());
            } else {
                panelViewlayoutParams.addRule(RelativeLayout.BELOW, _titleView.getId());
            }
            panelViewlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, _coverView.getId());
            _panelView.setLayoutParams(panelViewlayoutParams);

            RelativeLayout.LayoutParams priceViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            priceViewParams.setMargins(6, 0, 0, 0);
            priceViewParams.addRule(RelativeLayout.ALIGN_LEFT, _coverView.getId());
            priceViewParams.addRule(RelativeLayout.BELOW, _titleView.getId());
            _priceView.setLayoutParams(priceViewParams);
        }

        ((PageIssueActionPanelView) _panelView).adjustLayout(orientation);
    }

    /**
     * Recomputes the shared static sizes for the new orientation, then repositions the existing
     * children; text sizes and container padding keep the values set by the last updateUI call.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        computeSizes(getContext(), newConfig.orientation);
        adjustLayout(newConfig.orientation);
    }

    @Override
    public void highLightAsCurrentItem(boolean isCurrent) {
        // setAlpha is only called from Honeycomb onward; below that, the current and the other
        // items look the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(isCurrent ? 1f : .4f);
        }
    }

    /**
     * When the issue has a product, its formatted price comes from the KioskKitProductController
     * singleton; otherwise the price shows the free string. Nothing is set before updateUI has
     * created the price view.
     */
    @Override
    public void updateModel(IssueKiosk issue) {
        super.updateModel(issue);

        if (_priceView != null && issue.getProduct() != null) {
            _priceView.setText(KioskKitProductController.getInstance().getFormatedPriceForProduct(getContext(), issue.getProduct()));
        } else if (_priceView != null) {
            _priceView.setText(com.ralvavan.stats.R.string.free);
        }

    }

    @Override
    public IssueKiosk getModel() {
        return _issue;
    }


    /**
     * Recomputes the static sizes for the given orientation, which changes them for every cell,
     * then returns three quarters of the width left beside the cover. In landscape the
     * progress-bar width is also subtracted: with 1920, 1152 and 576 the margin is (int)(192*0.75)
     * = 144. In portrait, a 714 px cover on a 1080 px screen gives (int)(366*0.75) = 274, and a
     * cover wider than the screen, such as 1378 on 1080, gives a negative value of -223.
     */
    public static int computePageMargin(Context context, int orientation) {
        computeSizes(context, orientation);
        int screenWidth = DeviceUtils.getDisplaySize(context).x;

        int marge;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marge = (int) ((screenWidth - coverWidth - progressBarSize) * 3f / 4f);
        } else {
            marge = (int) ((screenWidth - coverWidth) * 3f / 4f);
        }
        return marge;
    }

}
