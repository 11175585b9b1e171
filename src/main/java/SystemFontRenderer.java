import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SystemFontRenderer extends TextRenderer {

   private Font font;

   /**
    * The grayscale flag decides which palette entry is used as the foreground and which as the
    * background.
    */
   public SystemFontRenderer(int style, int size, int f_hash, byte linguaC, boolean retarded, byte codepageC, boolean grayscale, int transparent, int col) {
      mode = 0;
      primaryCharset = codepageC;
      secondaryCharset = linguaC;
      this.grayScale = grayscale;
      this.reversed = retarded;
      hash = f_hash;
      padded = true;
      font = Font.getFont(Font.FACE_SYSTEM, style, size);
      lineHeight = (byte)font.getHeight();
      if(grayscale) {
         fgColor = ReaderUtil.palette[col];
         bgColor = ReaderUtil.palette[transparent];
      } else {
         fgColor = ReaderUtil.palette[transparent];
         bgColor = ReaderUtil.palette[col];
      }
   }

   public final void drawString(Graphics g, int x, int y, String s) {
      // This assumes stringToBytes yields at least one byte per character, since s.length() is
      // passed as the count.
      drawBytes(g, x, y, ReaderUtil.stringToBytes(s), 0, s.length(), false);
   }

   public final void drawBytes(Graphics g, int x, int y, byte b[], int start, int length, boolean reverseString) {
      if(length == 0) return;
      g.setFont(font);
      // The grayscale level is set first, but it is then overridden by setColor with the
      // foreground colour.
      g.setGrayScale( (grayScale)?255:0 );
      g.setColor(fgColor);
      // The font's secondaryCharset is passed as the language, the reversed flag as the
      // extra-table switch, and primaryCharset as the charset. The order must match the parameters
      // of decodeBytes.
      g.drawString(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, reversed, primaryCharset, b, start, length, reverseString),
                   x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final int measureBytes(byte b[], int length) {
      if(length == 0) return 0;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, reversed, primaryCharset, b, 0, length, false));
   }

   public final int measureString(String s) {
      if(s.length() == 0) return 0;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, reversed, primaryCharset,
         ReaderUtil.stringToBytes(s), 0, s.length(), false));
   }

   public final int measureByte(byte b) {
      byte t[] = new byte[1];
      t[0] = b;
      return font.stringWidth(MIDlet1.textCodec.decodeBytes(
         secondaryCharset, reversed, primaryCharset,
         t, 0, 1, false));
   }

}
