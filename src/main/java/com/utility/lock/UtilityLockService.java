/*
 * Shows a floating icon over other apps through WindowManager and, on a tap, locks the screen with
 * DevicePolicyManager if the app's admin receiver is active. onCreate reads icon size, opacity,
 * colour, image choice and the last position from Preferences, builds the overlay, and attaches
 * the tap and drag listeners. Dragging writes the new position back to Preferences. Bound clients
 * reach the instance through LocalBinder and call updateImageParams or updateImage to apply
 * changed preferences. When the window manager refuses to add or relayout the overlay, LOCK_STATUS
 * is set to false and the service stops itself.
 */
package com.utility.lock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.utility.lock.preferences.Preferences;
import com.utility.lock.receiver.AdminReceiver;
import com.utility.lock.utils.CircularImageView;

public class UtilityLockService extends Service {
	public static final String TAG = "utilityLockService";
	/**
	 * Returned from onBind; LocalBinder.getService hands callers this service instance so they can
	 * call the update methods directly.
	 */
	private final IBinder binder = new LocalBinder();
	private WindowManager windowManager;
	private RelativeLayout layout;
	private ImageView defaultImage;
	private CircularImageView customImage;
	private WindowManager.LayoutParams layoutParams;
	private GestureDetector gestureDetector;
	/**
	 * ICON_COLOR is used as an index into this array, so stored values must stay within 0 to 7;
	 * the default 0 selects the first entry.
	 */
	private String[] colors = { "#F44336", "#E91E63", "#FF9800", "#795548", "#FFEB3B", "#9E9E9E",
			"#2196F3", "#4CAF50" };
	private float density;
	/**
	 * These defaults are replaced in onCreate by the stored X and Y, and they change on every
	 * drag.
	 */
	private int posX = 50, posY = 300;
	private ComponentName adminComponent;
	private DevicePolicyManager devicePolicyManager;

