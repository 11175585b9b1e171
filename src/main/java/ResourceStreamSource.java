import java.io.InputStream;

final class ResourceStreamSource implements StreamSource {

   private String fileName;

   /**
    * The name must already have its "resource:" prefix removed.
    */
   ResourceStreamSource(String name) { fileName = name; }
   public final InputStream openStream() {
      return ReaderUtil.openResource(fileName);
   }
   public final void closeStream(InputStream is) {
      try {
         is.close();
      } catch(Exception e) { }
   }
   public final void dispose() { }

}
