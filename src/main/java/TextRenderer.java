/*
 * Common base for BitmapFont and SystemFontRenderer, which fill these public fields in their
 * constructors; callers draw and measure through it without knowing which kind of font they hold.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer {

   public byte lineHeight;

   public int hash;
   /**
    * Set to 1 by BitmapFont and 0 by SystemFontRenderer.
    */
   public byte mode;
   public byte primaryCharset;
   public byte secondaryCharset;
   public boolean extraTable;
   public boolean grayScale;
   public boolean padded;

   public int fgColor;
   public int bgColor;

   public abstract void drawString(Graphics g, int x, int y, String s);
   public abstract void drawBytes(Graphics g, int x, int y, byte b[], int start, int length, boolean reverseString);
   public abstract int measureBytes(byte b[], int length);
   public abstract int measureString(String s);
   public abstract int measureByte(byte b);

}