	public class LocalBinder extends Binder {
		UtilityLockService getService() {
			return UtilityLockService.this;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// device policy manager to check admin mode enabled or disabled
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Identifies AdminReceiver so isAdminActive can tell whether a tap may lock the screen.
		adminComponent = new ComponentName(this, AdminReceiver.class);

		layout = new RelativeLayout(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into the RelativeLayout attaches both image views to it; the whole layout is
		// what the window manager shows and moves.
		inflater.inflate(R.layout.image_layout, layout);
		defaultImage = (ImageView) layout.findViewById(R.id.image1);
		customImage = (CircularImageView) layout.findViewById(R.id.image2);

		int size = Preferences.get(getApplicationContext(), "ICON_SIZE", 50);
		int opacity = Preferences.get(getApplicationContext(), "ICON_OPACITY", 5);
		int color = Preferences.get(getApplicationContext(), "ICON_COLOR", 0);
		final String savedImage = Preferences.get(getApplicationContext(), "SAVE_DEFAULT_IMAGE",
				"red_button");

		posX = Preferences.get(getApplicationContext(), "X", 50);
		posY = Preferences.get(getApplicationContext(), "Y", 300);

		// Opacity is stored in tenths: the default 5 gives alpha 0.5, and 10 is fully opaque.
		layout.setAlpha(opacity / 10f);

		density = getResources().getDisplayMetrics().density;

		// ICON_SIZE is in dp, so it is scaled by density. For example, 50 dp at density 2.0 gives
		// 100 px.
		defaultImage.getLayoutParams().width = (int) (size * density);
		defaultImage.getLayoutParams().height = (int) (size * density);

		customImage.getLayoutParams().width = (int) (size * density);
		customImage.getLayoutParams().height = (int) (size * density);

		// The default view is shown first; the custom view replaces it only after a bitmap has
		// decoded.
		defaultImage.setVisibility(View.VISIBLE);
		customImage.setVisibility(View.GONE);

		// A saved name containing "local" is treated as a file under the app's files directory;
		// any other name uses the built-in drawable tinted with the chosen colour.
		if (savedImage.contains("local")) {

			// Decoding happens off the main thread, and the result goes back through a main-looper
			// Handler because views may only be changed on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						final Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir()
								+ "/Profile Picture/images/" + savedImage);

						// decodeFile gives null for a missing or unreadable file; in that case the
						// default view is left as it is.
						if (bitmap != null) {

							new Handler(getMainLooper()).post(new Runnable() {

								@Override
								public void run() {

									defaultImage.setVisibility(View.GONE);
									customImage.setVisibility(View.VISIBLE);
									customImage.setImageBitmap(bitmap);
									// The relayout is only tried while the window holds the view,
									// which it never does when addView was refused.
									if (layoutParams != null && layout.getParent() != null) {
										try {
											windowManager.updateViewLayout(layout, layoutParams);
										} catch (SecurityException e) {
											e.printStackTrace();
											Preferences.put(getApplicationContext(), "LOCK_STATUS",
													false);
											stopSelf();
										}
									}

								}
							});

						}
					} catch (Throwable e) {
						e.printStackTrace();
					}

				}
			}).start();

		} else {

			Drawable drawable = getResources().getDrawable(R.mipmap.floating_image);
			// SRC_ATOP paints the colour only where the drawable has pixels, so its transparent
			// areas stay transparent.
			drawable.setColorFilter(Color.parseColor(colors[color]), PorterDuff.Mode.SRC_ATOP);
			defaultImage.setImageDrawable(drawable);
			defaultImage.setBackgroundResource(R.drawable.circle_shadow);
		}

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		gestureDetector = new GestureDetector(this, new SingleTapListener());

		// FLAG_NOT_FOCUSABLE lets key input reach the window underneath. TRANSLUCENT lets the
		// layout alpha show through.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// With TOP|LEFT gravity, x and y are offsets from the top-left corner, so the stored X and
		// Y map directly to the screen position.
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = posX;
		layoutParams.y = posY;

		try {
			// When the overlay permission is not granted, addView throws SecurityException.
			// Returning here skips attaching the listeners to a view that is not shown.
			windowManager.addView(layout, layoutParams);
		} catch (SecurityException e) {
			e.printStackTrace();
			Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
			stopSelf();
			return;
		}
		try {

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Without active admin rights, the overlay is taken down and LOCK_STATUS is
					// cleared instead of locking.
					if (devicePolicyManager.isAdminActive(adminComponent)) {

						devicePolicyManager.lockNow();
					} else {
						try {
						windowManager.removeView(layout);
						Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
						Toast.makeText(getApplicationContext(), "Not Registered as admin",
								Toast.LENGTH_SHORT).show();
						stopSelf();
						}catch (SecurityException e){
							e.printStackTrace();
							Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
							stopSelf();
						}

					}

				}
			});

			// Each touch goes to the gesture detector first. Only non-tap events reach the drag
			// handling below.
			layout.setOnTouchListener(new View.OnTouchListener() {

				private int downX, downY;
				private float rawDownX, rawDownY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// SingleTapListener returns true from onSingleTapUp, so this is true on the
					// ACTION_UP of a tap, and the click listener is then run by hand.
					if (gestureDetector.onTouchEvent(event)) {

						// callOnClick is only available from API 15; older devices use
						// performClick.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

							layout.callOnClick();
						} else
							layout.performClick();
						// a tap is reported as not consumed
						return false;
					}

					switch (event.getAction()) {

					// The window position and the raw finger position are saved at touch-down, so
					// a move shifts the icon by the finger's travel instead of jumping to the
					// finger.
					case MotionEvent.ACTION_DOWN: {

						downX = layoutParams.x;
						downY = layoutParams.y;

						rawDownX = event.getRawX();
						rawDownY = event.getRawY();

						break;
					}
					case MotionEvent.ACTION_UP: {

						break;
					}
					case MotionEvent.ACTION_MOVE: {

						// This preference is read on every move event, so switching it on stops
						// the icon even in the middle of a drag.
						boolean isFixPosition = Preferences.get(getApplicationContext(),
								"IS_FIX_POSITION", false);

						if (!isFixPosition) {

							// For example, if the window was at x=50 and the finger went down at
							// raw x=200 and is now at 260, posX becomes 50 + 60 = 110.
							posX = downX + (int) (event.getRawX() - rawDownX);
							posY = downY + (int) (event.getRawY() - rawDownY);
							layoutParams.x = posX;
							layoutParams.y = posY;
							// The position is saved on every move so the next onCreate puts the
							// icon back where it was left.
							Preferences.put(getApplicationContext(), "X", posX);
							Preferences.put(getApplicationContext(), "Y", posY);
							try {
								windowManager.updateViewLayout(v, layoutParams);
							} catch (SecurityException e) {
								e.printStackTrace();
								Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
								stopSelf();
							}
						}

						break;
					}
					}
					// Consuming ACTION_DOWN is what makes the following MOVE events come to this
					// listener.
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Applies the current size and opacity preferences without changing the image. Unlike
	 * onCreate, it also sets the window's width and height to the pixel size. The null checks skip
	 * the work if onCreate never reached the window setup.
	 */
	public void updateImageParams() {

		try {

			if (windowManager != null && layoutParams != null) {

				int size = Preferences.get(getApplicationContext(), "ICON_SIZE", 50);
				int opacity = Preferences.get(getApplicationContext(), "ICON_OPACITY", 5);

				layout.setAlpha(opacity / 10f);

				density = getResources().getDisplayMetrics().density;

				int pixelSize = (int) (size * density);

				defaultImage.getLayoutParams().width = pixelSize;
				defaultImage.getLayoutParams().height = pixelSize;

				customImage.getLayoutParams().width = pixelSize;
				customImage.getLayoutParams().height = pixelSize;

				layoutParams.height = pixelSize;
				layoutParams.width = pixelSize;

				try {
					windowManager.updateViewLayout(layout, layoutParams);
				} catch (SecurityException e) {
					e.printStackTrace();
					Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
					stopSelf();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies all icon preferences. It first resets to the default view, then either loads the
	 * custom bitmap on a background thread or tints the built-in drawable, and finally relayouts
	 * the window.
	 */
	public void updateImage() {

		try {

			if (windowManager != null && layoutParams != null) {

				int color = Preferences.get(getApplicationContext(), "ICON_COLOR", 0);
				final String savedImage = Preferences.get(getApplicationContext(),
						"SAVE_DEFAULT_IMAGE", "red_button");
				int size = Preferences.get(getApplicationContext(), "ICON_SIZE", 50);
				int opacity = Preferences.get(getApplicationContext(), "ICON_OPACITY", 5);

				layout.setAlpha(opacity / 10f);

				density = getResources().getDisplayMetrics().density;

				int pixelSize = (int) (size * density);

				defaultImage = (ImageView) layout.findViewById(R.id.image1);
				customImage = (CircularImageView) layout.findViewById(R.id.image2);

				defaultImage.getLayoutParams().width = pixelSize;
				defaultImage.getLayoutParams().height = pixelSize;

				customImage.getLayoutParams().width = pixelSize;
				customImage.getLayoutParams().height = pixelSize;

				defaultImage.setVisibility(View.VISIBLE);
				customImage.setVisibility(View.GONE);

				layoutParams.height = pixelSize;
				layoutParams.width = pixelSize;

				if (savedImage.contains("local")) {

					new Thread(new Runnable() {

						@Override
						public void run() {

							try {

								final Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir()
										+ "/Profile Picture/images/" + savedImage);

								if (bitmap != null) {

									new Handler(getMainLooper()).post(new Runnable() {

										@Override
										public void run() {
											customImage.setImageBitmap(bitmap);
											defaultImage.setVisibility(View.GONE);
											customImage.setVisibility(View.VISIBLE);
											// Skipped once the service's onDestroy has removed the view.
											if (layoutParams != null && layout.getParent() != null) {
												try {
													windowManager.updateViewLayout(layout,
															layoutParams);
												} catch (SecurityException e) {
													e.printStackTrace();
													Preferences.put(getApplicationContext(),
															"LOCK_STATUS", false);
													stopSelf();
												}
											}

										}
									});

								}
							} catch (Throwable e) {
								e.printStackTrace();
							}

						}
					}).start();

				} else {

					Drawable drawable = getResources().getDrawable(R.mipmap.floating_image);
					drawable.setColorFilter(Color.parseColor(colors[color]), PorterDuff.Mode.SRC_ATOP);
					defaultImage.setImageDrawable(drawable);
					defaultImage.setBackgroundResource(R.drawable.circle_shadow);
				}

				// This relayout applies the new size right away; a custom bitmap, if any, triggers
				// a second relayout when it arrives.
				try {
					windowManager.updateViewLayout(layout, layoutParams);
				} catch (SecurityException e) {
					e.printStackTrace();
					Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
					stopSelf();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Reports every single tap as handled, which is how the touch listener tells a tap from a
	 * drag.
	 */
	class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

		private SingleTapListener() {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check skips removal if onCreate never got as far as the window manager.
		// removeView fails when the view was never attached, as after a refused addView, and that
		// case records LOCK_STATUS as false.
		if (windowManager != null) {
			try {
				windowManager.removeView(layout);
			} catch (Throwable e) {
				e.printStackTrace();
				Preferences.put(getApplicationContext(), "LOCK_STATUS", false);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// Starts the service again when the app's task is removed, so the overlay stays after the
		// app is swiped away.
		Intent intent = new Intent(getApplicationContext(), UtilityLockService.class);
		intent.addCategory(TAG);
		startService(intent);
	}

}
