/*
 * Builds one grid cell for an issue entirely in code. updateUI creates a RelativeLayout that holds
 * the cover image, title, price label and action panel, sized by device type and by the cover
 * orientation resource. updateModel then fills in the price text. The title, cover, panel and
 * image size fields come from IssueView. The price label only exists once updateUI has run; before
 * that, updateModel leaves the price untouched.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverUtils;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.focusmediacom.ecotraveller.android.R;

public class IssueGridCellView extends IssueView implements AFIGenItem<IssueKiosk> {

    private TextView _priceView;

    public IssueGridCellView(Context context) {
        super(context);
    }

    @Override
    public int getXMLLayoutId() {
        // No XML layout id is supplied, because updateUI builds the cell hierarchy in code.
        return -1;
    }

    @Override
    public void updateUI() {
        setBackgroundResource(R.drawable.afdptek_issues_item_bg_selector);
        // Vertical padding stays 8 dp on every device; the horizontal padding is replaced by 15 dp
        // on tablets.
        int paddinV = Pixels.convertDipsToPixels(getContext(), 8);
        int paddinH = Pixels.convertDipsToPixels(getContext(), 3);

        RelativeLayout container = new RelativeLayout(getContext());

        // Cover orientation from resources: anything but "vertical" is horizontal
        boolean horizontalCover = !getContext().getResources().getString(R.string.afdptek_public_cover_orientation)
                .equalsIgnoreCase("vertical");

        // Text sizes are passed to setTextSize(float), which treats them as scaled pixels, so they
        // follow the user's font scale.
        int titleSize = 18;
        int priceSize = 16;

        // Apply default size for smartphone devices
        int coverHeight = 0;
        // Phone covers are 140 dp wide, and 130 dp tall for horizontal covers or 240 dp for
        // vertical ones.
        if (horizontalCover) {
            coverHeight = 130;
        } else {
            coverHeight = 240;
        }
        int coverWidth = 140;

        // Tablet: larger cover, text and horizontal padding
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.TABLET) {
            // On a tablet with vertical covers, for example, the box becomes 256 x 384 dp.
            coverHeight = horizontalCover ? 248 : 384;
            coverWidth = 256;
            titleSize = 24;
            priceSize = 20;
            paddinH = Pixels.convertDipsToPixels(getContext(), 15);
        }
        // _imgSize keeps the dp values, because the two lines below overwrite coverWidth and
        // coverHeight with pixel values.
        _imgSize.set(coverWidth, coverHeight);

        // From here on, the cover sizes are in pixels and feed the RelativeLayout params below.
        coverWidth = Pixels.convertDipsToPixels(getContext(), coverWidth);
        coverHeight = Pixels.convertDipsToPixels(getContext(), coverHeight);

        // Apply cell container parameters
        container.setLayoutParams(
                new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Centring horizontally keeps the fixed-width cover in the middle when the grid stretches
        // the column wider.
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(paddinH, paddinV, paddinH, paddinV);

        // Create child views ... TextView
        _titleView = new TextView(getContext());
        _titleView.setGravity(Gravity.LEFT);
        // A single line ending in an ellipsis keeps every title one row high, so cells in a grid
        // row stay aligned.
        _titleView.setSingleLine();
        _titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        _titleView.setTypeface(Typeface.DEFAULT_BOLD);
        _titleView.setTextSize(titleSize);
        _titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));

        _priceView = new TextView(getContext());
        _priceView.setGravity(Gravity.LEFT);
        _priceView.setTextSize(priceSize);
        _priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));

        // ... AsyncImage
        _coverView = new AsyncImageView(getContext());
        ((AsyncImageView) _coverView).setDefaultImageResource(R.drawable.pb_wait);
        // FIT_END scales the image to fit inside the fixed cover box and pins it to the
        // bottom-right corner.
        _coverView.setScaleType(ImageView.ScaleType.FIT_END);
        ((AsyncImageView) _coverView).setImageProcessor(CoverUtils.buildShadowImageProcessor(getContext()));

        // ... Action View

        _panelView = new GridIssueActionPanelView(getContext(), R.layout.issue_panelview);
        // The panel builds its own contents before it receives an id and layout params here.
        _panelView.updateUI();

        // Apply Id on each view
        _coverView.setId(R.id.AF_issueCover);
        // These ids are needed because the RelativeLayout rules below refer to siblings by id.
        _titleView.setId(R.id.AF_issueTitle);
        _priceView.setId(R.id.AF_issuePriceTextView);
        _panelView.setId(R.id.AF_issueButtonsPanelView);

        // Apply LayoutParams for each children

        // ... Cover: simple fixed view on top with tight dimension
        RelativeLayout.LayoutParams coverViewLayoutParams = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
        coverViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        coverViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _coverView.setLayoutParams(coverViewLayoutParams);

        // ... Title: underneath the cover, left aligned with it
        int titleWidth = coverWidth;
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.TABLET) {
            // On tablets the title may grow wider than the cover. On phones it is capped at the
            // cover width, so long titles are cut off with an ellipsis.
            titleWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(titleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.BELOW, _coverView.getId());
        titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, _coverView.getId());
        _titleView.setLayoutParams(titleLayoutParams);

        // ... Panel: fixed width view underneath the title
        RelativeLayout.LayoutParams panelViewLayoutParams = new RelativeLayout.LayoutParams(coverWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centring the panel, which has the same width as the cover, lines it up under the centred
        // cover.
        panelViewLayoutParams.addRule(RelativeLayout.BELOW, _titleView.getId());
        panelViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _panelView.setLayoutParams(panelViewLayoutParams);

        // ... price indicator label : above the panel view, right aligned with the cover
        RelativeLayout.LayoutParams priceViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The price sits just above the panel, at the right edge of the cover, on the same band as
        // the title.
        priceViewLayoutParams.addRule(RelativeLayout.ABOVE, _panelView.getId());
        priceViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, _coverView.getId());

        _priceView.setLayoutParams(priceViewLayoutParams);

        // Price view is hidden by default
        _priceView.setVisibility(View.INVISIBLE);
        // Add children under container and add it to the cell
        container.addView(_coverView);
        container.addView(_titleView);
        // Children added later draw on top, so the price is drawn over the title where they
        // overlap.
        container.addView(_priceView);
        container.addView(_panelView);

        this.addView(container);
    }

    @Override
    public void updateModel(IssueKiosk issue) {
        super.updateModel(issue);

        // An issue with a product shows its formatted price; one without a product shows the
        // "free" string instead.
        if (_priceView != null && issue.getProduct() != null) {
            _priceView.setText(KioskKitProductController.getInstance().getFormatedPriceForProduct(getContext(), issue.getProduct()));
        } else {
            if (_priceView != null) {
                _priceView.setText(com.ralvavan.stats.R.string.free);
            }
        }
    }
}
