package com.teldeto.deutschrap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The allowed size can
 * be capped at a fraction of the size of an ancestor with a given id.
 */
public class AspectRatioImageView extends ImageView {

	
	private final boolean scaleHeightToWidth;
	private final boolean scaleWidthToHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
	            final int defaultStyle) {
		super(context, attrs, defaultStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// arFitMode is a bit set. Bit 1 derives the height from the width, and bit 2 derives the
		// width from the height. With both bits set, the drawable is fitted inside the allowed
		// box. A missing attribute reads as 0, so the view measures like a plain ImageView.
		scaleHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_arFitMode, 0) & 1) == 1;
		scaleWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_arFitMode, 0) & 2) == 2;
		// No id means no ancestor cap.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_arParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1);
		// The TypedArray must not be read after recycle, so all attributes are copied into fields
		// first.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(final int widthMeasureSpec,
	                final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		
		// Space available for the content, not counting padding. An UNSPECIFIED spec sets no bound.
		double allowedWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double) (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double allowedHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : (double) (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
		
		// The ancestor walk is skipped entirely when both ratios are 1.
		if ((parentViewId != View.NO_ID)
						&& ((widthRatio != 1) || (heightRatio != 1))) {
			
			// Limit the allowed size to the given fraction of the size of the
			// ancestor view with the designated id
			
			ViewParent nextParent = this.getParent();
			while (nextParent != null) {
				if (nextParent instanceof View) {
					final View nextParentView = (View) nextParent;
					if (nextParentView.getId() == parentViewId) {
						final ViewGroup.LayoutParams params = nextParentView.getLayoutParams();
						if (params != null) {
							// A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
							// not positive, so they fall back to the ancestor's measured size.
							// Example: width 400, ratio 0.5, padding 20 gives 180.
							double parentAllowedWidth = ((params.width > 0) ? (double) params.width : (double) nextParentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
							double parentAllowedHeight = ((params.height > 0) ? (double) params.height * heightRatio - verticalPadding : (double) nextParentView.getMeasuredHeight() * heightRatio - verticalPadding) ;
							// A cap only applies when it is positive and smaller than the current
							// allowance, so it can shrink the allowed size but never enlarge it.
							if ((parentAllowedWidth > 0) && (allowedWidth > parentAllowedWidth)) {
								allowedWidth = parentAllowedWidth;
							}
							if ((parentAllowedHeight > 0) && (allowedHeight > parentAllowedHeight)) {
								allowedHeight = parentAllowedHeight;
							}
						}
						// The walk stops at the first ancestor with the id, even if it has no
						// layout params.
						break;
					}
					nextParent = nextParentView.getParent();
				}
				else {
					// The top of the view hierarchy was reached without finding the designated ancestor
					break;
				}
			}
		}
		
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			double drawableMeasuredWidth = drawable.getIntrinsicWidth();
			double drawableMeasuredHeight = drawable.getIntrinsicHeight();
			double scale;
			double newWidth;
			double newHeight;
			if (scaleHeightToWidth && scaleWidthToHeight) {
				// Scale the drawable's dimensions to fit within the allowed size,
				// keeping its aspect ratio
				// With neither side bounded, the default measure below applies.
				if ((drawableMeasuredWidth > 0) && (drawableMeasuredHeight > 0)
								&& !(Double.isInfinite(allowedWidth) && Double.isInfinite(allowedHeight))) {
					// Example: allowed 300x300 with a 100x50 drawable gives scale min(3, 6) = 3,
					// so 300x150. Math.abs keeps an allowance that padding made negative from
					// producing a negative size.
					scale = Math.min(Math.abs(allowedWidth / drawableMeasuredWidth), Math.abs(allowedHeight / drawableMeasuredHeight));
					newWidth = drawableMeasuredWidth * scale;
					newHeight = drawableMeasuredHeight * scale;
					// Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
					// back because measure spec sizes include it. EXACTLY fixes the size whatever
					// the parent's mode.
					super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (newWidth + 0.5), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(verticalPadding + (int) (newHeight + 0.5), MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			}
			else if (scaleHeightToWidth) {
				// Take the allowed width and derive the height from the drawable's aspect ratio
					if ((drawableMeasuredWidth > 0) && !Double.isInfinite(allowedWidth)) {
						// Example: an allowed width of 200 with a 100x50 drawable gives 200x100. A
						// drawable without an intrinsic width reports -1 and, like an unbounded
						// width, takes the default measure below.
						newHeight = allowedWidth * drawableMeasuredHeight / drawableMeasuredWidth;
						
						super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (allowedWidth + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalPadding + (int) (newHeight + 0.5), MeasureSpec.EXACTLY));
					}
					else {
			            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				
				
			}
			else if (scaleWidthToHeight) {
				if ((drawableMeasuredHeight > 0) && !Double.isInfinite(allowedHeight)) {
					// Mirror of the width-driven case. Example: an allowed height of 100 with a
					// 100x50 drawable gives 200x100.
					newWidth = allowedHeight * drawableMeasuredWidth / drawableMeasuredHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (newWidth + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalPadding + (int) (allowedHeight + 0.5), MeasureSpec.EXACTLY));
				}
				else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
