/*
 * Loads code-page tables from res/cp.bin and converts between the program's single-byte text and
 * Unicode. Bytes 0 to 127 pass as ASCII, while bytes 128 to 255 may first be remapped through a
 * numbered charset table and the extra table, then looked up in one of two Unicode tables chosen
 * by language. encode searches the first Unicode table in reverse, and toUpperAscii maps a match
 * there to the second table's entry at the same index.
 */
import java.io.DataInputStream;

public class TextCodec {

   private static char[][] unicodeTable = new char[2][128];
   public static byte charsetTables[][] = new byte[4][128];
   public static byte extraTable[] = new byte[128];
   private static String symbols = "*$!@._',()'-";

   TextCodec() {
      try {
         DataInputStream is = new DataInputStream(ReaderUtil.openResource("res/cp.bin"));
         byte tmpBuffer[] = new byte[256];
         int index;
         // Unicode table
         for(int j = 0; j < 2; j++) {
            // Each Unicode entry is two bytes, low byte first, so 256 bytes fill one 128-entry
            // table; the file order of two Unicode tables, four charset tables, then the extra
            // table must match these reads.
            is.readFully(tmpBuffer, 0, 256);
            index = 0;
            for(int i = 0; i < 128; i++) {
               unicodeTable[j][i] = (char)( (tmpBuffer[index] & 0xFF)
                                            + ((tmpBuffer[index+1] & 0xFF)<<8) );
               index += 2;
            }
         }
         for(int i = 0; i < 4; i++)
            is.readFully(charsetTables[i], 0, 128);
         is.readFully(extraTable, 0, 128);
         is.close();
      } catch(Exception e) { throw rethrow(e); }
   }

   /**
    * language selects the Unicode table and must be 0 or 1; an extraCharset value n above zero
    * selects charsetTables[n-1].
    */
   public final String decodeBytes(int language, boolean useExtraTable, byte extraCharset, byte charset[], int start, int length, boolean reverse) {
      StringBuffer result = new StringBuffer(length);
      int i = 0;
      int j = start + length;
      byte[] eTable = null;
      if(extraCharset > 0) eTable = charsetTables[extraCharset-1];
      char[] uTable = unicodeTable[language];
      for(int l = start; l != j; l++, i++) {
         int c = charset[l] & 0xFF;
         // Custom charset
         if(extraCharset > 0 && c >= 128) c = (eTable[c-128] & 0xFF);
         if(useExtraTable && c >= 128) c = (extraTable[c-128] & 0xFF);
         // Handle ASCII- Unicode / uppercase conversion
         if(c <= 127) {
            // Every byte that maps to 32 or below, control codes included, becomes a space.
            if (c <= 32) result.append(' ');
            else {
               // For any non-zero language, a to z are uppercased: 'b' (98) becomes 'B' (66).
               if (language != 0 && c >= 'a' && c <= 'z') c = '\0' + ((c - 'a') + 'A');
               result.append((char)c);
            }
         } else result.append(uTable[c-128]);
      }
      // Reversal applies to the decoded characters, after all mapping.
      if(reverse) result.reverse();
      return result.toString();
   }

   public final String toUpperAscii(String str) {
      StringBuffer result = new StringBuffer(str.toUpperCase());
      int l = str.length();
      for(int i = 0; i < l; i++) {
         char c = result.charAt(i);
         // Characters above 128 found in the first table are replaced by the second table's entry
         // at the same index; a later match overwrites an earlier one.
         if(c > 128) for(int j = 0; j < 128; j++) {
            if(c == unicodeTable[0][j])
               result.setCharAt(i, unicodeTable[1][j]);
         }
      }
      return result.toString();
   }

   public final String encode(String str) {
      int l = str.length();
      StringBuffer result = new StringBuffer(l);
      for(int i = 0; i < l; i++) {
         char c = str.charAt(i);
         if(c < 128) result.append(c);
         else {
            // Characters not in the first table become a space; a character listed more than once
            // takes its first index, so one at index 5 becomes char 0x85.
            boolean found = false;
            for(int j = 0; j < 128 && !found; j++) {
               if(unicodeTable[0][j] == c) {
                  result.append((char)(0x80 + j));
                  found = true;
               }
            }
            if(!found) result.append(" ");
         }
      }
      return result.toString();
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }
}
