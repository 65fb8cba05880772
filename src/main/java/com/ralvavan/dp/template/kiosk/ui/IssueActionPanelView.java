package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.focusmediacom.ecotraveller.android.R;

/**
 * Action panel for one issue. It shows the loading, buy, download, downloading or read panel,
 * depending on the issue's state. Its widgets come from an inflated layout or are created in code.
 */
public class IssueActionPanelView extends FrameLayout
{
    //layouts
    protected LinearLayout _panelStateLoading;
    protected LinearLayout _panelStateBuy;
    protected LinearLayout _panelStateDownload;
    protected LinearLayout _panelStateCancelDL;
    protected LinearLayout _panelStateRead;

    //buttons
    protected TextView _buyButton;
    protected TextView _downloadButton;
    protected TextView _cancelDownloadButton;
    protected TextView _deleteButton;
    protected TextView _readButton;

    //progressBar
    protected ProgressBar _downloadProgressView;
    protected ProgressBar _extractionProgressView;
    protected ProgressBar _dualProgressView;

    //text
    protected TextView _priceTextView;

    /**
     * Constructor of this view with a LayoutId
     * @param context  context where the view is included
     */
    public IssueActionPanelView(Context context, int layoutId)
    {
        super(context);
        // IssueView looks this panel up by this id, so every constructor assigns it.
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(layoutId);
    }

    /**
     * Constructor of this view
     * @param context  context where the view is included
     */
    public IssueActionPanelView(Context context)
    {
        super(context);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(getXMLLayoutId());
    }

