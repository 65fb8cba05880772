/*
 * Checks that LayoutElementFactory.getLayoutElement maps each layout element description type to
 * its element class and passes the same description to it. It also checks that an LEAnimatedImage
 * built by the factory plays its frames on the main looper, then reports its FinishedMedia action
 * to its listener. Both tests use one Robolectric activity as the element's context.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.sound.LESoundRecorder;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.text.LEText;
import com.ralvavan.dp.reader.layoutelements.toggleButton.LEToggleButton;
import com.ralvavan.dp.reader.layoutelements.video.LEVideoAPI14;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutElementFactoryTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own activity,
     * driven through setup() to the resumed state.
     */
    private Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachDescriptionTypeGetsItsElement() {
        // Each row pairs a fresh description with the exact class expected for it; the video
        // description maps to LEVideoAPI14.
        Object[][] mapping = { { new LEImageDescription(), LEImage.class }, { new LEToggleButtonDescription(), LEToggleButton.class },
                { new LEImageCollectionDescription(), LEImagesCollection.class }, { new LETextDescription(), LEText.class },
                { new LEWebViewDescription(), LEWebView.class }, { new LEVideoDescription(), LEVideoAPI14.class }, { new LEMarkerDescription(), LEMarker.class },
                { new LESubLayoutDescription(), LESubLayout.class }, { new LEAnimatedImageDescription(), LEAnimatedImage.class },
                { new LESoundRecorderDescription(), LESoundRecorder.class } };
        for (Object[] entry : mapping) {
            LayoutElement<?> element = LayoutElementFactory.getLayoutElement((LayoutElementDescription) entry[0], _activity);
            // assertSame on the classes demands the exact class, so a subclass of the expected
            // element would fail.
            assertSame(entry[1], element.getClass());
            assertSame(entry[0], element.getLayoutElementDescription());
        }
        // An anonymous description subclass matches none of the known types, and the factory
        // returns null for it.
        assertNull(LayoutElementFactory.getLayoutElement(new LayoutElementDescription() {
        }, _activity));
    }

    @Test
    public void anAnimatedImagePlaysItsFramesThenFiresItsFinishedMediaActions() throws Exception {
        LEAnimatedImageDescription description = new LEAnimatedImageDescription();
        // Frame paths are absolute, resolved from the working directory, and point at three images
        // in issue-001's assets.
        String assets = new File("stubs/data/issues/issue-001/assets").getAbsolutePath();
        ReflectionHelpers.setField(description, "_filePaths", new ArrayList<String>(Arrays.asList(assets + "/frame1.png", assets + "/frame2.png", assets + "/frame3.png")));
        // The single action is triggered by FinishedMedia, so it must fire only when the animation
        // ends, not when it starts.
        AveActionDescription finished = new AveActionDescription(AveActionDescription.ACTION_TYPE_UPDATETEXT);
        finished.setTriggerType(AveActionDescription.TriggerType.FinishedMedia);
        ReflectionHelpers.setField(description, "_aveActions", new ArrayList<AveActionDescription>(Arrays.asList(finished)));
        final List<AveActionDescription> fired = new ArrayList<AveActionDescription>();

        LEAnimatedImage animation = (LEAnimatedImage) LayoutElementFactory.getLayoutElement(description, _activity);
        animation.setAveActionListener(new AveActionListener() {
            @Override
            public void onAveActionHappened(View sender, AveActionDescription aveAction) {
                fired.add(aveAction);
            }
        });
        _activity.setContentView(animation);
        animation.load();
        animation.startAnimation();
        // Robolectric's paused main looper moves its clock only when idled: at 900 ms the three
        // frames have not all played, so nothing has fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, fired.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After 1600 ms in total the animation has finished, and the list holds exactly the one
        // action, fired once.
        assertEquals(Arrays.asList(finished), fired);
    }
}
