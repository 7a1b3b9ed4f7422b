import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

///////////////////////////
//class for play sound
public final class SoundPlayer implements PlayerListener {

    public static Player player = null;
    public static int soundId = -1;
    public static int loopCount = 0;
    public static int lastSoundId = -1;
    public static PatchedByteStream[] sounds = new PatchedByteStream[13];
    public static int[] volumeLevels;
    public static byte volumeLevel = 2;

    public static SoundPlayer instance;

    public SoundPlayer() {
	instance = this;
    }

    public static void initVolumeLevels() {
    	 volumeLevels = new int[] { 0, 15, 35, 65 };
	}

	public static void setVolume(int level) {
	  for (int i = 0; i < 13; i++) {
	   if (sounds[i] != null) {
	     sounds[i].transcode(level);
	   }
	  }
	}
    /**
     * get all necessary sounds from storage
     */
    public static void loadSounds() {
    	for (int i = 0; i < 13; i++) {
    		sounds[i] = new PatchedByteStream(GameData.getRecord((byte) 1, i));
    	}
    }

    /**
     *  Playes a simple tone
     * */
    public static void playBeep() {
	try {
	    Manager.playTone(50, 50, 20);
	} catch (MediaException e) {
	     e.printStackTrace();
	}
    }


     /**
     * Plays the sound with the given index
     *
     * @param id - sound index; negative values are ignored
     * @param loops * -1 - loop forever
     */

    public synchronized static void playSound(int id, int loops) {
		// only remember the request while sound output is deferred
	    if (GameConfig.deferSound) {
		soundId = id;
		loopCount = loops;
		return;
	    }

	    if (volumeLevel == 0)
		return;

	    if (id < 0) {
		return;
	    }

	    // A repeated request for the sound that is still playing is dropped, so it does not
	    // restart from the beginning.
	    if (id == lastSoundId && player != null && player.getState() == Player.STARTED) {
		return;
	    }

	    try {

			// The previous player is released first so only one player is held at a time;
			// stopSound also resets soundId and loopCount, so they are set again afterwards.
			stopSound();

			soundId = id;
			loopCount = loops;
			// id must lie in 0..12 and loadSounds must have run, or this throws and the catch
			// below swallows it.
			player = Manager.createPlayer(sounds[id].openStream(), "audio/midi");
			player.realize();
			player.prefetch();
			player.addPlayerListener(instance);
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			// volumeLevel indexes volumeLevels, so initVolumeLevels must have run and volumeLevel
			// must stay within 0..3.
			vc.setLevel(volumeLevels[volumeLevel]);
			// With loopByRestart the player plays once and playerUpdate starts it again at
			// END_OF_MEDIA when loops is -1.
			if (!GameConfig.loopByRestart) {
				player.setLoopCount(loops);
			}
			player.start();
	
			if (GameConfig.loopByRestart) {
				Thread.sleep(50);
			} else if (GameConfig.retryStart) {
			    //repeat starting
				int i = 500;
			    // Start is retried up to 500 times until the player reports STARTED.
			    while (i > 0 && player.getState() != Player.STARTED) {
				i--;
				player.start();
			    }
			}
	
			lastSoundId = id;
	    } catch (Exception e) {
            new StringBuffer().append("playSound . ").append(e.toString()).toString();
            e.printStackTrace();
	    }
    }

    /**
     * Stops playing the current sound
     */
    public synchronized static void stopSound() {
    	// At volume 0 playSound creates no player, but one started before the volume was set to 0
    	// is still stopped.
    	if (volumeLevel == 0 && player == null) {
    		return;
    	}
    	try {
	       if (player != null) {
			   if (player.getState() == Player.STARTED) {
				    player.stop();
					try {
					    Thread.sleep(50);
					} catch (Exception exc) {
					}
			    }
			   player.deallocate();
			   player.close();
			   player = null;
			   loopCount = 0;
			   soundId = -1;
		    }
    	} catch (Exception e) {
            new StringBuffer().append("stopSound . ").append(e.toString()).toString();
            e.printStackTrace();
    	}
	}

    /**
     * The listener is registered on each new player, so this runs for whichever one sent the
     * event.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
            //if player recieved EndOfMedia event and repeating is on then call playSound again
    		if ((event == PlayerListener.END_OF_MEDIA) && GameConfig.loopByRestart && loopCount == -1) {
    			playSound(soundId, loopCount);
    		}
    }
}
