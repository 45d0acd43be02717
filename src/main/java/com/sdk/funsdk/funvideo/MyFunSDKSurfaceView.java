/*
 * Adds pinch-to-zoom, drag-to-pan and double-tap reset to a GL video surface by writing a zoom
 * factor (bitmapScale), a pan offset (mStartX, mStartY) and scaled sizes into fields inherited
 * from GLSurfaceView20. onTouchEvent hands each event to the inner TouchListener, which tracks a
 * gesture mode across down, second-finger-down, move and up events. Pans are clamped against the
 * view size and edge flags are set along the way. onLayout records that size, so zoom and clamping
 * only work once the view has been laid out.
 */
package com.sdk.funsdk.funvideo;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sdk.funsdk.funsupport.FunListeners.OnFunListener;
import com.video.opengl.GLSurfaceView20;

import java.util.ArrayList;

public class MyFunSDKSurfaceView extends GLSurfaceView20{
	private final Context context;
	private final TouchListener touchListener;
	/**
	 * When false, touches are ignored and the zoom is reset to 1.
	 */
	private boolean isScalable;
	private ArrayList<OnFunListener> mListeners;

	private static final String TAG = "MyFunSDKSurfaceView";

	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private boolean isSingleMode;
	private OnTouchListener listener;
	private LinearLayout linearLayout;

	public MyFunSDKSurfaceView(Context context) {
		super(context);
		this.isScalable = true;
		this.context = context;
		touchListener= new TouchListener();
	}

		public MyFunSDKSurfaceView(Context context, ArrayList<OnFunListener> inquiryOnListener, LinearLayout linearLayout) {
		super(context);
			this.mListeners = inquiryOnListener;
			this.isScalable = true;
		this.context = context;
		touchListener= new TouchListener();
	}


	/**
	 * Turning scaling off also snaps back to scale 1 with a zero offset, so the surface is never
	 * left zoomed but frozen.
	 */
	public void setScalable(boolean isScalable) {
		this.isScalable = isScalable;
		if(isScalable == false){
			touchListener.setDefaultZoom();
		}
	}

	public boolean getScalable() {
		return this.isScalable;
	}

	public void setSingleMode(boolean isSingleMode) {
		this.isSingleMode = isSingleMode;
	}

	/**
	 * Uses a small tolerance rather than == 1, so float leftovers such as 1.0004 still count as
	 * unscaled.
	 */
	public boolean isNotScaled(){
		return bitmapScale < 1.001f;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width and height are kept because every scaled size and pan limit is derived from them;
		// both are 0 until the first layout.
		mViewWidth = right - left;
		mViewHeight = bottom - top;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when not scalable leaves the event unconsumed, so the parent view can
		// handle it.
		if(isScalable){
			touchListener.onTouch(event, this);
			return super.onTouchEvent(event);
		}else{
			return false;
		}
	}




	class TouchListener {
		private static final float MAXIMUM_SCALE = (float) 2.99;
		private static final float MID_SCAlE = 2;
		private static final float MINIMUM_SCAlE = (float) 1;
		private static final float NUM_POINTS = 100;

		private static final int MODE_NOT_SHIFTING_AND_SCALING = 0;
		private static final int MODE_SHIFTING = 1;
		private static final int MODE_SCALING = 2;
		private int mode = MODE_NOT_SHIFTING_AND_SCALING;

		private static final int MIN_DISTANCE = 0;
		private static final float MIN_SPCE = 10f;

		/**
		 * Finger spacing when the pinch began; the ratio of new to old spacing drives the zoom.
		 */
		private float oldDist = 1f;

		private final PointF start = new PointF();
		private final PointF mid = new PointF();
		PointF startOffset = new PointF();
		/**
		 * Scale at the start of the gesture, so each move multiplies this base instead of
		 * compounding per event.
		 */
		private float preScale;

		private static final long ZOOM_DELAY = 3;

		private final boolean firstDoubleTap = true;
		GestureDetector gestureDetector;

