/*
 * A pager cell that wraps one LEImage filling the whole frame and walks it through the states kept
 * in _componentStateType. updateModel binds a description, preload loads it, load starts the Ken
 * Burns animation, unload resets it, and destroy releases it. The _preloaded flag lets a cell that
 * is bound again to the same description skip reloading and only reset its pan/zoom. When the
 * view's tag is a KenBurnsImageView, that view's current frame is copied into the wrapped image's
 * Ken Burns view. The caption offset reaches the image only inside updateModel, so
 * setOffsetForCaption must be called before binding.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ILayoutPager;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.LayoutContainer;
import com.ralvavan.dp.reader.engine.Pager;
import com.ralvavan.dp.reader.engine.ReaderUtils;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.KenBurnsImageView;

public class ImagesCollectionItem extends FrameLayout implements AFIGenItem<LayoutElementDescription>, ILayoutPager {

    /**
     * Bottom bar height in pixels. It is stored by setOffsetForCaption but passed to the image
     * only when updateModel binds a new description, so a later change waits for the next rebind.
     */
    private int _heightBottomBar;
    private LEImage _layoutElementImage;
    private boolean _preloaded;
    private ComponentStateType _componentStateType;
    private LEImage.LEImageType _type;

    public ImagesCollectionItem(Context context, LEImage.LEImageType type) {
        super(context);
        this._type = type;
        // The item stays in WaitingModel until updateModel is called.
        _componentStateType = ComponentStateType.WaitingModel;
        buildUI();
    }

    public void buildUI() {
        setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _layoutElementImage = new LEImage(getContext(), _type);
        _layoutElementImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Auto-start is turned off here, and load switches it back on when the Ken Burns view is
        // not ready yet.
        _layoutElementImage.autoStartKenburns(false);
        addView(_layoutElementImage);
    }

    public void setBestQualityKept(boolean isBestQualityKept) {
        _layoutElementImage.setBestQualityKept(isBestQualityKept);
    }

    public ITouchEventWell getPanZoomImageViewEventWell() {
        return _layoutElementImage.getPanZoomImageViewEventWell();
    }

    public KenBurnsImageView getKenBurnsImageView() {
        return _layoutElementImage.getKenBurnsImageView();
    }

    @Override
    public ComponentStateType getComponentStateType() {
        return _componentStateType;
    }

    @Override
    public void updateModel(LayoutElementDescription model) {
        // The identity check, not equals, decides reuse. If the pager asks a cell already holding
        // description A to show A again, and the cell was not destroyed, _preloaded becomes true
        // and preload skips the reload.
        if (_layoutElementImage.getLayoutElementDescription() != null && _layoutElementImage.getLayoutElementDescription() == model && _componentStateType != ComponentStateType.Destroyed) {
            _preloaded = true;
        }
        else {
            _preloaded = false;
            // The caption offset is set before the description so the image is bound with the
            // current bar height.
            _layoutElementImage.setOffsetForCaption(_heightBottomBar);
            _layoutElementImage.setLayoutElementDescription(model);
            _layoutElementImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        _componentStateType = ComponentStateType.ModelAdded;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void preload(ReaderUtils.SnapDirection direction) {
        // A KenBurnsImageView tag means the content rect is copied from it below, and
        // enableKenBurns is called with false first.
        if (getTag() != null && getTag() instanceof KenBurnsImageView) {
            _layoutElementImage.enableKenBurns(false);
        }
        // The first preload after a rebind loads the image and clears any touch listener. Later
        // preloads of the same content only reset pan/zoom.
        if (!_preloaded) {
            _layoutElementImage.load();
            _layoutElementImage.setOnTouchListener(null);
            _preloaded = true;
        }
        else {
            if (_layoutElementImage.getPanZoomImageViewEventWell() != null) {
                _layoutElementImage.getPanZoomImageViewEventWell().resetPanZoom();
            }
        }
        
        if (getTag() != null && getTag() instanceof KenBurnsImageView) {
            KenBurnsImageView taggedView = (KenBurnsImageView) getTag();
            _layoutElementImage.getKenBurnsImageView().setRelativeContentRect(taggedView.getCurrentFrame());
        }
        
        _componentStateType = ComponentStateType.Preloaded;
    }

    @Override
    public void load() {
        // If Ken Burns is ready, the delayed animation starts now; otherwise the auto-start switch
        // turned off in buildUI is turned on.
        if (_layoutElementImage.isKenBurnsActivated()) {
            if (_layoutElementImage.isKenBurnsReady()) {
                _layoutElementImage.startDelayedAnimationKenburns();
            }
            else {
                _layoutElementImage.autoStartKenburns(true);
            }
        }
        
        _componentStateType = ComponentStateType.Loaded;
    }

    @Override
    public void unload(ReaderUtils.SnapDirection direction) {
        if (_layoutElementImage.isKenBurnsActivated() && getKenBurnsImageView() != null) {
            getKenBurnsImageView().reset();
        }
        // Only a view tagged with the string "ViewTemp" frees its image on unload; other cells
        // keep it for reuse.
        if (getTag() != null && getTag().equals("ViewTemp")) {
            _layoutElementImage.destroy();
        }
        _componentStateType = ComponentStateType.Unloaded;
    }

    @Override
    public void destroy() {
        // The Destroyed state makes the next updateModel rebind even when it gets the same
        // description.
        _layoutElementImage.destroy();
        _componentStateType = ComponentStateType.Destroyed;
    }

    @Override
    public void onStart() {
    }
    
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * This releases the image like destroy but leaves _componentStateType unchanged.
     */
    public void unbindDrawables() {
        _layoutElementImage.destroy();
    }

    @Override
    public LayoutContainer getLayoutContainer() {
        return _layoutElementImage.getLayoutContainerParent();
    }

    @Override
    public Pager getPager() {
        // N/A
        return null;
    }

    @Override
    public void setLayoutPagerLoadListener(LayoutPagerLoadListener listener) {
        //Nothing to do
    }

    @Override
    public void onPageTransitionStart() {
        //Nothing to do
    }

    public void setOffsetForCaption(int heightBottomBar) {
        this._heightBottomBar = heightBottomBar;
    }
}
