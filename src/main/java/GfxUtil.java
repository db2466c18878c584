/*
 * Static drawing helpers over a MIDP Graphics: solid lines and rectangles, outlined text, anchored
 * images, clipped cut-outs from an image strip, transformed regions and translucent fills. The
 * anchor-aware helpers share one rule: an anchor combination becomes a shift from the anchor point
 * to the box's top-left corner, and combinations not listed mean no shift. drawNumber builds on
 * drawImageAnchored, cutting each glyph out of a horizontal strip by clipping. The colour helpers
 * leave the Graphics colour changed, while drawImageAnchored puts back the clip it replaces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {

   // Combination table for the eight image orientation indices
   public static final byte[][] transformTable = {
         {0, 1, 2, 3, 4, 5, 6, 7},
         {1, 2, 3, 0, 7, 4, 5, 6},
         {2, 3, 0, 1, 6, 7, 4, 5},
         {3, 0, 1, 2, 5, 6, 7, 4},
         {4, 5, 6, 7, 0, 1, 2, 3},
         {5, 6, 7, 4, 3, 0, 1, 2},
         {6, 7, 4, 5, 2, 3, 0, 1},
         {7, 4, 5, 6, 1, 2, 3, 0}
   };

   // Maps an orientation index to the transform value passed to drawRegion
   private static int toRegionTransform(int rotationIndex) {
      // Index 0 and any value outside 1..7 fall to the default and return 0.
      int transform = 0;
      switch (rotationIndex) {
         case 1: transform = 5; break;
         case 2: transform = 3; break;
         case 3: transform = 6; break;
         case 4: transform = 2; break;
         case 5: transform = 7; break;
         case 6: transform = 1; break;
         case 7: transform = 4; break;
         default: break;
      }
      return transform;
   }

   /**
    * Returns the shift from an anchor point to the top-left of a width x height box; for example
    * VCENTER|HCENTER on 16x16 gives (8,8), and TOP|LEFT or any unlisted combination gives (0,0).
    */
   private static int[] anchorOffset(int anchor, int width, int height) {
      int[] offset = new int[2];
      switch (anchor) {
         case Graphics.VCENTER | Graphics.LEFT:   offset[1] = height >> 1; break;
         case Graphics.VCENTER | Graphics.RIGHT:  offset[0] = width; offset[1] = height >> 1; break;
         case Graphics.VCENTER | Graphics.HCENTER:offset[0] = width >> 1; offset[1] = height >> 1; break;
         case Graphics.BOTTOM  | Graphics.LEFT:   offset[1] = height; break;
         case Graphics.BOTTOM  | Graphics.RIGHT:  offset[0] = width; offset[1] = height; break;
         case Graphics.BOTTOM  | Graphics.HCENTER:offset[0] = width >> 1; offset[1] = height; break;
         case Graphics.TOP     | Graphics.RIGHT:  offset[0] = width; break;
         case Graphics.TOP     | Graphics.HCENTER:offset[0] = width >> 1; break;
         default: break;
      }
      return offset;
   }

   public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
      g.setColor(color);
      g.drawLine(x1, y1, x2, y2);
   }

   public static final void drawOutlineRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      // drawRect covers width+1 by height+1 pixels, so subtracting one makes the outline exactly
      // width x height.
      g.drawRect(x, y, width - 1, height - 1);
   }

   public static final void fillRectangle(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   public static final void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static final void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int outlineColor, int anchor) {
      // The four one-pixel offset copies go down first so the main text, drawn last in textColor,
      // sits on top of the outline.
      g.setColor(outlineColor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   public static final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      if (image != null) {
         g.drawImage(image, x, y, anchor);
      }
   }

   public static final void drawImageAnchored(Graphics g, Image image, int dstX, int dstY, int srcOffsetX, int srcOffsetY, int width, int height, int anchor) {
      if (image == null || width <= 0 || height <= 0) {
         return;
      }
      // setClip below replaces the clip rather than narrowing it, so the caller's clip is saved
      // here and restored at the end.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      int imgW = image.getWidth();
      int imgH = image.getHeight();
      int drawX = 0;
      int drawY = 0;
      // drawX/drawY is the anchor shift for the whole image, which cancels the shift
      // Graphics.drawImage applies for the same anchor.
      switch (anchor) {
         case Graphics.VCENTER | Graphics.LEFT:   drawY = imgH >> 1; break;
         case Graphics.VCENTER | Graphics.RIGHT:  drawX = imgW; drawY = imgH >> 1; break;
         case Graphics.VCENTER | Graphics.HCENTER:drawX = imgW >> 1; drawY = imgH >> 1; break;
         case Graphics.BOTTOM  | Graphics.LEFT:   drawY = imgH; break;
         case Graphics.BOTTOM  | Graphics.RIGHT:  drawX = imgW; drawY = imgH; break;
         case Graphics.BOTTOM  | Graphics.HCENTER:drawX = imgW >> 1; drawY = imgH; break;
         case Graphics.TOP     | Graphics.RIGHT:  drawX = imgW; break;
         case Graphics.TOP     | Graphics.HCENTER:drawX = imgW >> 1; break;
         default: break;
      }

      int[] offset = anchorOffset(anchor, width, height);
      // With BOTTOM|HCENTER, a 16x16 cell, a 160x16 strip, srcOffsetX 32 and destination (100,50):
      // the clip is (92,34,16,16) and the image is drawn at (140,50), so its top-left lands at
      // (60,34) and strip column 32 appears at x 92.
      g.setClip(dstX - offset[0], dstY - offset[1], width, height);
      g.drawImage(image, dstX - srcOffsetX - offset[0] + drawX, dstY - srcOffsetY - offset[1] + drawY, anchor);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public static final void drawImageTransformed(Graphics g, Image image, int x, int y, byte transform, int anchor) {
      if (image != null) {
         // The whole image is passed as the region; only the orientation index is mapped.
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toRegionTransform(transform), x, y, anchor);
      }
   }

   public static final void drawImageSubregion(Graphics g, Image image, int x, int y, int regionX, int regionY, int regionW, int regionH, byte transform, int anchor) {
      if (image == null || regionW <= 0 || regionH <= 0) {
         return;
      }
      g.drawRegion(image, regionX, regionY, regionW, regionH, toRegionTransform(transform), x, y, anchor);
   }

   /**
    * Glyph d of the strip starts at x = digitW*d. The number is laid out as one box
    * len*(digitW+spacing) wide, and each glyph is then drawn top-left anchored.
    */
   public static final void drawNumber(Graphics g, Image image, int number, int x, int y, int digitW, int digitH, int spacing, boolean showSign, int anchor) {
      int digit = 0;
      int value = Math.abs(number);
      String str = Integer.toString(value);
      int len = str.length();
      if (showSign) {
         // The sign takes one glyph slot even when no sign glyph is drawn.
         len++;
      }

      // For -42 with showSign, digitW 8 and spacing 1: len is 3 and the box is 27 wide, so
      // TOP|RIGHT moves x left by 27.
      switch (anchor) {
         case Graphics.VCENTER | Graphics.LEFT:   y -= digitH >> 1; break;
         case Graphics.VCENTER | Graphics.RIGHT:  x -= (len * (digitW + spacing)) >> 0; y -= digitH >> 1; break;
         case Graphics.VCENTER | Graphics.HCENTER:x -= (len * (digitW + spacing)) >> 1; y -= digitH >> 1; break;
         case Graphics.BOTTOM  | Graphics.LEFT:   y -= digitH; break;
         case Graphics.BOTTOM  | Graphics.RIGHT:  x -= len * (digitW + spacing); y -= digitH; break;
         case Graphics.BOTTOM  | Graphics.HCENTER:x -= (len * (digitW + spacing)) >> 1; y -= digitH; break;
         case Graphics.TOP     | Graphics.RIGHT:  x -= len * (digitW + spacing); break;
         case Graphics.TOP     | Graphics.HCENTER:x -= (len * (digitW + spacing)) >> 1; break;
         default: break;
      }

      // Sign glyphs sit after the ten digits in the strip: plus at 10, minus at 11
      if (showSign) {
         if (number < 0) {
            drawImageAnchored(g, image, x, y, digitW * 11, 0, digitW, digitH, Graphics.TOP | Graphics.LEFT);
         } else if (number > 0) {
            drawImageAnchored(g, image, x, y, digitW * 10, 0, digitW, digitH, Graphics.TOP | Graphics.LEFT);
         }
         x += digitW + spacing;
      }

      for (int i = 0; i < str.length(); i++) {
         digit = str.charAt(i) - '0';
         drawImageAnchored(g, image, x, y, digitW * digit, 0, digitW, digitH, Graphics.TOP | Graphics.LEFT);
         x += digitW + spacing;
      }
   }

   public static final void fillArgbRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
      // The alpha is ORed into the top byte, so alpha bits already set in color combine with it.
      int argb = color | (alpha << 24);
      // Fully opaque fills take the plain fillRect path; setColor uses only the low 24 bits.
      if ((argb & 0xFF000000) == 0xFF000000) {
         fillRectangle(g, x, y, width, height, argb);
         return;
      }
      // Zero alpha draws nothing; any other alpha fills a width*height ARGB buffer that drawRGB
      // blends because processAlpha is true.
      if ((argb & 0xFF000000) != 0) {
         int[] pixels = new int[width * height];
         for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
         }
         g.drawRGB(pixels, 0, width, x, y, width, height, true);
      }
   }
}
