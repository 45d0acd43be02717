/*
 * Java side of a native video player. The static block loads the native library, and play and stop
 * drive the native start and stop. Frames are drawn into a TextureView from a Bitmap sized by
 * initBitmap. setTextureView and resetSurface turn frame skipping on around a surface change and
 * off once the new surface is usable. State codes given to onStateChanged reach the listener as
 * ZenleroPlayerError values.
 */
package com.zenlero.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;

public class ZenleroPlayer {
	private Bitmap bitmap;
	private String uri;
	private TextureView textureView;
	private ZenleroStateListener stateListener;
	private static final String TAG = "ZenleroPlayer";

	static {
		System.loadLibrary("ZenleroVideoPlayer");
	}

	/**
	 * Playing the same uri again does nothing; a different uri stops the current stream first and
	 * then starts the new one.
	 */
	public void play(String uri) {
		if(isPlaying() && (this.uri == null || !this.uri.equals(uri))) {
			stopPlay();
		}

		this.uri = uri;

		if(!isPlaying()) {
			startPlay(uri);
		}
	}

	public native boolean isPlaying();

	public native boolean isSoundAvailable();

	public native boolean isSoundEnabled();

	/**
	 * The view is blanked only if a frame bitmap had been created.
	 */
	public void stop() {
		stopPlay();
		
		if(bitmap != null) {
			bitmap = null;			
			cleanCanvas();
		}

	}

	public String getCurrentUri() {
		return uri;
	}
	
	public static native boolean joinSlices(ArrayList<String> slices, String out_binary);

	protected void initBitmap(int width, int height) {
	  Log.e(TAG, width + " " + height);
	  bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * lockCanvas returns null when the surface is not ready, and then nothing is drawn.
	 */
	private void cleanCanvas() {
	  	if(textureView == null) {
			return;
		}

	    Canvas canvas = null;
	    
	    canvas = textureView.lockCanvas(null);
	    
	    if(canvas == null) {
	    	return;
	    }
	    
	    try {
	    	synchronized (textureView) {
	    		canvas.drawColor(Color.BLACK);
			}
	    } finally {
	    	if (canvas != null) {
	    		textureView.unlockCanvasAndPost(canvas);
	    	}
	    }
	}
	
	/**
	 * Stretches the whole bitmap onto the whole canvas without keeping its aspect ratio: a 640x480
	 * frame on a 1920x1080 view is scaled to fill it. Locking on textureView keeps this draw from
	 * overlapping cleanCanvas.
	 */
	protected void onFrameReady()
	{		
		Canvas canvas = null;
	    
	    canvas = textureView.lockCanvas(null);
	    
	    if(canvas == null) {
	    	return;
	    }
	    
	    try {
	    	synchronized (textureView) {
				canvas.drawColor(Color.BLACK);
				Rect canvas_rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			    Rect dest_rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(bitmap, canvas_rect, dest_rect, null);
			}
	    } finally {
	    	if (canvas != null) {
	    		textureView.unlockCanvasAndPost(canvas);
	    	}
	    }
	}

	public native void pause(boolean pause_on);

	public void resetSurface() {
		skipFrames(true);
		cleanCanvas();
	}

	public native void skipFrames(boolean do_skip);

	/**
	 * Frames are skipped and the old view cleared before switching. They resume only once the new
	 * surface exists, either at once or from onSurfaceTextureAvailable.
	 */
	public void setTextureView(TextureView new_view) {
		resetSurface();
				
		textureView = new_view;	
		
		if(textureView.isAvailable()) {
			onTextureSurfaceChanged();
		} else {
			textureView.setSurfaceTextureListener(
					new TextureView.SurfaceTextureListener() {
						
						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surface) {
						}
						
						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
								int height) {
						}
						
						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
							// Returning true lets the TextureView release the SurfaceTexture
							// itself.
							return true;
						}
						
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
								int height) {
							onTextureSurfaceChanged();
						}
					});
		}
	}
	
	private void onTextureSurfaceChanged() {
		cleanCanvas();
		skipFrames(false);
	}

	public native boolean switchSound(boolean enabled);

	public void setStateListener(ZenleroStateListener state_listener) {
    	stateListener = state_listener;
	}

    /**
     * Codes that ZenleroPlayerError does not list arrive at the listener as ERROR_UNKNOWN.
     */
    private void onStateChanged(int error) {
		if(stateListener != null) {
			stateListener.onStateChanged(this, ZenleroPlayerError.getValue(error));
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	private native void startPlay(String uri);

    private native void stopPlay();

}
