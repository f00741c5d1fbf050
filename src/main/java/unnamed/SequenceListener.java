package unnamed;

/**
 * Anchor sends onShort on each frame change and onString once per completion.
 */
public interface SequenceListener {
   /**
    * Executed whenever an animated sequence moves to another frame.
    *
    * @param newValue the value of the new frame.
    */
   void onShort( short newValue);
	
   /**
    * Executed when an animated sequence has finished.
    *
    * @param name the name of the sequence that finished.
    */
   void onString( String name);
}
