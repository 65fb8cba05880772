/*
 * Draws a scrollbar handle as a Drawable. The handle sits along the bottom edge of a _maxRight by
 * _maxBottom area when horizontal, or along its right edge when vertical, and _currentValue picks
 * its place along that edge. Callers set the area with setMaxRight and setMaxBottom, the handle
 * length with setSize or setPosition, and the value; each draw recomputes the bounds from that
 * state. Visibility is the shared _currentAlpha. show() sets it to 1 and posts _timerRunnable on
 * the host view, which then starts a linear 1-to-0 alpha animation, and the listener callbacks
 * copy each animated value back and invalidate the host.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.R;

public class ScrollBarDrawable extends Drawable implements AnimationMultiple.AnimationMultipleListener
{


	/**
	 * Resource used for the horizontal handle; init and setVertical load _verticalRessourceID
	 * instead when vertical is true.
	 */
	private int _horizontalRessourceID = R.drawable.scrollbar_handle_holo_dark;

	private int _verticalRessourceID = R.drawable.scrollbar_handle_holo_dark;

	/**
	 * Not defined style
	 */
	public static final int DRAW_STYLE_NONE = 0;

	/**
	 * Default style, drawe as specified in resource file.
	 */
	public static final int DRAW_STYLE_DEFAULT = 1;

	/**
	 * Force white style
	 */
	public static final int DRAW_STYLE_WHITE = 2;

	/**
	 * force black style
	 */
	public static final int DRAW_STYLE_BLACK = 3;

	/**
	 * Resource that init and setVertical load into _currentDrawable.
	 */
	private int _currentRessourceId = _horizontalRessourceID;

	private Drawable _currentDrawable = null;

	/**
	 * Right edge of the area: a vertical handle's right side sits here, and a horizontal handle
	 * cannot pass it. Stays 0 until setMaxRight is called.
	 */
	private int _maxRight = 0;

	/**
	 * Bottom edge of the area: a horizontal handle's bottom sits here, and a vertical handle
	 * cannot pass it.
	 */
	private int _maxBottom = 0;

	/**
	 * Minimum handle length on the horizontal axis; computeHorizontalPosition widens shorter
	 * handles to this.
	 */
	private int _minWidth;

	private int _minHeight;

	/**
	 * Position fraction along the edge: 0 puts the handle at the start, 1 at the end. setPosition
	 * stores the midpoint of its range here.
	 */
	private float _currentValue;

	/**
	 * Current handle size in pixels. The length along the scroll axis comes from setSize or
	 * setPosition; the thickness comes from the drawable's intrinsic size.
	 */
	private int _width;

	private int _height;

	/**
	 * Reused on every draw; computePosition overwrites it before it is applied.
	 */
	private Rect _currentBounds;

	private Runnable _timerRunnable;

	private View _hostView;

	private Context _context;

	private int _drawStyle = DRAW_STYLE_DEFAULT;

	private boolean _isVertical = false;

	/**
	 * Last value given to setSize; a non-zero value makes isSizeReady return true.
	 */
	private int _requestedSize = 0;

	/**
	 * Opacity from 0 to 1; draw scales it to 0..255 on the drawable and skips drawing at 0.
	 */
	private float _currentAlpha = 1.0f;

	private AnimationMultiple _animationAlpha;

	/**
	 * When true, a horizontal handle stops _height pixels before _maxRight.
	 */
	private boolean _leaveRoomForVerticalBar = false;

	private boolean _isAlwaysVisible;

	public ScrollBarDrawable(Context context, View hostView, boolean vertical)
	{
		init(context, hostView, vertical);
	}

	public ScrollBarDrawable(Context context, boolean vertical)
	{
		init(context, null, vertical);
	}

	/**
	 * Loads the drawable, derives the minimum sizes and builds the fade timer and animation. With
	 * a host view it also enables drawing on it and schedules a first fade check after 2000 ms.
	 * show, hide and setAlwaysVisible post to the host view, so they need one.
	 */
	public synchronized void init(Context context, View hostView, boolean vertical)
	{
		_isAlwaysVisible = false;
		_context = context;
		if (vertical)
		{
			_currentRessourceId = _verticalRessourceID;
		}
		if (hostView != null)
		{
			// Clears the host's will-not-draw flag so its onDraw runs and can paint this drawable.
			hostView.setWillNotDraw(false);
		}
		_isVertical = vertical;
		_currentDrawable = context.getResources().getDrawable(_currentRessourceId);
		// The minimum is the larger of 70 dp and the drawable's own size; at a density of 2 with a
		// 20 px drawable this gives 140 px.
		_minWidth = Math.max(Pixels.convertDipsToPixels(context, 70), _currentDrawable.getIntrinsicWidth());
		_minHeight = Math.max(Pixels.convertDipsToPixels(context, 70), _currentDrawable.getIntrinsicHeight());

		if (_currentDrawable != null)
		{
			_width = _minWidth;
			_height = _minHeight;

			_currentBounds = new Rect(0, 0, _width, _height);
		}

		_hostView = hostView;

		// fades the bar out once it has stayed fully visible for the delay
		_timerRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				// Fades only a fully shown bar that is not already fading, so a hidden bar (alpha
				// 0) or one mid-fade is left alone.
				if ((_animationAlpha.isAnimationRunning() == false) && (_currentAlpha == 1.0f))
				{
					_animationAlpha.startAnimation();
				}
			}
		};

		// One value animated from 1 to 0 over 375, linearly; this class's listener callbacks turn
		// it into _currentAlpha.
		_animationAlpha = new AnimationMultiple(1.0f, 0.0f, 375);
		_animationAlpha.setAnimationEasing(Easing.LINEAR);
		_animationAlpha.addAnimationMultipleListener(this);

		if (hostView != null)
		{
			hostView.postDelayed(_timerRunnable, 2000);
		}
	}

	/**
	 * Reloads the drawable from _currentRessourceId, which changes here only when vertical is
	 * true; the minimum sizes from init are kept.
	 */
	public void setVertical(boolean vertical)
	{
		if (vertical)
		{
			_currentRessourceId = _verticalRessourceID;
		}
		_currentDrawable = _context.getResources().getDrawable(_currentRessourceId);
		_isVertical = vertical;
	}

	/**
	 * Sets the starting opacity only; it posts no timer and no redraw.
	 */
	public void shownAtStart(boolean shown)
	{
		if (shown)
		{
			_currentAlpha = 1;
		}
		else
		{
			_currentAlpha = 0;
		}
	}

	/**
	 * Cancels any pending fade and any running animation, then shows. show reposts the timer only
	 * when not always visible, so passing false restarts the 500 ms countdown.
	 */
	public void setAlwaysVisible(boolean isAlwaysVisible)
	{
		this._isAlwaysVisible = isAlwaysVisible;
		_hostView.removeCallbacks(_timerRunnable);
		_animationAlpha.stopAnimation();
		show();
	}

	public boolean isAlwaysVisible()
	{
		return _isAlwaysVisible;
	}

	public int getMaxRight()
	{
		return _maxRight;
	}

	public void setMaxRight(int maxRight)
	{
		this._maxRight = maxRight;
	}

	public int getMaxBottom()
	{
		return _maxBottom;
	}

	public void setMaxBottom(int maxBottom)
	{
		this._maxBottom = maxBottom;
	}

	public void setCurrentValue(float percent)
	{
		setCurrentValue(percent, true);
	}

	/**
	 * With show false only the value changes; the next draw places the handle with it.
	 */
	public void setCurrentValue(float value, boolean show)
	{
		_currentValue = value;
		if (show)
		{
			show();
		}
	}

	/**
	 * Example: vertical with 0.25 to 0.75 and _maxBottom 800 gives a height of (0.5*800)+0.5 = 400
	 * and a value of 0.5. The bar shows only when the range is not the whole 0..1, that is when
	 * there is something to scroll.
	 */
	public void setPosition(float percentStart, float percentEnd)
	{
		if (_isVertical)
		{
			_height = (((int) (((percentEnd - percentStart) * _maxBottom) + 0.5f)));
			_width = (_currentDrawable.getIntrinsicWidth());
		}
		else
		{
			_width = (((int) (((percentEnd - percentStart) * _maxRight) + 0.5f)));
			_height = (_currentDrawable.getIntrinsicHeight());
		}

		_currentValue = ((percentStart + percentEnd) / 2);

		if ((percentEnd < 1.0) || (percentStart > 0.0))
		{
			show();
		}
	}

	/**
	 * Removing the pending runnable first keeps a single fade countdown, so the fade starts 500 ms
	 * after the last show. postInvalidate lets this run off the UI thread.
	 */
	private void show()
	{
		_hostView.removeCallbacks(_timerRunnable);
		if (_isAlwaysVisible == false)
		{
			_hostView.postDelayed(_timerRunnable, 500);
		}
		_currentAlpha = 1.0f;
		_hostView.postInvalidate();
	}

	/**
	 * Hides at once without animating, and cancels the pending fade.
	 */
	public void hide()
	{
		_hostView.removeCallbacks(_timerRunnable);
		_currentAlpha = 0.0f;
		_hostView.postInvalidate();
	}

	/**
	 * Clamps the length to the minimum. Example: vertical with size 50 and _minHeight 140 gives a
	 * height of 140, and the bar shows only if 140 < _maxBottom, so a handle that fills the area
	 * stays hidden.
	 */
	public void setSize(int size)
	{
		_requestedSize = size;
		if (_isVertical)
		{
			_height = (Math.max(size, _minHeight));
			_width = _currentDrawable.getIntrinsicWidth();
			if (_height < _maxBottom)
			{
				show();
			}
		}
		else
		{
			_width = (Math.max(size, _minWidth));
			_height = _currentDrawable.getIntrinsicHeight();
			if (_width < _maxRight)
			{
				show();
			}
		}
	}

	public int getMinWidth()
	{
		return _minWidth;
	}

	public void setMinWidth(int minWidth)
	{
		this._minWidth = minWidth;
	}

	public int getMinHeight()
	{
		return _minHeight;
	}

	public void setMinHeight(int minHeight)
	{
		this._minHeight = minHeight;
	}

	public int getDrawStyle()
	{
		return _drawStyle;
	}

	public void setDrawStyle(int drawStyle)
	{
		this._drawStyle = drawStyle;
	}

	public int getSize()
	{

		return _isVertical ? _height : _width;
	}

	public int getRequestedSize()
	{
		return _requestedSize;
	}

	/**
	 * Ready once setSize has been given a non-zero size; with no drawable it logs and returns
	 * false.
	 */
	public boolean isSizeReady()
	{
		boolean ready = false;
		if (_currentDrawable == null)
		{
			Log.e("ScrollBars", "check the drawable before checking size !!   its null...");
		}
		else
		{
			if (_requestedSize != 0)
			{
				ready = true;
			}
		}

		return ready;
	}

	/**
	 * Bounds are rebuilt from the current state on every draw. The alpha is applied before the
	 * zero check, and drawing happens only when the alpha is non-zero and the style is not
	 * DRAW_STYLE_NONE.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		if (_currentDrawable != null)
		{

			computePosition(_currentBounds);

			_currentDrawable.setBounds(_currentBounds);

			_currentDrawable.setAlpha((int) (255.0f * _currentAlpha));
			if (_currentAlpha != 0.0f)
			{
				if (switchColorFilter(_currentDrawable))
				{
					_currentDrawable.draw(canvas);
				}
			}

		}
	}

	/**
	 * WHITE and BLACK tint the handle with SRC_ATOP, which keeps the drawable's own alpha shape.
	 * DEFAULT and any unknown value clear the filter, and only NONE returns false.
	 */
	private boolean switchColorFilter(Drawable drawable)
	{
		boolean shouldBeDraw = true;
		switch (_drawStyle)
		{
		case DRAW_STYLE_NONE:
			shouldBeDraw = false;
			break;
		case DRAW_STYLE_WHITE:
			_currentDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			break;
		case DRAW_STYLE_BLACK:
			_currentDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
			break;
		default:
			_currentDrawable.setColorFilter(null);
			break;
		}

		return shouldBeDraw;
	}

	private void computePosition(Rect bounds)
	{
		if (_isVertical)
		{
			computeVerticalPosition(bounds);
		}
		else
		{
			computeHorizontalPosition(bounds);
		}
	}

	/**
	 * Example: _maxRight 1000, _width 200, no margin and value 0.5 give start 100, max 900 and
	 * position 100+400 = 500, so left 400 and right 600. Value 0 gives 0..200 and value 1 gives
	 * 800..1000.
	 */
	private void computeHorizontalPosition(Rect bounds)
	{

		int rightMargin = 0;

		if (_leaveRoomForVerticalBar)
		{
			// Uses the horizontal handle's thickness as the room left for the vertical bar.
			rightMargin = _height;

		}

		int startToApply = (int) ((_width / 2.0f) + 0.5f);
		int maxToApply = (int) ((_maxRight - rightMargin - (_width / 2.0f)) + 0.5f);

		int position = startToApply
			+ ((int) ((((maxToApply - startToApply) * (_currentValue))) + 0.5f));

		int left = (int) ((position - (_width / 2.0f)) + 0.5f);
		int top = _maxBottom - _height;
		int right = (int) ((position + (_width / 2.0f)) + 0.5f);
		int bottom = _maxBottom;

		int currentWidth = right - left;
		// Widens on both sides; width 100 with a minimum of 140 adds 20 to each side.
		if (currentWidth < _minWidth)
		{
			right += (_minWidth - currentWidth) / 2;
			left -= (_minWidth - currentWidth) / 2;
		}

		// Shifts the handle back inside without shrinking it.
		if (right > _maxRight)
		{
			int change = right - _maxRight;

			right -= change;

			left -= change;
		}
		// change is negative here, so subtracting it moves both edges right by the overflow.
		if (left < 0)
		{
			int change = left;
			right -= change;

			left -= change;
		}

		bounds.set(left, top, right, bottom);

	}

	/**
	 * The travel ends at _maxBottom minus _width, always keeping the bar's thickness free at the
	 * bottom. Example: _maxBottom 800, _width 20, _height 400 and value 1 give start 200, max 580,
	 * so top 380 and bottom 780.
	 */
	private void computeVerticalPosition(Rect bounds)
	{
		int startToApply = (int) ((_height / 2.0f) + 0.5f);
		int maxToApply = (int) ((_maxBottom - _width - (_height / 2.0f)) + 0.5f);

		int position = startToApply
			+ ((int) ((((maxToApply - startToApply) * (_currentValue))) + 0.5f));

		int left = _maxRight - _width;
		int top = (int) ((position - (_height / 2.0f)) + 0.5f);
		int right = _maxRight;
		int bottom = (int) ((position + (_height / 2.0f)) + 0.5f);

		int currentHeight = bottom - top;

		if (currentHeight < _minHeight)
		{
			bottom += (_minHeight - currentHeight) / 2;
			top -= (_minHeight - currentHeight) / 2;
		}

		if (bottom > _maxBottom)
		{
			int change = bottom - _maxBottom;

			bottom -= change;

			top -= change;
		}

		if (top < 0)
		{
			int change = top;
			bottom -= change;

			top -= change;
		}

		bounds.set(left, top, right, bottom);
	}

	@Override
	public int getOpacity()
	{
		return _currentDrawable != null ? _currentDrawable.getOpacity() : PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
		if (_currentDrawable != null)
		{
			// draw sets the alpha again from _currentAlpha on every frame, so a value set here
			// lasts only until the next draw.
			_currentDrawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		if (_currentDrawable != null)
		{
			// switchColorFilter replaces this filter on every draw that paints.
			_currentDrawable.setColorFilter(cf);
		}
	}

	@Override
	public int getIntrinsicWidth()
	{
		return _currentDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return _currentDrawable.getIntrinsicHeight();
	}

	/**
	 * Same effect as setDrawStyle.
	 */
	public void setStyle(int style)
	{
		_drawStyle = style;
	}

	public boolean leaveRoomForVerticalBar()
	{
		return this._leaveRoomForVerticalBar;
	}

	public void setLeaveRoomForVerticalBar(boolean leaveRoomForVerticalBar)
	{

		this._leaveRoomForVerticalBar = leaveRoomForVerticalBar;
	}

	@Override
	public void onAnimationMultipleStarted(Object sender)
	{
		_currentAlpha = 1;
	}

	@Override
	public void onAnimationMultipleChanged(Object sender, float[] values)
	{
		// The animation has one value, so values[0] is the new opacity.
		_currentAlpha = values[0];
		if (_hostView != null)
		{
			_hostView.postInvalidate();
		}
		else
		{
			Log.w("scrollbar", " warning, no host view has been set in order to play alpha animation!");
		}

	}

	@Override
	public void onAnimationMultipleEnded(Object sender)
	{
		// Forces exactly 0 at the end so the bar stays hidden until the next show.
		_currentAlpha = 0;
		if (_hostView != null)
		{
			_hostView.postInvalidate();
		}
	}

}
