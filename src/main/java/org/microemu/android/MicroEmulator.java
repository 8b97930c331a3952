/*
 * Lifecycle and key callbacks reach the service only once onServiceConnected has stored it, so
 * each one checks service for null, and before binding completes, pause, resume and keys have no
 * effect on the service. The connection callback registers a destroy listener that finishes the
 * activity, attaches the service's content view, and then starts the MIDlet. onDestroy destroys
 * the service before unbinding.
 */
package org.microemu.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.NotifyDestroyedImp;
import org.microemu.android.device.AndroidInputMethod;

import auer.view.ADView;

/**
 * The client activity: binds the emulator service, shows its game view, hands it the device's
 * keys and follows the service's MIDlet with its own lifecycle.
 */
public class MicroEmulator extends Activity {

	private MicroEmulatorService service;

	private ViewGroup gameLayout;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MicroEmulatorService.MicroEmulatorBinder) binder).getService(MicroEmulator.this);
			service.setNotifyDestroyedImp(new NotifyDestroyedImp() {
				@Override
				public void notifyDestroyed() {
					// finish is posted with runOnUiThread, so it runs on the UI thread whatever
					// thread calls notifyDestroyed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			});
			showGameView(service.getContentView());
			service.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// From here on, the null checks make the lifecycle and key methods skip the service.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gameLayout = findViewById(R.id.gameLayout);
		ADView ad = findViewById(R.id.adLayout);
		ad.setActivity(this);
		ad.InitView();
		bindService(new Intent(this, MicroEmulatorService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (service != null) {
			service.resume();
		}
	}

	@Override
	protected void onPause() {
		if (service != null) {
			service.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (service != null) {
			service.destroy();
		}
		// Unbinding comes after destroy, while the service reference is still usable.
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// && binds tighter than ||, so the superclass gets the key only when there is no input
		// method or buttonPressed returns false.
		return inputMethod() != null && inputMethod().buttonPressed(event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return inputMethod() != null && inputMethod().buttonReleased(event) || super.onKeyUp(keyCode, event);
	}

	private AndroidInputMethod inputMethod() {
		// The cast throws ClassCastException if the context's input method is not an
		// AndroidInputMethod.
		return service == null ? null : (AndroidInputMethod) service.getEmulatorContext().getDeviceInputMethod();
	}

	/**
	 * Opens the URL in another app. false tells the MIDlet that it may go on running.
	 */
	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// The original exception is dropped, so the MIDlet sees only
			// ConnectionNotFoundException.
			throw new ConnectionNotFoundException();
		}
		return false;
	}

	/**
	 * Puts the service's game view into the game area, on the UI thread.
	 */
	public void showGameView(final View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The parent check skips a view that already has a parent, which addView would
				// reject with IllegalStateException.
				if (view != null && view.getParent() == null) {
					gameLayout.addView(view);
				}
			}
		});
	}

	public void removeGameView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes every child of gameLayout, not only the game view.
				gameLayout.removeAllViews();
			}
		});
	}
}
