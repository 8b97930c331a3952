/*
 * Hosts a MIDlet inside an Android Service. onCreate reads the MIDlet class name and an optional
 * jad asset name from the app's string resources. It then builds an EmulatorContext that supplies
 * Android input, display, fonts and asset-backed resources, configures Common and the MIDP system
 * properties, creates the MIDlet and starts it on its own thread. A client binds through
 * MicroEmulatorBinder.getService, which stores the client's MicroEmulator; platformRequest, pause
 * and setContentView forward to that object only once it is set. post and postDelayed run work at
 * once on the thread that ran onCreate and queue it on the Handler from any other thread. The
 * lifecycle methods announce start, pause, resume and stop by broadcasting the MidiAudioPlayer
 * action intents.
 */
package org.microemu.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.MidiAudioPlayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.NotifyDestroyedImp;
import org.microemu.android.device.AndroidDevice;
import org.microemu.android.device.AndroidDeviceDisplay;
import org.microemu.android.device.AndroidFontManager;
import org.microemu.android.device.AndroidInputMethod;
import org.microemu.android.util.AndroidRecordStoreManager;
import org.microemu.android.util.AndroidRepaintListener;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.log.Logger;
import org.microemu.util.JadProperties;

public class MicroEmulatorService extends Service implements MicroEmulatorServiceImp {

	/**
	 * Static, so the last view handed to setContentView is shared by every instance of the
	 * service; pause and resume notify it when it is an AndroidRepaintListener.
	 */
	static private View contentView;

	/**
	 * Set to the base context in onCreate and null before that.
	 */
	public static Context context;
	
	/**
	 * Arguments for Common.initParams: two fixed flags followed by the MIDlet class name as the
	 * last entry.
	 */
	private List<String> params;

	private EmulatorContext emulatorContext;

	private Common common;

	private Handler handler = new Handler();

	private Thread activityThread;

	private MIDlet midlet;

	private String midletClassName;

	/**
	 * Stays null when the app has no jad_name string, and then no jad properties are read.
	 */
	private String jadName = null;
	
	private Thread startAppThread;
	
	/**
	 * Null until a client calls MicroEmulatorBinder.getService; a later bind replaces the earlier
	 * client.
	 */
	private MicroEmulator micro;
	
	@Override
	public void onCreate() {

		super.onCreate();

		context = this.getBaseContext();
		
		this.params = new ArrayList<String>();

		this.params.add("--usesystemclassloader");
		this.params.add("--quit");

		try {

			// Resource ids are looked up by reflection on the R$string class of whatever package
			// runs the service. class_name is required, so a missing field lands in the outer
			// catch.
			Class<?> r = Class.forName(this.getPackageName() + ".R$string");
			
			// MIDLet class name
			this.midletClassName = this.getResources().getString(r.getField("class_name").getInt(null));

			// jad file name
			try {
				
				// jad_name is optional, and only its NoSuchFieldException is swallowed here.
				this.jadName = this.getResources().getString(r.getField("jad_name").getInt(null));
			} catch (NoSuchFieldException e) {
				
				// ignore
			}
			
			this.params.add(midletClassName);

		} catch (Exception e) {

			Logger.error(e);
			// Returning here skips every later step, so emulatorContext, common and midlet stay
			// null and no MIDlet thread is started.
			return;
		}

		this.emulatorContext = new EmulatorContext() {
			
			private InputMethod inputMethod = new AndroidInputMethod();
			
			// The emulated screen size is fixed at 240 by 320 here.
			private DeviceDisplay deviceDisplay = new AndroidDeviceDisplay(MicroEmulatorService.this.getApplicationContext(), this, 240, 320);
			
			private FontManager fontManager = new AndroidFontManager(getResources().getDisplayMetrics());

			public DisplayComponent getDisplayComponent() {
				
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				
				return this.inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				
				return this.deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				
				return this.fontManager;
			}

			// Maps a MIDP resource name onto the APK assets. An absolute name "/img/a.png" opens
			// asset "img/a.png". A relative "a.png" requested from a class in package com.x opens
			// "com/x/a.png". A missing asset is logged at debug level and yields null.
			public InputStream getResourceAsStream(Class origClass, String name) {
				
				InputStream result;
				
				try {
					
					// Collapses doubled slashes, so "/img//a.png" becomes "/img/a.png" before the
					// leading slash is stripped.
					String url = name.replace("//", "/");
					if (url.startsWith("/")) {

						// absolute URI
						url = url.substring(1);
						result = getApplication().getAssets().open(url);

					} else {

						// relative URI
						Package pack = origClass.getPackage();
						// A class with no Package is resolved from the asset root.
						if (pack == null) {
							
							result = getApplication().getAssets().open(url);
						} else {

							String packName = origClass.getPackage().getName();
							result = getApplication().getAssets().open(packName.replace('.', '/') + "/" + url);
						}

					}
					
				} catch (IOException ioe) {
					
					Logger.debug(ioe);
					result = null;
				}
				
				return result;
			}
			
			public boolean platformRequest(String url) throws ConnectionNotFoundException
			{
				// micro is set only once a client has bound through
				// MicroEmulatorBinder.getService; before that no request can be served.
				if (micro == null) {
					throw new ConnectionNotFoundException();
				}
				return micro.platformRequest(url);
			}
		};

		common = new Common(this.emulatorContext);
		common.setRecordStoreManager(new AndroidRecordStoreManager(getApplication()));
		common.setDevice(new AndroidDevice(emulatorContext, this));
		// Parameters go in only after the record store manager and device are set on common.
		common.initParams(params, null, AndroidDevice.class);

		// MIDlets read these values back through System.getProperty.
		System.setProperty("microedition.platform", "microemu-android");
		System.setProperty("microedition.configuration", "CLDC-1.1");
		System.setProperty("microedition.profiles", "MIDP-2.0");
		System.setProperty("microedition.locale", Locale.getDefault().toString());

		Map<String, String> properties = new HashMap<String, String>();
		// The file-system implementation is registered with the fsRoot and fsSingle settings
		// below, and file read and write permissions are set for Connector.
		properties.put("fsRoot", "/");
		properties.put("fsSingle", "sdcard");	
		common.registerImplementation("org.microemu.cldc.file.FileSystem", properties, false);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);

