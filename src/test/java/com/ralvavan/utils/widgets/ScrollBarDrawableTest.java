package com.ralvavan.utils.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScrollBarDrawableTest {

    @Test
    public void aShortHandleAtTheStartIsWidenedInsideTheTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean vertical : new boolean[] { false, true }) {
            ScrollBarDrawable bar = new ScrollBarDrawable(app, new View(app), vertical);
            bar.setMaxRight(1000);
            bar.setMaxBottom(1000);
            bar.setMinWidth(200);
            bar.setMinHeight(200);
            bar.setPosition(0f, 0.05f);
            bar.draw(new Canvas());

            Rect bounds = ReflectionHelpers.getField(bar, "_currentBounds");
            assertEquals(0, vertical ? bounds.top : bounds.left);
            assertEquals(200, vertical ? bounds.height() : bounds.width());
        }
    }
}
