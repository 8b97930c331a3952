/*
 * Plays MIDI audio for the MIDP Player interface through an Android MediaPlayer and tracks the
 * MIDP life-cycle state separately in state. open copies the input stream into a private temp file
 * and prepares the MediaPlayer from that file's descriptor, leaving the player PREFETCHED. start
 * and stop then toggle between STARTED and PREFETCHED. A receiver registered in the constructor
 * lets broadcasts pause, resume or close every live player. close releases the MediaPlayer,
 * deletes the temp file and unregisters the receiver, while onCompletion handles repeat plays.
 */
package javax.microedition.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import auer.view.AuerGameName;

import org.microemu.android.MicroEmulatorService;
import org.microemu.media.control.AndroidVolumeControl;

public class MidiAudioPlayer implements Player, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	/**
	 * Action names the receiver listens for, each built from AuerGameName.APP_NAME; senders must
	 * use these exact constants for a player to react.
	 */
	public static final String APP_START = "com.fenvinix." + AuerGameName.APP_NAME + ".APP_START";
	public static final String APP_PAUSE = "com.fenvinix." + AuerGameName.APP_NAME + ".APP_PAUSE";
	public static final String APP_RESUME = "com.fenvinix." + AuerGameName.APP_NAME + ".APP_RESUME";
	public static final String APP_STOP = "com.fenvinix." + AuerGameName.APP_NAME + ".APP_STOP";
	private MediaPlayer player;
	/**
	 * Remaining plays for a positive loop count, where 0 means play once. setLoopCount(-1) turns
	 * on MediaPlayer looping instead and leaves this field unchanged.
	 */
	private int loopCount=0;

	/**
	 * Holds a Player constant. Methods check it before calling into MediaPlayer, which throws when
	 * called in the wrong state.
	 */
	private int state;
	
	private File tempFile;
	private FileInputStream fis;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Pause acts only on a playing player and drops it to PREFETCHED, so a later START or
			// RESUME broadcast can restart it.
			if(action.equals(APP_PAUSE)) {
				if(player!=null){
					if(state==Player.STARTED){
						player.pause();
						state=Player.PREFETCHED;
					}
				}
			} else if(action.equals(APP_START) 
					|| action.equals(APP_RESUME)) {
				if(player!=null){
					if(state==Player.PREFETCHED){
						
						player.start();
						state=Player.STARTED;
						
					}
				}
			} else if(action.equals(APP_STOP)) {
				close();
			}
		}		
	};
	public MidiAudioPlayer() {
		player = new MediaPlayer();
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		state=Player.CLOSED;	
		
		
		// *************** Register Receiver ******************
		IntentFilter filter = new IntentFilter();
		filter.addAction(APP_STOP);
		filter.addAction(APP_PAUSE);
		filter.addAction(APP_START);
		filter.addAction(APP_RESUME);
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver stays
		// registered until close().
		MicroEmulatorService.context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

	}

	protected void dispose() {
		
	}

	@Override
	public void addPlayerListener(PlayerListener playerListener) {
		
	}

	@Override
	public void close() {
		if(state!=Player.CLOSED && (player!=null || player.isPlaying())){
			player.release();
			state=Player.CLOSED;
			player=null;
			try {
				// fis and tempFile are set by open(). The file is deleted only after the stream
				// holding its descriptor is closed.
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			tempFile.delete();
		}
		// A closed player hears no more broadcasts.
		if(broadcastReceiver!=null){
			MicroEmulatorService.context.unregisterReceiver(broadcastReceiver);
			broadcastReceiver=null;
		}
	}

	@Override
	public void deallocate() {
		// Steps PREFETCHED back to REALIZED and any other state to UNREALIZED. reset() returns
		// MediaPlayer to idle, so prefetch must set the data source again.
		if(state==Player.PREFETCHED){
			state=Player.REALIZED;
		}else{
			state=Player.UNREALIZED;
		}
		player.reset();

	}

	@Override
	public String getContentType() {
		return "audio/midi";
	}

	@Override
	public long getDuration() {
		return player.getDuration();
	}

	@Override
	public long getMediaTime() {
		return player.getCurrentPosition();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void prefetch() throws MediaException {
		try {
			if(state==Player.REALIZED){
				// Only a REALIZED player gets a data source here; from other states prefetch just
				// marks the state PREFETCHED.
				player.setDataSource(fis.getFD());
				player.prepare();
			}
		} catch (IllegalStateException e) {
			throw new MediaException(e.toString());
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		state=Player.PREFETCHED;

	}

	@Override
	public void realize() throws MediaException {

		if(state!=Player.PREFETCHED){
			state=Player.REALIZED;
		}

	}

	@Override
	public void removePlayerListener(PlayerListener playerListener) {

	}

	@Override
	public void setLoopCount(int count) {
		// Counts other than a positive number or -1, such as 0, are ignored.
		if(count>0){
			loopCount=count;
		}else if(count==-1){
			player.setLooping(true);
		}
	}

	@Override
	public long setMediaTime(long now) throws MediaException {
		return now;
	}

	@Override
	public void start() throws MediaException {
		if(state==Player.PREFETCHED){
			player.start();
			state=Player.STARTED;
		}
	}

	@Override
	public void stop() throws MediaException {
		if(state==Player.STARTED){
			player.pause();
			state=Player.PREFETCHED;
		}
	}

	@Override
	public Control getControl(String controlType) {
		if ("VolumeControl".equals(controlType)
                || "javax.microedition.media.control.VolumeControl".equals(controlType)) {
            // Matches both the short and the fully qualified name, and returns a new control
            // object on each call.
            return new AndroidVolumeControl();
        } else {
            return null;
        }		
	}

	@Override
	public Control[] getControls() {
		return null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error, which sets state
		// back to PREFETCHED.
		return false;
	}
	
	public boolean open(java.io.InputStream stream,String type) {
		
		try {
			// A playing player is stopped and reset because setDataSource is valid only while
			// MediaPlayer is idle.
			if(player.isPlaying()){
				player.stop();
				player.reset();
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The stream is copied to a file in the app's private tmp directory because
			// MediaPlayer here reads from a file descriptor, not from a Java InputStream.
			tempFile = File.createTempFile("mediaplayertmp", "dat",MicroEmulatorService.context.getDir("tmp", Context.MODE_PRIVATE));
			FileOutputStream fos = new FileOutputStream(tempFile);    
			
			if(tempFile.exists())
			{
			}
        	
        	// a zero-length buffer would make read() return 0 forever
        	int available = stream.available();
        	byte[] buf = new byte[available > 0 ? available : 4096];  
          
        	int count;  
        	// copy the stream into the temp file
        	while( (count = stream.read(buf)) != -1 )  
        	    fos.write(buf,0,count);  
        	fos.close();
        	stream.close();
				
			if(player!=null){
				player.reset();
				
				// fis stays open while MediaPlayer uses its descriptor; close() closes it and
				// deletes tempFile.
				fis = new FileInputStream(tempFile);  
				state=Player.UNREALIZED;

				player.setDataSource(fis.getFD());

				player.prepare();
				state=Player.PREFETCHED;
				
				return true;
			}
        } catch (IOException e) {
              e.printStackTrace();
        }
		
		
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Finished playback returns to PREFETCHED so that start() can play it again. A positive
		// loop count plays the track that many times in all.
		state=Player.PREFETCHED;
		// With setLoopCount(3), loopCount starts at 3. The first completion restarts playback and
		// sets it to 2, the second restarts and sets 1, and the third stops, giving three plays.
		if(loopCount>1){
			
			mp.start();	
			state=Player.STARTED;
			loopCount--;
		}else if(loopCount==-1){
			mp.start();		
		}
		
	}

}