		// set JSR-75 FileConnection photos root
		System.setProperty("fileconn.dir.photos", "file:///sdcard/");

		// read jad properties
		if (jadName != null) {
			// try-with-resources closes the asset stream. If open fails, common.jad is not
			// assigned. If reading fails after that, common.jad keeps whatever was read, and
			// either failure is only logged.
			try (InputStream is = getAssets().open(jadName)) {
				common.jad = new JadProperties();
				common.jad.read(is);
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		// The suite name must be set before initMIDlet creates the MIDlet.
		common.setSuiteName(midletClassName);
		midlet = common.initMIDlet(false);
		
		// Records the thread that ran onCreate, which is the main thread for a Service; post,
		// postDelayed and isActivityThread compare against it.
		activityThread = Thread.currentThread();
		
		// startApp runs on a separate thread, so onCreate returns without waiting for the MIDlet
		// to start.
		startAppThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startMIDlet();
			}});
		
		startAppThread.start();

		return;
	}

	/**
	 * Starts the MIDlet, or starts it again after a pause. Returns its MIDletAccess, null when it
	 * has none.
	 */
	private MIDletAccess startMIDlet()
	{
		// Called both by the start thread and by resume, so startApp runs again on every resume. A
		// MIDletStateChangeException is only printed, and the access is still returned.
		MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);

		if (ma != null) {
			try {
				ma.startApp();
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
			}
		}
		return ma;
	}
	
	public boolean isActivityThread()
	{
		return activityThread == Thread.currentThread();
	}
	
	public Thread getActivityThread()
	{
		return activityThread;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every binder points at this same service.
		return new MicroEmulatorBinder();
	}
	
	public class MicroEmulatorBinder extends Binder {
		
		public MicroEmulatorService getService(MicroEmulator micro) {
			MicroEmulatorService.this.micro = micro;
			return MicroEmulatorService.this;
		}
		
	}
	
	public EmulatorContext getEmulatorContext() {
		return this.emulatorContext;
	}
	
	@Override
	public void Initialization() {
		
	}
	
	/**
	 * On the recorded thread the runnable runs synchronously and true is returned. Any other
	 * thread queues it on the Handler and gets that call's result.
	 */
	public boolean post(Runnable r) 
	{
		final boolean result;
		if (getActivityThread() == Thread.currentThread()) {
			r.run();
			result = true;
		} else {
			result = this.handler.post(r);
		}
		return result;
	}

	/**
	 * On the recorded thread the delay is ignored and the runnable runs immediately.
	 */
	public boolean postDelayed(Runnable r, long delayMillis) 
	{
		final boolean result;
		if (getActivityThread() == Thread.currentThread()) {
			r.run();
			result = true;
		} else {
			result = this.handler.postDelayed(r, delayMillis);
		}
		return result;
	}
	
	/**
	 * Only broadcasts APP_START; the MIDlet itself is started by the thread launched in onCreate.
	 */
	@Override
	public void start()
	{
		Intent intent = new Intent();
		intent.setAction(MidiAudioPlayer.APP_START);
		sendBroadcast(intent);
	}
	
	/**
	 * Order: the view stops repainting, then the MIDlet is paused and its display hidden, then the
	 * pause broadcast goes out, and finally the bound client drops the game view.
	 */
	@Override
	public void pause()
	{
		if (contentView != null && contentView instanceof AndroidRepaintListener) {
			((AndroidRepaintListener) contentView).onPause();
		}
		
		MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
		if (ma != null) {
			ma.pauseApp();
			ma.getDisplayAccess().hideNotify();
		}
		
		sendBroadcast(new Intent(MidiAudioPlayer.APP_PAUSE));
		if (micro != null) {
			micro.removeGameView();
		}
	}

	@Override
	public void resume()
	{
		// Restarts the MIDlet before showNotify, so the display is shown only after startApp has
		// returned.
		MIDletAccess ma = startMIDlet();
		if (ma != null) {
			ma.getDisplayAccess().showNotify();
		}
		if (contentView instanceof AndroidRepaintListener) {
			((AndroidRepaintListener) contentView).onResume();
		}
		// showNotify hands the game view back to the client.
		sendBroadcast(new Intent(MidiAudioPlayer.APP_RESUME));
	}
	
	@Override
	public void destroy()
	{
		// Broadcasts APP_STOP, then asks Android to stop this service.
		Intent intent = new Intent();
		intent.setAction(MidiAudioPlayer.APP_STOP);
		sendBroadcast(intent);
		stopSelf();
	}

	public MicroEmulator getMicroEmulator()
	{
		return micro;
	}
	
	public View getContentView()
	{
		return contentView;
	}

	/**
	 * The runtime hands over the game view here, on the UI thread, once a Canvas is current.
	 */
	public void setContentView(View view)
	{
		// The view is kept even when no client is bound yet, so getContentView still returns it
		// later; it is shown only through a bound client.
		contentView = view;
		if (micro != null) {
			micro.showGameView(view);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void setNotifyDestroyedImp(NotifyDestroyedImp notifyDestroyedImp)
	{
		// Uses common, which is still null if onCreate returned early.
		common.setNotifyDestroyedImp(notifyDestroyedImp);
	}
	
}
