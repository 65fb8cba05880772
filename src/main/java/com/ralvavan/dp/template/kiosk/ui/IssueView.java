/*
 * Shows one kiosk issue as an abstract FrameLayout: a title or formatted publication date, a cover
 * loaded from a URL, a synopsis, an action panel and progress bars, with clicks passed on to a
 * listener. The constructor reads display settings, then either inflates the layout the subclass
 * names or creates bare widgets, binds the fields by id, tints the progress bars and registers
 * itself as click listener. updateModel copies an IssueKiosk's state into those widgets and hands
 * button state to the nested IssueActionPanelView. onClick sorts clicks by view id into
 * IssueActionListener callbacks, so a listener has to be set before the first click.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.focusmediacom.ecotraveller.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class IssueView extends FrameLayout implements View.OnClickListener
{

    /**
     * Built once in init from a resource pattern; it is used only when the title display setting
     * is "date".
     */
    protected SimpleDateFormat _dateFormat;

    /* List of all the UI fields */
    protected TextView _titleView;
    /**
     * Declared as ImageView, but linkViewsToIds and updateModel cast it to AsyncImageView, so the
     * view under AF_issueCover must be an AsyncImageView.
     */
    protected ImageView _coverView;
    protected TextView _synopsisView;
    /**
     * Receives the same issue in updateModel and is the view passed to the listener for every
     * button callback.
     */
    protected IssueActionPanelView _panelView;
    /**
     * The three bars are bound only by id, so any of them may be null when the layout lacks it;
     * each later use checks for null first.
     */
    protected ProgressBar _downloadProgressView;
    protected ProgressBar _extractionProgressView;
    protected ProgressBar _dualProgressView;

    /*Elements related to the title*/
    protected String _displaySetting;
    
    /* Elements related to the cover */
    protected Point _imgSize = new Point();

    /* Listener related to a specific view action (e.g. Bought occured, downloaded)*/
    private IssueActionListener _issueActionListener;

    /* Issue to display */
    protected IssueKiosk _issue;

    // Transparency value (from 0 to 1). alpha to 1 = not transparent / alpha at 0 = full transparent
    private final static float VIEW_ENABLE_ALPHA = 1.0f;
    /**
     * With both constants at 1.0 the dual bar is fully opaque whether or not a transfer is active.
     */
    private final static float VIEW_DISABLE_ALPHA = 1.0f;

    /**
     * Constructor of this view
     * @param context  context where the view is included
     */
    public IssueView(Context context)
    {
        super(context);
        // This runs inside IssueView's constructor, before a subclass's field initializers, so an
        // override must return its id without relying on its own instance fields.
        int layoutId = getXMLLayoutId();
        init();
        buildUI(layoutId);

        // Rebinds every field from this view's descendants; any id not found there leaves its
        // field null.
        linkViewsToIds();

        updateUI();

        linkViewsToIds();
        // Registration comes last so it sees the final view hierarchy, including the buttons
        // inside the nested action panel.
        setClickActionsListeners();
    }

    private void init(){
        // The pattern comes from resources, so the title format can change without code changes;
        // SimpleDateFormat formats with the default locale.
        String dateFormat = getResources().getString(R.string.afdptek_public_issue_date_format);
        _dateFormat =new SimpleDateFormat(dateFormat);

        //Get settings
        _displaySetting = getResources().getString(R.string.afdptek_public_issue_text_display);
    }

    /**
     * Build UI if current view is initialized in java/kotlin or as child view 
     * @param layoutID layout id of xml view. Could be -1 if from scratch creation was done
     */
    private void buildUI(int layoutID)
    {
        // Only a positive id is inflated; 0 or a negative value such as -1 leads to the scratch
        // path.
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
        // Passing this as root attaches the inflated views as children, which lets the
        // findViewById lookups below find them.
        inflater.inflate(layoutID, this);

        linkViewsToIds();
    }

    /**
     * Build Widgets from scratch
     */
    private void buildViewComponentsFromScratch() {
        /* Create the title, cover and buttons panel views */
        _titleView = new TextView(getContext());
        _titleView.setId(R.id.AF_issueTitle);
        _titleView.setGravity(Gravity.CENTER);
        // Created as AsyncImageView because updateModel casts the cover to that type to compare
        // and set its URL.
        _coverView = new AsyncImageView(getContext());
        _coverView.setId(R.id.AF_issueCover);
        // The context-only constructor builds the panel's widgets from scratch, since
        // IssueActionPanelView.getXMLLayoutId returns -1.
        _panelView = new IssueActionPanelView(getContext());
        _panelView.setId(R.id.AF_issueButtonsPanelView);
    }

    /**
     * Get id of layout of this view
     * @return layout id to inflate, or a value <= 0 to build the widgets from scratch
     * Must be implemented by heirs
     */
    public abstract int getXMLLayoutId();
    
    /**
     * Initialize issue view from fields in xml layout
     */
    protected void linkViewsToIds()
    {
        // Each cast throws ClassCastException if a layout puts a different widget type under one
        // of these ids.
        _titleView = (TextView)findViewById(R.id.AF_issueTitle);
        _coverView = (AsyncImageView)findViewById(R.id.AF_issueCover);
        _synopsisView = (TextView)findViewById(R.id.AF_issueSynopsis);
        _panelView = (IssueActionPanelView)findViewById(R.id.AF_issueButtonsPanelView);
        _downloadProgressView = (ProgressBar)findViewById(R.id.AF_issueDownloadProgressBar);
        _extractionProgressView = (ProgressBar)findViewById(R.id.AF_issueExtractionProgressBar);
        _dualProgressView = (ProgressBar)findViewById(R.id.AF_issueDualProgressBar);
    }

    /**
     * Set listeners on click action of view for this view
     */
    protected void setClickActionsListeners(){
        // The lookups cover all descendants, so the buttons inside the nested action panel report
        // their clicks to this view, not to the panel.
        View buyButton = findViewById(R.id.AF_issueBuyButton);
        View downloadButton = findViewById(R.id.AF_issueDownloadButton);
        View readButton = findViewById(R.id.AF_issueReadButton);
        View cancelDownloadButton = findViewById(R.id.AF_issueCancelDownloadButton);
        View deleteContentButton = findViewById(R.id.AF_issueDeleteContentButton);

        if (buyButton != null)
            buyButton.setOnClickListener(this);
        if (downloadButton != null)
            downloadButton.setOnClickListener(this);
        if (readButton != null)
            readButton.setOnClickListener(this);
        if (cancelDownloadButton != null)
            cancelDownloadButton.setOnClickListener(this);
        if (deleteContentButton != null)
            deleteContentButton.setOnClickListener(this);

        // Any click that is not on one of the buttons reaches the final branch of onClick as a
        // background click.
        setOnClickListener(this);
    }

    /**
     * Update Ui of this view: tint the progress bars
     */
    public void updateUI(){
        // setColorFilter replaces any earlier filter, so calling this again does not stack tints;
        // MULTIPLY scales each drawable pixel by the issue text color.
        int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);
        
        if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null)
            _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
        
        if (_extractionProgressView != null && _extractionProgressView.getProgressDrawable() != null)
            _extractionProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
        
        if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null)
            _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Update model of this view
     * @param issue issue reference to set
     */
    public void updateModel(IssueKiosk issue)
    {
        /*
         * Set the model
         */
        _issue = issue;

        /*Set the title*/
        if (_titleView != null){
            // Any value other than "date" shows the issue name. The date branch needs a non-null
            // publication date, since SimpleDateFormat.format rejects null.
            if (_displaySetting.contentEquals("date")){
                Date date = _issue.getPublicationDate();
                String displayedDate = _dateFormat.format(date);
                _titleView.setText(displayedDate);
            }
            else{
                _titleView.setText(_issue.getName());
            }
        }

        String coverUrl = issue.getCoverURL();

        if (StringUtils.isNullOrEmpty(coverUrl) && _coverView != null) {
            //Request a thumb URL sized to the measured cover view
            _imgSize.set(_coverView.getMeasuredWidth(),_coverView.getMeasuredHeight());
            // The thumb is requested at the cover view's measured size, which is 0 by 0 if no
            // layout pass has run yet.
            coverUrl = KioskController.getInstance(getContext()).getThumbURLFromIssue(_issue.getId(), _imgSize);
            // Storing the URL back on the issue lets the next update skip the thumb request. The
            // check that follows sets the async URL only when the view has none or a different
            // non-null one, so repeated updates do not restart the image load.
            issue.setCoverURL(coverUrl);
        }

        /*
         * Set the thumb's async uri
         */
        if (_coverView != null && (((AsyncImageView)_coverView).getUrl() == null
                || (coverUrl != null && !coverUrl.contentEquals(((AsyncImageView)_coverView).getUrl()))))
        {
            ((AsyncImageView)_coverView).setUrl(coverUrl);
        }

        /*
         * Set the synopsis
         */
        if (_synopsisView != null)
            _synopsisView.setText(_issue.getDescription());

        // The panel works out its own visible state (buy, download, cancel, read) from the same
        // issue.
        if (_panelView != null)
            _panelView.updateModel(issue);

        if (_downloadProgressView != null)
        {
            // Progress runs from 0 to 100, and -1 means the amount is unknown, which is shown as
            // indeterminate.
            _downloadProgressView.setMax(100);
            _downloadProgressView.setProgress(issue.getDownloadProgress());
            _downloadProgressView.setIndeterminate(issue.getDownloadProgress() == -1);
        }

        if (_extractionProgressView != null)
        {
            _extractionProgressView.setMax(100);
            _extractionProgressView.setProgress(issue.getExtractProgress());
            _extractionProgressView.setIndeterminate(issue.getExtractProgress() == -1);
        }

        // While a cancel is in progress the background cannot be clicked; the panel disables its
        // own buttons in the same case.
        setClickable(!issue.isDownloadCancelling());

        if (_dualProgressView != null)
        {
            if (issue.isDownloadStarted())
            {
                _dualProgressView.setVisibility(View.VISIBLE);
                // View.setAlpha exists only from API 11. With no braces, the else belongs to the
                // inner if.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    if (issue.isDownloading() || issue.isExtracting())
                        _dualProgressView.setAlpha(VIEW_ENABLE_ALPHA);
                    else
                        _dualProgressView.setAlpha(VIEW_DISABLE_ALPHA);
            }
            else{
                _dualProgressView.setVisibility(View.INVISIBLE);
            }

            // The first 100 steps stand for download and the next 100 for extraction, so download
            // 100 and extraction 40 show as 140 of 200.
            _dualProgressView.setMax(100+100);
            int downloadProgress = issue.getDownloadProgress();
            // An unknown download with no extraction yet, such as -1 and 0, is shown as a full
            // download half (100) with an indeterminate bar.
            if (downloadProgress == -1 && issue.getExtractProgress() <= 0)
            {
                downloadProgress = 100;
                _dualProgressView.setIndeterminate(true);
            }
            else
                _dualProgressView.setIndeterminate(false);

            _dualProgressView.setProgress(downloadProgress + issue.getExtractProgress());
        }

    }

    /**
     * Get the reference to the current issue
     * @return the issue displayed by this view
     */
    public IssueKiosk getIssue()
    {
        // Null until updateModel has been called for the first time.
        return _issue;
    }

    /*******************************/
    /*** Getter/Setter Section   ***/
    /*******************************/

    public IssueActionListener getIssueActionListener() {
        return _issueActionListener;
    }

    /**
     * Replaces any previous listener; only one listener is held at a time.
     */
    public void setIssueActionListener(IssueActionListener _issueActionListener) {
        this._issueActionListener = _issueActionListener;
    }

    /*******************************/
    /*** Override Section        ***/
    /*******************************/

    @Override
    public void onClick(View v) {
        // Buttons are matched by id, and callbacks receive the panel view; clicks on anything else
        // pass this view instead.
        if (v.getId() == R.id.AF_issueBuyButton)
            _issueActionListener.onBuyButtonClicked(_panelView, _issue);
        else if (v.getId() == R.id.AF_issueReadButton)
            _issueActionListener.onReadButtonClicked(_panelView, _issue);
        else if (v.getId() == R.id.AF_issueDownloadButton)
            _issueActionListener.onDownloadButtonClicked(_panelView, _issue);
        else if (v.getId() == R.id.AF_issueCancelDownloadButton)
            _issueActionListener.onDownloadCancelButtonClicked(_panelView, _issue);
        else if (v.getId() == R.id.AF_issueDeleteContentButton)
            _issueActionListener.onDeleteButtonClicked(_panelView, _issue);
        else
            _issueActionListener.onBackgroundClicked(this, _issue);
    }


    /*****************************************/
    /*** Issue Action Listener Section     ***/
    /*****************************************/

    public interface IssueActionListener
    {
        /**
         * The panel argument may be null when the layout has no view under
         * AF_issueButtonsPanelView.
         */
        void onBuyButtonClicked(View buttonsPanelView, IssueKiosk issue);
        void onDownloadButtonClicked(View buttonsPanelView, IssueKiosk issue);
        void onDownloadCancelButtonClicked(View buttonsPanelView, IssueKiosk issue);
        void onReadButtonClicked(View buttonsPanelView, IssueKiosk issue);
        void onDeleteButtonClicked(View buttonsPanelView, IssueKiosk issue);
        void onBackgroundClicked(View backgroundView, IssueKiosk issue);
    }

}
