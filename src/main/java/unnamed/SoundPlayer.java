package unnamed;

import FendaRio.EASports.Mobile;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A little wrapper around MIDP 2.0's <b><code>Player</code></b> class that plays
 * WAV, MIDI and AMR tracks and controls volume and vibration.
 */
public final class SoundPlayer
{
    /**
    * This flag is set to true to indicate that the current track is set to loop
    */
    private boolean looping;

    /**
     * This flag will indicate if sound is enabled or not.
     */
    private static boolean soundEnabled;

    /**
     * This flag indicates whether vibration is enabled.
     */
    private static boolean vibrationEnabled;

    /**
     * We'll need a reference to the <b><code>Display</code></b> class to run vibrations.
     */
    private static Display display;

    /**
     * Internal sound <b><code>Player</code></b> class.
     */
    private Player player;

    /**
     * Index of the current track.
     */
    private byte currentTrack;

    /**
     * Index of the looping track that was current when paused, or -1.
     */
    public byte savedTrack;

    /**
     * An array with all existing track names.
     */
    private String[] trackNames = new String[15];

    /**
     * Current volume for this player. Applied to every created player.
     * @see #adjustVolume(boolean)
     */
    private static int volume = 100;

    /**
     * Creates a new sound manager and enables sound and vibration.
     */
    public static SoundPlayer create()
    {
        // The enable flags and the display are static, so every instance shares them.
        SoundPlayer sm = new SoundPlayer();

        soundEnabled = true;
        vibrationEnabled = true;

        display = Display.getDisplay(Mobile.getInstance());
        
        return sm;
    }

    /**
     * Copies the track names (resource file names) used to play music and effects.
     *
     * @param trackNames is an array with all track names.
     */
    public final void setTrackNames(String[] trackNames)
    {
        // Copies the array so that later changes to the caller's array do not affect playback. The
        // strings themselves are shared.
        this.trackNames = new String[trackNames.length];
        System.arraycopy(trackNames, 0, this.trackNames, 0, trackNames.length);
    }

    /**
     * Closes and assigns the player to null.
     */
    public final void close()
    {
        if (isPlaying()) {
            stop();
        }

        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Plays a track, stopping any currently playing.
     *
     * @param track is the track to play.
     * @param shouldLoop indicates if the track loops.
     * @see #play(byte)
     */
    public final void play(byte track, boolean shouldLoop)
    {
        // Skip if the sound is disabled
        if (!soundEnabled) {
            return;
        }

        // Has no valid track associated?
        if (trackNames[track] == null) {
            // Names default to 15 nulls, and a missing name plays nothing. An index outside the
            // array throws.
            return;
        }

        // Is this track already the current one?
        if (currentTrack == track) {
            // A track that is still current is not restarted. stop and pause set the current track
            // to -1, which allows playing it again.
            return;
        }

        // Close the current sound
        if (player != null) {
            close();
        }

        // Set the current track knowledge, for future reference
        currentTrack = track;

        // Load
        try {
            // Are we importing a WAV?
            if (trackNames[track].endsWith("wav")) {
                player = Manager.createPlayer(new ByteArrayInputStream(Storage.loadFromPath(trackNames[track])), "audio/x-wav");
                player.realize();
                player.prefetch();
            }
            // Nope, how about a MIDI?
            else if (trackNames[track].endsWith("mid")) {
                player = Manager.createPlayer(new ByteArrayInputStream(Storage.loadFromPath(trackNames[track])), "audio/midi");
                player.realize();
                player.prefetch();
            }
            // Nopenope, must be an AMR?
            else if (trackNames[track].endsWith("amr")) {
                player = Manager.createPlayer(new ByteArrayInputStream(Storage.loadFromPath(trackNames[track])), "audio/amr");
                player.realize();
                player.prefetch();
            }
           
            // If created try to get the VolumeControl
            if (player != null && player.getState() >= Player.REALIZED) {
                // The volume is static, so each new player picks up the latest adjustVolume level.
                VolumeControl vc = (VolumeControl)(VolumeControl)((Controllable)player).getControl("javax.microedition.media.control.VolumeControl");

                if (null != vc) {
                    vc.setLevel(volume);
                }
            }
        }
        catch (Exception e) {
            // Any load failure leaves no player.
            if (player != null) {
                player.close();
            }
            player = null;
            currentTrack = -1;
            return;
        }

        // The existance of looping determines the setLoopCount() call
        this.looping = shouldLoop;

        // Start the player
        try {
            // Call the class' function to loop accordingly.
            player.setLoopCount(looping ? -1 : 1);
            player.start();
            
            try {
                Thread.yield();
            }
            catch (Throwable t) {
            }
            
            try {
                Thread.sleep(10);
            }
            catch (Throwable t) {
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Plays a track, stopping any currently playing.
     *
     * @param track is the track to play.
     */
    public final void play(byte track)
    {
        play(track, false);
    }

    /**
     * Stops a track that's playing.
     */
    public final void stop()
    {
        // If there is no player, stop throws and the exception is ignored. The reset still
        // happens.
        currentTrack = -1;

        try {
            player.stop();
        }
        catch (Exception e) {
            // ignored
        }
    }

    /**
     * Pauses the current track that's maybe playing.
     */
    public final void pause()
    {
        // Remember a looping track.
        if (looping) {
            // Must run before stop, which clears currentTrack. A track that is not looping is not
            // remembered.
            savedTrack = currentTrack;
        }
        else {
            savedTrack = -1;
        }

        // We'll just call stop().
        stop();
    }

    /**
     * Enables sound to be played.
     */
    public static void enableSound()
    {
        soundEnabled = true;
    }

    /**
     * Disables sound from being played.
     */
    public final void disableSound()
    {
        // The flag is cleared first, so nothing can start again after stop.
        soundEnabled = false;
        stop();
    }

    /**
     * Checks if the audio stored on the player is playing.
     *
     * @return {@code true} if the player is started.
     */
    public final boolean isPlaying()
    {
        // If null stop there
        if (player == null) {
            return false;
        }

        // Otherwise go forward
        if (player.getState() == Player.STARTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Vibrates the device for 200 ms if vibration is enabled.
     */
    public static void vibrate()
    {
        if (vibrationEnabled) {
            display.vibrate(200);
        }
    }

    /**
     * Enables vibration.
     */
    public static void enableVibration()
    {
        vibrationEnabled = true;
    }
    
    /**
     * Disables vibration.
     */
    public static void disableVibration()
    {
        vibrationEnabled = false;
    }

    /**
     * Adjusts current track's volume lower or higher depending on a boolean flag.
     *
     * @param doHigher selects whether the volume is adjusted higher than its current
     * level (if set to true).
     */
    public final void adjustVolume(boolean doHigher)
    {
        if (doHigher) {
            // Steps of 25 within 0..100, e.g. 100, 75, 50, 25, 0. The new level applies at once to
            // a realized player.
            volume = Math.min(volume + 25, 100);
        }
        else {
            volume = Math.max(volume - 25, 0);
        }

        try {
            if (player != null && player.getState() >= Player.REALIZED) {
                VolumeControl vc = (VolumeControl)(VolumeControl)((Controllable)player).getControl("javax.microedition.media.control.VolumeControl");

                if (null != vc) {
                    vc.setLevel(volume);
                }
            }
        }
        catch (Exception e) {
        }
    }
}
