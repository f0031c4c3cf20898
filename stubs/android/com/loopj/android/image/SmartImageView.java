/*
 * Stand-in of SmartImageView (not served by the package registry, and the app calls a
 * setImageUrl(String, ProgressBar) of its own): an ImageView that loads the image at a URL off
 * the main thread, shows it and hides the progress bar.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url, final ProgressBar progressBar) {
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (loaded != null)
							setImageBitmap(loaded);
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}
}
