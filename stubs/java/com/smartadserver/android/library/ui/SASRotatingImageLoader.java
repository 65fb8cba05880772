// Ad SDK stand-in: replaces SmartAdServer's com.smartadserver.android.library.ui.SASRotatingImageLoader
// (not available here): a plain view.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

    public SASRotatingImageLoader(Context context) {
        super(context);
    }
}
