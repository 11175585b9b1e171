public final class ResourceOpener {

   /**
    * A prefix of 9 characters matches "resource:".
    */
   public static final StreamBuffer createResourceSource(String name) {
      // Strip the "resource:" prefix
      return new StreamBuffer(name, new ResourceStreamSource(name.substring(9)), false);
   }

   public static final boolean isResource(String name) {
      return name.startsWith("resource:");
   }

}
