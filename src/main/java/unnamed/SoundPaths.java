package unnamed;

public interface SoundPaths {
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
