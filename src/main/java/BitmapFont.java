/*
 * Loads a bitmap font from a data file: a header with line height, flags and colours, one advance
 * byte for each code 32 to 255, then PNG data holding every glyph. The constructor lays glyph
 * cells out in rows to find where each glyph sits in the image, decodes the PNG, optionally
 * inverts it, and remaps codes 128 to 255 through TextCodec tables. The draw and measure methods
 * then index the three per-code arrays, and a zero advance means the code is skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont extends TextRenderer {

   private Image glyphImage;
   private short glyphX[];
   private short glyphY[];
   private byte glyphAdvance[];
   public byte flags;

   private static final boolean isZero(byte x) { return x == 0; }

   public BitmapFont(String name, byte secondary, boolean extraTable, byte primary, boolean grayScale) {
      mode = 1;
      primaryCharset = primary;
      secondaryCharset = secondary;
      this.grayScale = grayScale;
      this.extraTable = extraTable;
      hash = hashName(name);
      ReaderUtil.collectGarbage();
      glyphX = new short[256];
      glyphY = new short[256];
      glyphAdvance = new byte[256];
      DataReader lf = DataReader.open(name);
      // The file must start with this short value; any other value closes the reader and throws
      // the exception unchecked.
      if(lf.readShort() != 13313) { lf.close(); throw rethrow(new Exception()); }
      int imageSize = lf.readInt();
      lineHeight = lf.readByte();
      flags = lf.readByte();
      fgColor = lf.readInt();
      bgColor = lf.readInt();
      // Grayscale mode swaps the two colours read from the header.
      if(grayScale) { int tmp = fgColor; fgColor = bgColor; bgColor = tmp; }
      // Read glyph advances and lay the glyphs out in rows of the image
      for(int i = 0; i < 32; i++) { glyphX[i] = 0; glyphY[i] = 0; glyphAdvance[i] = 0; }
      final int IMAGE_WIDTH = 200;
      short glyphPenX = 0;
      short glyphPenY = 0;
      // Cells are placed left to right and wrap to a new row when the next advance would pass 200
      // pixels. With line height 10 and every advance 8, codes 32 to 56 fill the first row up to x
      // 200, and code 57 starts the second row at (0, 10). This layout has to match the glyph
      // image.
      for(int i = 32; i < 256; i++) {
         byte advance = lf.readByte();
         if(glyphPenX + advance > IMAGE_WIDTH) {
            glyphPenX = 0;
            glyphPenY += lineHeight;
         }
         glyphX[i] = glyphPenX;
         glyphY[i] = glyphPenY;
         glyphAdvance[i] = advance;
         glyphPenX += advance;
      }
      // Determine if this font is 'padded'
      boolean blackOnTransparent = isZero(flags);
      int endOfImageOffset = lf.length;
      // A font counts as padded when flags are zero or the stored image size is smaller than the
      // whole file; isValid accepts a file by the same test.
      padded = blackOnTransparent || (imageSize < endOfImageOffset);
      // In grayscale mode with non-zero flags, seek to the image data
      if(grayScale && !blackOnTransparent) {
         // The header's image size is used here as a file offset, so the PNG length and data read
         // next come from that position instead of straight after the advance table.
         lf.seek(imageSize);
      }
      int pngLength = lf.readInt();
      // Load the image data
      ReaderUtil.collectGarbage();
      byte[] readBuffer = new byte[pngLength];
      lf.readBytes(readBuffer, 0, pngLength);
      // The reader is closed and released before the image is decoded, so its buffer is not held
      // alongside the PNG bytes and the decoded image.
      lf.close(); lf = null;
      ReaderUtil.collectGarbage();
      // Create image from data
      glyphImage = Image.createImage(readBuffer, 0, pngLength);
      // In grayscale mode with zero flags, the image must be inverted
      if(grayScale && isZero(flags)) {
         invertImage();
      }
      // Remap the upper 128 glyphs through the charset tables
      byte[] charset = null;
      // A primary value n above zero selects charsetTables[n-1], while any secondary value above
      // zero always selects the fourth table.
      if(primary > 0) charset = TextCodec.charsetTables[primary-1];
      byte[] accent = null;
      if(secondary > 0) accent = TextCodec.charsetTables[3];
      if(charset != null || accent != null || extraTable) {
         // The new entries go into temporary arrays first, because the lookups read glyphs from
         // the 128 to 255 range that is being overwritten.
         short[] tmpX = new short[128];
         short[] tmpY = new short[128];
         byte[] tmpAdvance = new byte[128];
         for(int i = 0; i < 128; i++) {
            int indexU;
            // Map through the primary charset
            if(charset != null) {
               // A charset byte below 128 gives a negative index, which skips the secondary and
               // extra tables and picks a low glyph: byte 65 gives -63, then 65, so code 128 + i
               // draws the glyph of 'A'.
               indexU = (charset[i] & 0xFF) - 128;
            } else {
               indexU = i;
            }
            // Map through the secondary table
            int indexA;
            if(accent != null && indexU >= 0) {
               indexA = accent[indexU] & 0xFF;
            } else {
               indexA = indexU + 128;
            }
            // Map through the extra table
            int indexI;
            if(extraTable && indexA >= 128) {
               indexI = TextCodec.extraTable[indexA-128] & 0xFF;
            } else {
               indexI = indexA;
            }
            tmpX[i] = glyphX[indexI];
            tmpY[i] = glyphY[indexI];
            tmpAdvance[i] = glyphAdvance[indexI];
         }
         // Copy glyph data back
         System.arraycopy(tmpX, 0, glyphX, 128, 128);
         System.arraycopy(tmpY, 0, glyphY, 128, 128);
         System.arraycopy(tmpAdvance, 0, glyphAdvance, 128, 128);
         // Clone uppercase if required
         if(secondary > 0) {
            // With a secondary charset, codes 'a' to 'z' take the glyphs of 'A' to 'Z', so
            // lowercase text is drawn in capitals.
            System.arraycopy(glyphX, 'A', glyphX, 'a', 26);
            System.arraycopy(glyphY, 'A', glyphY, 'a', 26);
            System.arraycopy(glyphAdvance,'A',glyphAdvance,'a',26);
         }
      }
   }

   /**
    * Copies the decoded image into a mutable image of the same size, since only a mutable image
    * gives a Graphics to draw on, then passes the whole area to ReaderUtil.drawInvertedRegion.
    */
   private void invertImage() {
      int width = glyphImage.getWidth();
      int height = glyphImage.getHeight();
      Image newImage = Image.createImage(width, height);
      Graphics g = newImage.getGraphics();
      g.drawImage(glyphImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      glyphImage = newImage;
      ReaderUtil.drawInvertedRegion(0, 0, width, height, glyphImage, g);
   }

   // Draw string
   public final void drawString(Graphics g, int x, int y, String s) {
      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Characters above 255 fall back to code 0, whose advance the constructor sets to 0, so
         // they are neither drawn nor advanced.
         if(c > 255) c = 0x00;
         if(glyphAdvance[c] != 0) {
            // Glyphs lying wholly left of x 0 are not drawn but still move the pen.
            if(x + glyphAdvance[c] >= 0) {
               // The clip is narrowed to one glyph cell and the whole image is drawn shifted so
               // that cell lands at (x, y); the clip stays at the last glyph's cell on return.
               g.setClip(x, y, glyphAdvance[c], lineHeight);
               g.drawImage(glyphImage, x - glyphX[c], y - glyphY[c], Graphics.TOP | Graphics.LEFT);
            }
            x += glyphAdvance[c];
         }
      }
   }

   // Draws a region of bytes using the current font
   public final void drawBytes(Graphics g, int x, int y, byte b[], int start, int length, boolean byteReverse) {
      int i, j, inc;
      if(byteReverse) {
         // Reverse mode walks from the last byte down to start, stopping when i reaches j, one
         // before start.
         i = start + length - 1; j = start - 1; inc = -1;
      } else {
         i = start; j = start+length; inc = 1;
      }
      while(i != j) {
         int c = b[i];
         // Bytes are signed, so -1 becomes 255 before indexing the tables.
         if(c < 0) c = (256) + c;
         if(glyphAdvance[c] != 0) {
            if(x + glyphAdvance[c] >= 0) {
               g.setClip(x, y, glyphAdvance[c], lineHeight);
               g.drawImage(glyphImage, x - glyphX[c], y - glyphY[c], Graphics.TOP | Graphics.LEFT);
            }
            x += glyphAdvance[c];
         }
         i += inc;
      }
   }

   // Measure byte region with current font
   public final int measureBytes(byte b[], int length) {
      // Sums the advances of the first length bytes from index 0; unlike drawBytes, there is no
      // start offset.
      int result = 0;
      for(int i = 0; i < length; i++)
         result += glyphAdvance[(b[i] >= 0)? b[i] : (b[i] + 256)];
      return result;
   }

   // Measure a string
   public final int measureString(String s) {
      int width = 0;
      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if(c > 255) c = 0x00;
         width += glyphAdvance[c];
      }
      return width;
   }
   
   // Measure one character
   public final int measureByte(byte b) {
      int bi = b;
      if(bi < 0) bi = 256 + bi;
      return glyphAdvance[bi];
   }

   /**
    * Uppercases the name, then for each character adds its index and XORs in the character code,
    * lifts the result to at least 1000 and adds 10. For "a": 0 XOR 65 gives 65, raised to 1065,
    * returned as 1075.
    */
   private static final int hashName(String s) {
      s = s.toUpperCase();
      int result = 0;
      for(int i = 0; i < s.length(); i++) {
         result = result + i;
         result = result ^ s.charAt(i);
      }
      while(result < 1000) result += 1000;
      return result + 10;
   }

   /**
    * Reads only the header and applies the constructor's padded test; the leading short is read
    * but not compared, and any failure to open or read gives false.
    */
   public static final boolean isValid(String name) {
      DataReader lf;
      try {
         lf = DataReader.open(name);
      } catch(Exception e) {
         return false;
      }
      boolean result = false; 
      try {
         lf.readShort(); // magic
         int pngOffset = lf.readInt();
         lf.readByte(); // lineHeight
         byte flags = lf.readByte();
         int endOfImageOffset = lf.length;
         result = (pngOffset < endOfImageOffset) || (isZero(flags));
      } catch(Exception e) { }
      lf.close();
      return result;
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The cast to T is erased, so the checked exception leaves without a throws clause; the
      // RuntimeException return type lets callers write throw rethrow(e).
      throw (T) t;
   }

}
