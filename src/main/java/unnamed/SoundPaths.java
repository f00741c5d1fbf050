package unnamed;

public interface SoundPaths {
    /**
     * Played as the MIDlet starts, before the saved sound choice is read: the empty id 0, so
     * nothing sounds then.
     */
    public static final byte STARTUP_SOUND = 0;

    /**
     * Indexed by sound id; ids 0 and 10 are null and have no file.
     */
    public static String[] paths = new String[]{
            null,
            "/intro.mid",
            "/splash.wav",
            "/putt.wav",
            "/trunk.wav",
            "/snd_bnc.wav",
            "/grn_bnc.wav",
            "/ruf_bnc1.wav",
            "/rock.wav",
            "/iron.wav",
            null,
            "/cup.wav",
            "/pin.wav",
            "/leaf.wav"
    };
}
