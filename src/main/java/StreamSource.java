/*
 * Opens and closes input streams on demand and releases their source.
 */
import java.io.InputStream;

public interface StreamSource {

   public abstract InputStream openStream();
   public abstract void closeStream(InputStream stream);
   public abstract void dispose();

}
