public final class FrameData {
   public short[] indices;
   public short[] weights;
   public short baseIndex;
   public short count;
}
