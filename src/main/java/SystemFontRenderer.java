/*
 * Draws and measures text with a system font: each byte string is first turned into Unicode by
 * MIDlet1.textCodec.decodeBytes with the renderer's charset settings, then handed to the font.
 * Colours come from ReaderUtil.palette, with text and background swapped in grayscale mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SystemFontRenderer extends TextRenderer {

   private Font font;

   public SystemFontRenderer(int style, int size, int fontHash, byte secondary, boolean extraTable, byte primary, boolean grayscale, int textColor, int backgroundColor) {
      mode = 0;
      primaryCharset = primary;
      secondaryCharset = secondary;
      this.grayScale = grayscale;
      this.extraTable = extraTable;
      hash = fontHash;
      padded = true;
      font = Font.getFont(Font.FACE_SYSTEM, style, size);
      // The line height is the font's height cut to a byte.
      lineHeight = (byte)font.getHeight();
      if(grayscale) {
         fgColor = ReaderUtil.palette[backgroundColor];
         bgColor = ReaderUtil.palette[textColor];
      } else {
         fgColor = ReaderUtil.palette[textColor];
         bgColor = ReaderUtil.palette[backgroundColor];
      }
   }

   public final void drawString(Graphics g, int x, int y, String s) {
      // The string is turned back into bytes, and the string's length is used as the byte count.
      drawBytes(g, x, y, ReaderUtil.stringToBytes(s), 0, s.length(), false);
   }

   public final void drawBytes(Graphics g, int x, int y, byte b[], int start, int length, boolean reverseString) {
      if(length == 0) return;
      g.setFont(font);
      // setColor runs after setGrayScale, so the palette colour is the one finally used for
      // drawing.
      g.setGrayScale( (grayScale)?255:0 );
      g.setColor(fgColor);
      // The font's secondaryCharset is passed as the language, the extraTable flag as the
      // extra-table switch, and primaryCharset as the charset. The order must match the parameters
      // of decodeBytes.
      g.drawString(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, extraTable, primaryCharset, b, start, length, reverseString),
                   x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final int measureBytes(byte b[], int length) {
      if(length == 0) return 0;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, extraTable, primaryCharset, b, 0, length, false));
   }

   public final int measureString(String s) {
      if(s.length() == 0) return 0;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, extraTable, primaryCharset,
         ReaderUtil.stringToBytes(s), 0, s.length(), false));
   }

   public final int measureByte(byte b) {
      // A one-byte array lets a single byte go through the same decode path as longer text.
      byte t[] = new byte[1];
      t[0] = b;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, extraTable, primaryCharset,
         t, 0, 1, false));
   }

}
