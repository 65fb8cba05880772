/*
 * Shows a dialog activity with one button per offered subscription product of every title, rebuilt
 * whenever refreshUI runs and labelled with the product label and formatted price. A tap asks the
 * kiosk kit to subscribe. An immediate error appears in a dialog. Success arrives later through
 * onSubscriptionSuccess, which returns RESULT_OK and closes the activity. The activity listens to
 * the kit only between onResume and onPause, so results that come while it is paused are not
 * delivered here.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseDialogActivity;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;
import com.focusmediacom.ecotraveller.android.R;

/**
 * Lists the subscription offers of the titles; a tap subscribes through the kiosk kit. A success returns RESULT_OK.
 */
public class KioskSubscribeActivity extends KioskBaseDialogActivity implements KioskKitSubscriptionListener
{
    private KioskKitController _kkControl;
    private LinearLayout _offersLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTitle(R.string.afdptek_subscribe_title);
        // _kkControl is set before super.onCreate, so it exists before any base-class setup runs.
        _kkControl = KioskKitController.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void buildUI()
    {
        // 16 dp converted to pixels keeps the padding the same physical size on any screen
        // density.
        int padding = Pixels.convertDipsToPixels(this, 16);
        LinearLayout content = new LinearLayout(this);
        content.setId(R.id.form_content);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView header = new TextView(this);
        header.setText(R.string.afdptek_subscribe_choose);
        content.addView(header);

        _offersLayout = new LinearLayout(this);
        _offersLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(_offersLayout);

        setContentView(content);
        super.buildUI();
    }

    @Override
    protected void refreshUI()
    {
        // The offers are rebuilt from scratch each time, so removed or repriced products leave no
        // stale button.
        _offersLayout.removeAllViews();
        for (final Title title : _kkControl.getTitles())
        {
            for (final Product product : title.getProducts())
            {
                // The offers the action bar counts (KioskKitController.hasSubscriptions).
                if (!KioskKitController.isOfferedSubscription(product))
                {
                    continue;
                }
                Button offer = new Button(this);
                offer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                offer.setText(product.getLabel() + " - " + KioskKitProductController.getInstance().getFormatedPriceForProduct(this, product));
                // interfaceEnable comes from the base class; buttons built while it is false stay
                // disabled until the next refresh.
                offer.setEnabled(interfaceEnable);
                // The lambda captures this title's id, so each button subscribes to its own
                // title's product.
                offer.setOnClickListener(v -> subscribe(product, title.getId()));
                _offersLayout.addView(offer);
            }
        }
    }

    private void subscribe(Product product, String titleId)
    {
        // Only the immediate result is checked here; success is reported later through
        // onSubscriptionSuccess.
        ConnectionError error = _kkControl.subscribeForProduct(product, titleId);
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError)
        {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(com.ralvavan.stats.R.string.error),
                    error.getMessage(), null);
        }
    }

    @Override
    protected void onResume()
    {
        // Registering in onResume and removing in onPause keeps the kit from calling back a paused
        // or finished activity.
        _kkControl.addKioskKitSubscriptionListener(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        _kkControl.removekioskKitSubscriptionListener(this);
        super.onPause();
    }

    @Override
    public void onSubscriptionSuccess(KioskKitController controller)
    {
        // RESULT_OK tells the caller that a subscription went through.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSubscritionsUpdated(KioskKitController controller)
    {
        // A subscription update rebuilds the offer buttons.
        refreshUI();
    }
}
