/*
 * Supplies streams for one named resource through ReaderUtil.openResource and rethrows open
 * failures unchecked; closing ignores errors, and dispose has nothing to release.
 */
import java.io.InputStream;

final class ResourceStreamSource implements StreamSource {

   private String fileName;

   ResourceStreamSource(String name) { fileName = name; }
   public final InputStream openStream() {
      try {
         return ReaderUtil.openResource(fileName);
      } catch(Exception e) { throw rethrow(e); }
   }
   public final void closeStream(InputStream is) {
      try {
         is.close();
      } catch(Exception e) { }
   }
   public final void dispose() { }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

}
