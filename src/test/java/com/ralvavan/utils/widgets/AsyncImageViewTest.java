package com.ralvavan.utils.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.ralvavan.dp.template.kiosk.KioskTestSupport;
import com.ralvavan.stubs.server.KioskServerStandIn;
import com.ralvavan.utils.greendroid.ImageCache;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    @Test
    public void coverLoadsWithItsShadowThenComesFromMemoryAndStorage() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        KioskServerStandIn server = new KioskServerStandIn(new File("stubs/data"));
        server.start(port);
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + port + "/cover/issue-001?w=20&h=30";
        ShadowImageProcessor shadow = new ShadowImageProcessor();
        shadow.setShadowSize(6);

        AsyncImageView view = new AsyncImageView(app);
        view.setDefaultImageResource(android.R.color.darker_gray);
        view.setImageProcessor(shadow);
        view.setUrl(url);
        assertTrue(view.getDrawable() instanceof ColorDrawable);
        KioskTestSupport.waitFor(5000, () -> view.getDrawable() instanceof BitmapDrawable);
        server.stop();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(26, shown.getWidth());
        assertEquals(36, shown.getHeight());

        AsyncImageView again = new AsyncImageView(app);
        again.setImageProcessor(shadow);
        again.setUrl(url);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
        assertEquals(36, new ImageCache(app).get(url + shadow.getProcessId()).getHeight());
    }
}
