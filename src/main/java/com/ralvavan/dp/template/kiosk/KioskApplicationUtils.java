package com.ralvavan.dp.template.kiosk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.utils.DeviceUtils;

public class KioskApplicationUtils
{
	/**
	 * Builds the reader launch intent. Null arguments are stored as null extras without a check,
	 * and the extra keys are literal strings the receiver must match.
	 */
	public static Intent getReaderIntent(Context actualContext, String documentPath, String androidHash, String issueId)
    {
        Intent returnIntent = new Intent(actualContext, ReaderPrivateActivity.class);
        // If a reader is already in the task, the activities above it are cleared and that reader
        // is brought forward instead of being stacked again.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        returnIntent.putExtra("ExtraDocumentPath", documentPath);
        returnIntent.putExtra("ExtraAndroidHash", androidHash);
        returnIntent.putExtra("ExtraIssueID", issueId);

        // Options
        returnIntent.putExtra("ExtraOptionLogEnable", true);
        returnIntent.putExtra("ExtraOptionLogFile", "ElegantKioskLOG.txt");
        returnIntent.putExtra("ExtraOptionSubLayoutScrollBarEnable", true);
        returnIntent.putExtra("ExtraOptionSubLayoutScrollBarAlwaysVisible", true);
        returnIntent.putExtra("ExtraOptionRichTextScrollBarAlwaysVisible", true);
        
        return returnIntent;
    }

	/**
	 * Detect if the current device is a phone in portrait mode
	 * @param pContext the context used to query the device type and orientation
	 * @return true if the current devices is a phone in portrait mode, false otherwise
	 */
	public static boolean isDevicePhoneVertical(Context pContext) {
		// Tablets return false, and so do phones in landscape or undefined orientation.
		boolean isDevicePhoneVertical = false;
		
		if (DeviceUtils.getDeviceType(pContext) == DeviceUtils.DeviceType.PHONE 
				&& pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isDevicePhoneVertical = true;
		}
		
		return isDevicePhoneVertical;
	}
}
