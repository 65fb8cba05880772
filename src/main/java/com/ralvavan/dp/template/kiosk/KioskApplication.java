/*
 * Configures process-wide static settings when the application process starts, before any activity
 * runs. It turns on logging for the kiosk kit and connection layers and initializes the in-app
 * handlers and action bar settings. It also sizes action bar tab items and reads the marketplace
 * and tester-mode flags from string resources. Finally, initializeConstants points the image cache
 * and kiosk files at a cache directory.
 */
package com.ralvavan.dp.template.kiosk;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.widget.actionbar.ActionBarSettings;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.focusmediacom.ecotraveller.android.R;

import java.io.File;

public class KioskApplication extends GDApplication
{
    @Override
    public void onCreate() {
        // The superclass setup runs first, so everything below sees an initialized application.
        super.onCreate();

        // Kiosk Kit logs :
        KioskKitController.LOG_ENABLE = true;
        ConnectionHelper.LOG_ENABLE = true;

        //InApp handler initializations
        KioskKitController.initHandler();
        KioskController.initHandler();

        // Load settings :
        ActionBarSettings.getInstance().init(getApplicationContext());

        //Set items dimension properties
        KioskActionTab.ITEM_HEIGHT = Pixels.convertDipsToPixels(this, 56);
        KioskActionTab.ITEM_PADDING = Pixels.convertDipsToPixels(this, 12);



        // Both resources are compared case-insensitively. A marketplace value other than the two
        // handled names leaves MARKET_TYPE_ID as it was, and tester mode is on only when the
        // resource reads "true" in any letter case.
        String marketPlace = getResources().getString(R.string.afdptek_public_market_cfg);
        ConnectionGlobals.MARKET_INN_APP_TESTER_MODE = getResources().getString(R.string.afdptek_public_market_tester).equalsIgnoreCase("true");
        if (marketPlace.equalsIgnoreCase("amazon"))
        {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
        }
        else if (marketPlace.equalsIgnoreCase("google"))
        {
            ConnectionGlobals.MARKET_TYPE_ID = "2";
        }

        //Set cache dir location
        initializeConstants();
    }

    public void initializeConstants()
    {
        // getExternalCacheDir returns null when shared storage is unavailable, and both paths then
        // fall back to the same fixed sdcard path. In the normal case PATH_DIR gets a trailing
        // slash, while the image cache path does not.
        if (getExternalCacheDir() != null)
        {
            ImageLoader.CACHE_SDCARD_DIR_PATH = this.getExternalCacheDir().getAbsolutePath();
            KioskConstants.PATH_DIR = this.getExternalCacheDir().getAbsolutePath() + "/";
        }
        else
        {
            ImageLoader.CACHE_SDCARD_DIR_PATH = "mnt" + File.separator + "sdcard" + File.separator;
            KioskConstants.PATH_DIR = "mnt" + File.separator+"sdcard"+File.separator;
        }
    }

}
