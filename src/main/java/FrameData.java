/**
 * Plain mutable holder of two short arrays and two short counters, with no behaviour.
 */
public final class FrameData {
   public short[] tileIds;
   public short[] durations;
   public short currentFrame;
   public short frameCount;
}