		TouchListener() {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		@SuppressWarnings("deprecation")
		public boolean onTouch(MotionEvent event, View view) {
			// The detector is fed first, so a double tap is still seen even if the pan and zoom
			// logic below returns early.
			gestureDetector.onTouchEvent(event);
			if (!isScalable) {
				return true;
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = MODE_SHIFTING;

				// Snapshot of scale and offset at touch-down; the pinch formula below measures
				// from these.
				preScale = bitmapScale;
				// At scale 1 the top and right pins are cleared so a new pinch is not glued to an
				// edge.
				if (bitmapScale == MINIMUM_SCAlE) {
					IS_TOP = false;
					IS_RIGHT = false;
				}
				start.set(event.getX(), event.getY());
				startOffset.set(mStartX, mStartY);
				break;
			case MotionEvent.ACTION_UP:
				mode = MODE_NOT_SHIFTING_AND_SCALING;
				// Lifting the last finger at or below scale 1 restores the unzoomed state.
				if(bitmapScale <= 1.0f){
					resetScaleInfo();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Two fingers closer than 10 px are ignored, which also keeps oldDist from being a
				// tiny divisor.
				if (oldDist > MIN_SPCE) {
					midPoint(mid, event);
					mode = MODE_SCALING;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_SHIFTING) {
					System.out.println("MyFunSDKSurfaceView--->ACTION_DRAG-->" + bitmapScale);
					if (bitmapScale > MINIMUM_SCAlE) {
						float dtX = event.getX() - start.x;
						float dtY = event.getY() - start.y;
						start.set(event.getX(), event.getY());
						mStartX = (int) (mStartX + dtX);
						// Y is subtracted because the offset uses an upward Y axis while touch Y
						// grows downward.
						mStartY = (int) (mStartY - dtY);
						if (dtX > MIN_DISTANCE) {
							if (mScaleBitmapW < mViewWidth) {
								if (mViewWidth - (mTargetX + mStartX + mScaleBitmapW)
										- 0 < 0) {
									mStartX = mViewWidth - (int) (mTargetX
											+ mScaleBitmapW) - 0;
								}
							} else {
								// Example: view 1000, scaled 2000, mTargetX 0 gives diffWidth 1000
								// and caps mStartX at 1000+1000-2000 = 0, so a rightward drag
								// can't pull the image past its left edge.
								int diffWidth = (mScaleBitmapW - mViewWidth) + 0;
								if (mViewWidth + diffWidth
										- (mTargetX + mStartX + mScaleBitmapW) < 0) {
									mStartX = mViewWidth + diffWidth
											- (int) (mTargetX + mScaleBitmapW);
									IS_LEFT = true;
								} else {
									IS_LEFT = false;
								}
							}
						} else {
							if (mScaleBitmapW < mViewWidth) {
								if (mTargetX - Math.abs(mStartX) < 0) {
									mStartX = (int) -(mTargetX - 0);
								}
							} else {
								int diffWidth = (mScaleBitmapW - mViewWidth);
								// Same example leftward: the floor is -(0+1000) = -1000, so
								// mStartX stays in [-1000, 0] and IS_RIGHT marks the right edge
								// being reached.
								if (mTargetX + diffWidth - Math.abs(mStartX) < 0) {
									IS_RIGHT = true;
									mStartX = (int) -(mTargetX
											+ diffWidth);

								} else {
									IS_RIGHT = false;
								}

								System.out
										.println("MyFunSDKSurfaceView--->ACTION_LEFT-->"
												+ "mStartX=="
												+ mStartX
												+ "mTargetX-->"
												+ mTargetX
												+ "viewWidth-->"
												+ mViewWidth
												+ "mScaleBitmapW - viewWidth->"
												+ diffWidth);

							}
						}

						if (dtY > MIN_DISTANCE) {

							System.out
									.println("MyFunSDKSurfaceView--->ACTION_DRAG-->"
											+ "dtY" + dtY);

							if (mScaleBitmapH < mViewHeight) {

								if (mTargetY - Math.abs(mStartY) < 0) {
									mStartY = (int) -(mTargetY);
								}
							} else {
								int diffHeight = (mScaleBitmapH - mViewHeight)
										+ 0;
								// IS_TOP records that the vertical pan hit its limit; the pinch
								// branch later pins mStartY there.
								IS_TOP = mTargetY + diffHeight
										- Math.abs(mStartY) < 0 ? true : false;
								if (mTargetY + diffHeight - Math.abs(mStartY) < 0) {

									mStartY = (int) -(mTargetY + diffHeight);
									System.out
											.println("MyFunSDKSurfaceView--->ACTION_DRAG-->"
													+ "mStartY=="
													+ mStartY);

								}
							}

						} else {
							if (mScaleBitmapH < mViewHeight) {
								if (mViewHeight
										- (mTargetY + mStartY + mScaleBitmapH) < 0) {
									mStartY = mViewHeight - (int) (mTargetY + mScaleBitmapH) - 0;
								}
							} else {
								int diffHeight = (mScaleBitmapH - mViewHeight)
										+ 0;
								Log.i("Drag-->Up", "mTargetY=" + mTargetY);
								if (mViewHeight + diffHeight
										- (mTargetY + mStartY + mScaleBitmapH) < 0) {
									mStartY = mViewHeight + diffHeight
											- (int) (mTargetY + mScaleBitmapH);
								}
								// Recomputed after the clamp, so IS_BOTTOM is set only if the
								// offset is still past the limit.
								IS_BOTTOM = mViewHeight + diffHeight
										- (mTargetY + mStartY + mScaleBitmapH) < 0 ? true
										: false;

							}
						}
					}
				} else if (mode == MODE_SCALING && event.getPointerCount() >= 2) {
					float newDist = spacing(event);
					if (newDist > MIN_SPCE) {
						Log.d(TAG, "Xc = " + mid.x);
						Log.d(TAG, "Yc = " + reverseAxisY(mid.y));
						// Example: pinch from 100 px to 150 px apart at preScale 1.5 gives 1.5 ×
						// 1.5 = 2.25; results are clamped to [1, 2.99].
						float scale = (newDist / oldDist) * preScale;

						if (scale >= MAXIMUM_SCALE) {
							scale = MAXIMUM_SCALE;
						}

						if(scale <= MINIMUM_SCAlE){
							scale = MINIMUM_SCAlE;
						}

						bitmapScale = scale;
						mScaleBitmapW = (int) (mViewWidth * bitmapScale);
						mScaleBitmapH = (int) (mViewHeight * bitmapScale);
						// The offset shifts from startOffset by the scale growth times the
						// midpoint; preScale 1, scale 2 and mid.x 300 give dx 300 and mStartX =
						// startOffset.x - 300.
						float dx = (scale - preScale) * mid.x;
						float dy = (scale - preScale) * reverseAxisY(mid.y);

						// When pinned to the top or right edge, the offset is set to the full
						// overflow, -(scaled size - view size), instead of following the midpoint.
						if (IS_TOP) {
							mStartY = -(mScaleBitmapH - mViewHeight);
						} else if (mStartY <= MIN_DISTANCE) {
							mStartY = (int) (startOffset.y - dy);
							Log.d(TAG, "mStartY = " + mStartY);
						}
						if (IS_RIGHT) {
							mStartX = -(mScaleBitmapW - mViewWidth);
						} else if (mStartX <= MIN_DISTANCE) {
							mStartX = (int) (startOffset.x - dx);
							Log.d(TAG, "mStartX = " + mStartX);
						}
					}

				}
				break;

			default:
				return true;
			}

			return true;
		}

		private class GestureListener extends
				GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setDefaultZoom();
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.e(TAG, "x1 = " + e1.getX() + ". x2 = " + e2.getX() + " velocityX = " + velocityX);
				Log.e(TAG, "y1 = " + e1.getY() + ". y2 = " + e2.getY() + " velocityY = " + velocityY);
				if (Math.abs(e1.getX() - e2.getX()) > (mViewWidth / 2)&& bitmapScale == MINIMUM_SCAlE && mode != MODE_SCALING) {
				}
				
				return true;
			}
		}

