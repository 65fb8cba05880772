/*
 * Describes an image slideshow and its fullscreen options. Its images are the image and
 * toggleButton elements nested in it, which the parser appends to _layoutElementsImageDescription
 * because this class's fields are tried before the inherited ones.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow of images. Slideshow effect: 0 = no auto-advance, 1 = slide, SLIDESHOW_EFFECT_FADE
 * = fade.
 */
@SuppressWarnings("serial")
public class LEImageCollectionDescription extends LayoutElementDescription {

    public static final int SLIDESHOW_EFFECT_FADE = 2;

    private int _slideshowEffect;
    /**
     * Defaults are 500 ms per transition and 3000 ms per image.
     */
    private long _slideshowTransitionMsDuration = 500;
    private long _slideshowImageMsDuration = 3000;
    private int _startIndex;
    /**
     * The page control and fullscreen scrolling are on by default; the caption and fullscreen
     * start off.
     */
    private boolean _showPageControl = true;
    private boolean _captionShowed;
    private boolean _fullScreen;
    /**
     * Parsed like the background colour: #RRGGBB, #AARRGGBB or a decimal int.
     */
    private int _cellBackgroundColor;
    private boolean _showPageControlFullScreen = true;
    private boolean _canScrollFullScreen = true;
    private List<LEImageDescription> _layoutElementsImageDescription = new ArrayList<LEImageDescription>();

    public int getSlideshowEffect() {
        return _slideshowEffect;
    }

    public long getSlideshowTransitionMsDuration() {
        return _slideshowTransitionMsDuration;
    }

    public long getSlideshowImageMsDuration() {
        return _slideshowImageMsDuration;
    }

    public int getStartIndex() {
        return _startIndex;
    }

    public boolean isShowPageControl() {
        return _showPageControl;
    }

    public boolean hasCaptionShowed() {
        return _captionShowed;
    }

    public boolean isFullScreen() {
        return _fullScreen;
    }

    public int getCellBackgroundColor() {
        return _cellBackgroundColor;
    }

    public boolean isShowPageControlFullScreen() {
        return _showPageControlFullScreen;
    }

    public boolean isCanScrollFullScreen() {
        return _canScrollFullScreen;
    }

    /**
     * Returns the live list in document order; a collection with no nested images gives an empty
     * list.
     */
    public List<LEImageDescription> getLayoutElementsImageDescription() {
        return _layoutElementsImageDescription;
    }
}
