/*
 * Shows a text banner at the bottom of a lightly tinted overlay, where the letters are knocked out
 * of the banner's background rather than painted on it. The outer FrameLayout tints its whole area
 * and adds a single inner text view that spans its width. That view draws its text into an alpha
 * mask and its background into an offscreen bitmap, then merges them with an XOR paint so glyph
 * pixels lose the background. The offscreen bitmaps are rebuilt in onSizeChanged and composited in
 * onDraw.
 */
package com.akamai.amp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LicenseNotification extends FrameLayout {
	private LicenseNotificationTextView licenseNotificationTextView;
	
	public LicenseNotification(Context context, String text) {
		super(context);

		init(context, text);
	}

	private void init(Context context, String text) {
		this.removeAllViews();
		setBackgroundColor(Color.parseColor("#40FFFFFF"));

		licenseNotificationTextView = new LicenseNotificationTextView(context);

		licenseNotificationTextView.setText(text);
		licenseNotificationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		licenseNotificationTextView.setGravity(Gravity.CENTER);
		licenseNotificationTextView.setAllCaps(false);
		licenseNotificationTextView.setTypeface(licenseNotificationTextView.getTypeface(), Typeface.BOLD);
		// This reaches the inner override, which only stores the drawable for offscreen
		// compositing and replaces the transparent one set in its constructor.
		licenseNotificationTextView.setBackground(new ColorDrawable(Color.parseColor("#99FFFFFF")));

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		lParams.gravity = Gravity.BOTTOM;;
		this.addView(licenseNotificationTextView, 0, lParams);
	}

	private class LicenseNotificationTextView extends TextView {
		private Canvas textViewBackgroundCanvas;
		private Bitmap textViewBackgroundBitmap;
		private Drawable textViewBackground;
		private Paint textPaint;
		private Canvas maskCanvas;
		private Bitmap maskBitmap;
		
		public LicenseNotificationTextView(Context context) {
			super(context);
			
			textPaint = new Paint();
			// XOR removes destination coverage where the mask has alpha, so the background is cut
			// away under the glyphs.
			textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

			setTextColor(Color.BLACK);
			setBackground(new ColorDrawable(Color.TRANSPARENT));	
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The canvas is cleared first because the composited bitmap, not the view's normal
			// drawing, is what appears. A zero size returns before the bitmaps are touched, since
			// onSizeChanged creates them only for non-zero sizes.
			canvas.drawColor(Color.BLACK, Mode.CLEAR);
			
			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}
			
			// TextView's own drawing goes into the ALPHA_8 mask, so only the glyph coverage is
			// kept.
			super.onDraw(maskCanvas);
			
			textViewBackground.draw(textViewBackgroundCanvas);
			textViewBackgroundCanvas.drawBitmap(maskBitmap, 0.0f, 0.0f, textPaint);
			
			canvas.drawBitmap(textViewBackgroundBitmap, 0, 0, null);
		}

		@Override
		public void setBackground(Drawable background) {
			// super is not called, so View never paints this drawable itself; it is drawn only
			// onto the offscreen canvas.
			if (textViewBackground != background) {
				textViewBackground = background;
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			// A zero width or height would make Bitmap.createBitmap throw, so the earlier bitmaps
			// are kept instead.
			if (w == 0 || h == 0) {
				return;
			}
			
			textViewBackgroundBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			textViewBackgroundCanvas = new Canvas(textViewBackgroundBitmap);

	        maskBitmap = Bitmap.createBitmap(w, h, Config.ALPHA_8);
	        maskCanvas = new Canvas(maskBitmap);
	        
	        // Bounds match the bitmaps so the background fills the whole offscreen area when
	        // onDraw draws it.
	        textViewBackground.setBounds(0, 0, w, h);
		}
	}
}
