/*
 * Serves one logical byte stream split across numbered resources name0.txt, name1.txt and so on.
 * The constructor sums the chunk sizes into length, and refillBuffer maps a window of absolute
 * positions onto chunk number and offset, reading across at most one chunk boundary per refill.
 * The offset arithmetic relies on every chunk but the last holding exactly 8192 bytes.
 */
import java.io.InputStream;

public class ChunkedDataReader extends BufferedDataReader {

   private final int CHUNK_SIZE = 8192;

   private InputStream is;
   // Read position within the current chunk
   private int isStart;
   private int fileIndex;

   private final InputStream openChunk(int index) {
      try {
         // Drops the 10-character "resource2:" prefix and appends the chunk number and .txt.
         return ReaderUtil.openResource(name.substring(10) + index + ".txt");
      } catch(Exception e) { throw rethrow(e); }
   }

   public ChunkedDataReader(String name) {
      super(name, true);
      try {
         ReaderUtil.collectGarbage();
         fileIndex = 0;
         length = 0;
         // Opens chunks in turn until one cannot be opened or sized; a failure on chunk 0 aborts
         // construction, while a later one just ends the count.
         while(true) {
            try {
               is = openChunk(fileIndex);
            } catch(Exception e) {
               if(fileIndex == 0) throw new Exception("");
               else break;
            }
            int available;
            try {
               available = is.available();
            } catch(Exception e) {
               if(fileIndex == 0) throw new Exception("");
               else break;
            }
            // When available() reports fewer than two bytes, the size is found by reading the
            // chunk to its end in buffer-sized pieces.
            if(available < 2) {
               // Count the bytes by reading them
               available = 0;
               try {
                  int k;
                  do {
                     k = is.read(buffer, 0, buffer.length);
                     if(k == -1) k = 0;
                     available += k;
                  } while(k > 0);
               } catch(Exception e) {
                  is.close();
                  throw new Exception("");
               }
            }
            is.close();
            fileIndex++;
            length += available;
         }
         // Leaves chunk 0 open at offset 0, ready for the first refill.
         fileIndex = 0;
         is= openChunk(fileIndex);
         isStart = 0;
      } catch(Exception e) { throw rethrow(e); }
   }

   public final void close() {
      try { is.close(); } catch(Exception e) { }
      buffer = null;
   }

   protected final boolean refillBuffer() {
      // The window starts half a buffer before the current position, so reads on either side of it
      // hit the buffer; with a 4096-byte buffer and position 10000 it covers 7952 to 12047, cut
      // short at the end of the data.
      int start = position - (buffer.length / 2);
      if(start < 0) start = 0;
      int requiredBytes = length - start;
      if(requiredBytes > buffer.length) requiredBytes = buffer.length;
      
      // Keep the part of the old buffer that is still needed
      int offset = 0;
      int bufferBytes = requiredBytes;
      // When the new window starts inside the old one, the old tail moves to the front and only
      // the rest is read. An old window of 5000 to 9095 and a new start of 7952 keep 1144 bytes
      // and read 2952 more from 9096, which is chunk 1 at offset 904.
      if(start >= bufferStart) {
         int overlap = start - bufferStart;
         int overlapLength = bufferLength - overlap;
         if(overlapLength > 0) {
            System.arraycopy(buffer, overlap, buffer, 0, overlapLength);
            offset = overlapLength;
            bufferBytes -= offset;
         }
      }
      bufferLength = requiredBytes;
      bufferStart = start;
      if(bufferBytes <= 0) return true;
      try {
         int absoluteStart = bufferStart + offset;
         int chunkNb = absoluteStart / CHUNK_SIZE;
         int chunkStart = absoluteStart - (CHUNK_SIZE * chunkNb);
         // A stream only moves forward, so a different chunk or an earlier offset means reopening
         // the chunk from its start.
         if(fileIndex != chunkNb || chunkStart < isStart) {
            is.close();
            fileIndex = chunkNb;
            isStart = 0;
            is = openChunk(fileIndex);
         }
         while(chunkStart > isStart) {
            isStart += is.skip(chunkStart - isStart);
         }
         isStart = chunkStart;
         // The first read stops at the chunk end, and any remainder comes from the start of the
         // next chunk.
         int firstRead = CHUNK_SIZE - chunkStart;
         if(firstRead > bufferBytes) firstRead = bufferBytes;
         isStart += firstRead;
         int secondRead = bufferBytes - firstRead;
         int readAttempt, readResult;
         readAttempt = firstRead;
         // A read may return fewer bytes than asked, so it is repeated until the count is met.
         while(readAttempt > 0) {
            readResult = is.read(buffer, offset, readAttempt);
            offset += readResult;
            readAttempt -= readResult;
         }
         if(secondRead > 0) {
            is.close();
            fileIndex = chunkNb + 1;
            isStart = secondRead;
            is = openChunk(fileIndex);
            readAttempt = secondRead;
            while(readAttempt > 0) {
               readResult = is.read(buffer, offset, readAttempt);
               offset += readResult;
               readAttempt -= readResult;
            }
         }
      } catch(Exception e) { clearBuffer(); return false; }
      return true;
   }

   public static final boolean isChunked(String name) {
      return name.startsWith("resource2:");
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

}
