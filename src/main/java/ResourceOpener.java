public final class ResourceOpener {

   /**
    * A prefix of 9 characters matches "resource:".
    */
   public static final StreamBuffer createResourceSource(String name) {
      // Strip the "resource:" prefix
      try {
         return new StreamBuffer(name, new ResourceStreamSource(name.substring(9)), false);
      } catch(Exception e) { throw rethrow(e); }
   }

   public static final boolean isResource(String name) {
      return name.startsWith("resource:");
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

}