    /**
     * Constructor of this view
     * @param context  context where the view is included
     * @param attrs    view's attributes stored in layout.xml
     */
    public IssueActionPanelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(getXMLLayoutId());
    }

    /**
     * Constructor of this view
     * @param context  context where the view is included
     * @param attrs    view's attributes stored in layout.xml
     * @param defStyle style to apply
     */
    public IssueActionPanelView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(getXMLLayoutId());
    }

    /**
     * Get id of layout of this view
     * @return -1, so the widgets are built from scratch
     * Should be overriden by heirs to inflate a layout
     */
    public int getXMLLayoutId()
    {
        // Any value of 0 or less makes buildUI create the widgets in code instead of inflating.
        return -1;
    }

    /**
     * Build UI if current view is initialized in java/kotlin or as child view 
     * @param layoutID layout id of xml view. Could be -1 if from scratch creation was done
     */
    private void buildUI(int layoutID)
    {
        // Only a positive id is inflated. Both 0 and -1 take the from-scratch path.
        if (layoutID > 0){
            buildViewComponentsFromXML(layoutID);
        }
        else {
            buildViewComponentsFromScratch();
        }
    }

    /**
     * Build Widges from xml
     */
    private void buildViewComponentsFromXML(int layoutID) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to the panel, so
        // linkViewsWithIds can then find them.
        inflater.inflate(layoutID, this);

        linkViewsWithIds();
    }

    /**
     * Build Widgets from scratch
     */
    private void buildViewComponentsFromScratch() {
        // These widgets are created but not added as children, and no state panels are created. In
        // this mode the panel fields stay null, which is why every panel access is null-checked.
        _priceTextView = new TextView(getContext());
        _priceTextView.setId(R.id.AF_issuePriceTextView);
        _buyButton = new TextView(getContext());
        _buyButton.setId(R.id.AF_issueBuyButton);
        _downloadButton = new TextView(getContext());
        _downloadButton.setId(R.id.AF_issueDownloadButton);
        _readButton = new TextView(getContext());
        _readButton.setId(R.id.AF_issueReadButton);
        _cancelDownloadButton = new TextView(getContext());
        _cancelDownloadButton.setId(R.id.AF_issueCancelDownloadButton);
        _deleteButton = new TextView(getContext());
        _deleteButton.setId(R.id.AF_issueDeleteContentButton);
        _downloadProgressView = new ProgressBar(getContext());
        _downloadProgressView.setId(R.id.AF_issueDownloadProgressBar);
        _extractionProgressView = new ProgressBar(getContext());
        _extractionProgressView.setId(R.id.AF_issueExtractionProgressBar);
        _dualProgressView = new ProgressBar(getContext());
        _dualProgressView.setId(R.id.AF_issueDualProgressBar);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Runs when the panel and its children are declared in XML. Each field is relinked to the
        // inflated view with the matching id.
        linkViewsWithIds();
    }

    /**
     * Link private members to IDs in layout.xml
     */
    public void linkViewsWithIds()
    {
        // Each lookup yields null when the layout has no view with that id.
        _panelStateBuy = (LinearLayout)findViewById(R.id.AF_issuePanelStateBuy);
        _panelStateDownload = (LinearLayout)findViewById(R.id.AF_issuePanelStateDownload);
        _panelStateCancelDL = (LinearLayout)findViewById(R.id.AF_issuePanelStateDownloading);
        _panelStateRead = (LinearLayout)findViewById(R.id.AF_issuePanelStateRead);
        _panelStateLoading = (LinearLayout)findViewById(R.id.AF_issuePanelLoading);

        _buyButton = (TextView)findViewById(R.id.AF_issueBuyButton);
        _downloadButton = (TextView)findViewById(R.id.AF_issueDownloadButton);
        _readButton = (TextView)findViewById(R.id.AF_issueReadButton);
        _cancelDownloadButton = (TextView)findViewById(R.id.AF_issueCancelDownloadButton);
        _deleteButton = (TextView)findViewById(R.id.AF_issueDeleteContentButton);

        _downloadProgressView = (ProgressBar)findViewById(R.id.AF_issueDownloadProgressBar);
        _extractionProgressView = (ProgressBar)findViewById(R.id.AF_issueExtractionProgressBar);
        _dualProgressView = (ProgressBar)findViewById(R.id.AF_issueDualProgressBar);
        _priceTextView = (TextView)findViewById(R.id.AF_issuePriceTextView);
    }

    /**
     * Update the style's elements of the views
     */
    public void updateUI()
    {
        // MULTIPLY keeps dark pixels dark and tints light pixels toward the issue text color.
        int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);        
        
        if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null)
            _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
        
        if (_extractionProgressView != null && _extractionProgressView.getProgressDrawable() != null)
            _extractionProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
        
        if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null)
            _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
    }

    @SuppressWarnings("deprecation")
    public void updateModel(IssueKiosk issue)
    {
        // Connectivity and storage are read once per call. Every enable rule below uses these
        // snapshots.
        boolean internetAccess = Internet.checkInternetConnection(getContext());
        boolean sdCardAccess = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        /*
         * Initialize the view before update issue. Hide all panels, buttons are active, then show the loading panel
         */
        resetPanelVisibility();
        if (_panelStateLoading != null)
            _panelStateLoading.setVisibility(View.VISIBLE);
            
        /*
         * If a buy is started we disable the buy button. When the buy is finished, we reactive it
         */
        if (_buyButton != null && issue != null)
            _buyButton.setEnabled(!issue.isBuying() && internetAccess);

        //Set the good string param for byuButton
        if (issue.getProduct() != null && !StringUtils.isNullOrEmpty(issue.getProduct().getSku()))
            _buyButton.setText(com.ralvavan.stats.R.string.buy);
        else
            _buyButton.setText(com.ralvavan.stats.R.string.obtain);

        // A product shows its formatted price. Without a product the label reads "free".
        if (_priceTextView != null && issue.getProduct() != null)
        {
            String priceLabel = KioskKitProductController.getInstance().getFormatedPriceForProduct(getContext(), issue.getProduct());
            _priceTextView.setText(priceLabel);
        }
        else if (_priceTextView != null)
            _priceTextView.setText(com.ralvavan.stats.R.string.free);

        //download is pending
        if (issue.isDownloadStarted())
        {
            // Hides the loading panel again and re-enables all buttons, so only the chosen state
            // panel ends up visible.
            resetPanelVisibility();
            if (_panelStateCancelDL != null)
                _panelStateCancelDL.setVisibility(View.VISIBLE);
            // While a cancel is in progress, the whole panel is disabled, including the cancel
            // button, so the cancel cannot be triggered again.
            if (issue.isDownloadCancelling())
                setEnabled(false);
        }
        //Download not started
        else
        {
            resetPanelVisibility();
            //Issue is not purchased
            if (!issue.isAcquired())
            {
                //If a buy is started we disable the buy button. When the buy is finished, we reactive it
                if (_panelStateBuy != null)
                {
                    // resetPanelVisibility just enabled every button, so the buying and
                    // connectivity rule must be applied again here.
                    _buyButton.setEnabled(!issue.isBuying() && internetAccess);
                    _panelStateBuy.setVisibility(View.VISIBLE);
                }
            }
            //Issue is purchased
            else
            {
                //is downloaded
                if (KioskController.isIssueDownloaded(issue))
                {
                    // Reading and deleting need mounted external storage and no delete already
                    // running.
                    if (_readButton != null)
                        _readButton.setEnabled(!issue.isDeleting() && sdCardAccess);
                    if (_deleteButton != null)
                        _deleteButton.setEnabled(!issue.isDeleting() && sdCardAccess);
                    if (_panelStateRead != null)
                        _panelStateRead.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (_downloadButton != null)
                        _downloadButton.setEnabled(!issue.isDownloadStarted() && internetAccess && sdCardAccess);
                    if (_panelStateDownload != null)
                        _panelStateDownload.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Enabling or disabling cascades to the cancel, buy, download and read buttons. The delete
        // button keeps its own state.
        super.setEnabled(enabled);

        if (_cancelDownloadButton != null)
            _cancelDownloadButton.setEnabled(enabled);
        if (_buyButton != null)
            _buyButton.setEnabled(enabled);
        if (_downloadButton != null)
            _downloadButton.setEnabled(enabled);
        if (_readButton != null)
            _readButton.setEnabled(enabled);
    }

    /**
     * Set all elements of the view to hidden. Used for reset
     */
    protected void resetPanelVisibility()
    {
        if (_panelStateLoading != null)
            _panelStateLoading.setVisibility(View.GONE);
        if (_panelStateBuy != null)
            _panelStateBuy.setVisibility(View.GONE);
        if (_panelStateDownload != null)
            _panelStateDownload.setVisibility(View.GONE);
        if (_panelStateCancelDL != null)
            _panelStateCancelDL.setVisibility(View.GONE);
        if (_panelStateRead != null)
            _panelStateRead.setVisibility(View.GONE);
        // Every button is enabled again here, so any disabled state has to be set after this call.
        setEnabled(true);
    }
}