		/**
		 * Mirrors a Y value about the view's vertical center. With height 800 (center 400), 100
		 * maps to 700 and 400 stays 400, turning top-down touch Y into the upward axis used for
		 * offsets.
		 */
		public float reverseAxisY(Float pointNum) {
			// 图片中心点Y坐标
			float centerY = (mViewHeight) / 2f;
			if (pointNum > centerY) {
				pointNum = centerY - (pointNum - centerY);
			} else if (pointNum < centerY) {
				pointNum = centerY + (centerY - pointNum);
			}
			return pointNum;
		}

		/**
		 * Straight-line distance between the first two pointers, e.g. (0,0) and (30,40) give 50;
		 * the caller must ensure two pointers exist.
		 */
		public float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		public void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

		/**
		 * Steps the scale by 0.01 with a 3 ms sleep per step on the calling thread, so going from
		 * 1 to 2 takes about 100 steps and blocks for at least 300 ms; float steps can overshoot
		 * the target slightly.
		 */
		public void fixedZoomByDoubleTap(float targetScale, MotionEvent e) {
			float tempScale = bitmapScale;//当前缩放倍率
			if (tempScale < targetScale) {
				while (tempScale < targetScale) {
					tempScale += 0.01f;
					sleepForSmoothZoom();
					setZoomValue(e, tempScale);
				}
			} else {
				while (tempScale > targetScale) {
					tempScale -= 0.01f;
					sleepForSmoothZoom();
					setZoomValue(e, tempScale);
				}
			}
		}

		private void sleepForSmoothZoom() {
			try {
				Thread.sleep(ZOOM_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Resets the offset to (0,0), the scale to 1 and the scaled size to the view size; this is
		 * the unzoomed baseline the clamps assume.
		 */
		public void setDefaultZoom() {
			mStartY = mStartX = 0;//重置左上角坐标(0,0)
			bitmapScale = MINIMUM_SCAlE;
			mScaleBitmapW = mViewWidth;
			mScaleBitmapH = mViewHeight;//图片缩放大小（逻辑大小，不是真实大小）
		}
		
		/**
		 * With a null event only the scale and sizes change; otherwise an offset still at or below
		 * 0 is re-anchored so (scale-1) times the tap point is shifted off, with Y mirrored first.
		 */
		private void setZoomValue(MotionEvent e, float tempScale) {
			bitmapScale = tempScale;
			mScaleBitmapW = (int) (mViewWidth * bitmapScale);
			mScaleBitmapH = (int) (mViewHeight * bitmapScale);
			if (e==null) {
				return;
			}
			PointF currentPoint = new PointF(e.getX(), e.getY());

			float dx = (tempScale - 1) * currentPoint.x;
			float dy = (tempScale - 1) * reverseAxisY(currentPoint.y);

			if (mStartY <= MIN_DISTANCE) {
				mStartY = (int) (0 - dy);
				Log.d(TAG, "mStartY = " + mStartY);
			}
			if (mStartX <= MIN_DISTANCE) {
				mStartX = (int) (0 - dx);
				Log.d(TAG, "mStartX = " + mStartX);
			}
		}
	}
}
