/*
 * A random-access file stream over the device's File API: reads go through the window buffer
 * inherited from BufferedDataReader, while writes go straight to the file. The constructor opens
 * the file and records its length. Each write seeks to the current position, extends the length if
 * needed, advances the position and drops the buffer. Every instance shares the one static File
 * object but keeps its own handle. Static helpers keep a marker record store named "crash".
 */
import com.siemens.mp.io.File;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RecordFileStream extends BufferedDataReader {
   private static File file = new File();
   private int handle;

   private RecordFileStream(String path) {
      super(path, true);

      try {
         this.handle = file.open(path);
         // A negative handle or length means failure, and becomes an unchecked exception through
         // rethrow below.
         if (this.handle < 0) {
            throw new IOException();
         } else {
            this.length = file.length(this.handle);
            if (this.length < 0) {
               file.close(this.handle);
               throw new IOException();
            }
         }
      } catch (Throwable e) {
         // rethrow throws before it can return, so this throw only satisfies the compiler.
         throw rethrow(e);
      }
   }

   public static final RecordFileStream open2(String path) {
      return new RecordFileStream(path);
   }

   public final void close() {
      try {
         file.close(this.handle);
      } catch (Exception e) {
      }

   }

   // Loads a window of the file centred on the current position into the buffer.
   protected final boolean refillBuffer() {
      // With a 512-byte buffer and position 1000, the start is 744; with file length 800, the
      // length read is 800 - 744 = 56.
      this.bufferStart = this.position - buffer.length / 2;
      if (this.bufferStart < 0) {
         this.bufferStart = 0;
      }

      this.bufferLength = this.length - this.bufferStart;
      if (this.bufferLength > buffer.length) {
         this.bufferLength = buffer.length;
      }

      // An empty window skips the I/O and still counts as a successful refill.
      if (this.bufferLength > 0) {
         try {
            file.seek(this.handle, this.bufferStart);
            file.read(this.handle, buffer, 0, this.bufferLength);
         } catch (Exception e) {
            return false;
         }
      }

      return true;
   }

   public final int writeBytes(byte[] data, int offset, int count) {
      try {
         if (file.seek(this.handle, this.position) < 0) {
            throw new IOException();
         } else {
            int written = file.write(this.handle, data, offset, count);
            if (written < 0) {
               throw new IOException();
            } else {
               // Length grows when the write runs past the end, wherever it starts.
               if (this.position + count > this.length) {
                  this.length = this.position + count;
               }

               this.position += count;
               // The buffer may hold bytes this write replaced, so the next read must reload them.
               this.clearBuffer();
               return written;
            }
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // Writes the value as four little-endian bytes.
   public final void writeInt(int value) {
      // For example, 0x12345678 becomes the bytes 78 56 34 12.
      scratch[0] = (byte)(value & 255);
      scratch[1] = (byte)(value >> 8 & 255);
      scratch[2] = (byte)(value >> 16 & 255);
      scratch[3] = (byte)(value >> 24 & 255);
      this.writeBytes(scratch, 0, 4);
   }

   public final void writeBoolean(boolean value) {
      if (value) {
         scratch[0] = 1;
      } else {
         scratch[0] = 0;
      }

      this.writeBytes(scratch, 0, 1);
   }

   public final void writeByte(byte value) {
      scratch[0] = value;
      this.writeBytes(scratch, 0, 1);
   }

   // Returns true if the "crash" marker store already exists; otherwise creates it and returns false.
   public static final boolean checkCrashStore() {
      try {
         // The flag forces the missing-store path, so the store is created and false is returned.
         if (ReaderUtil.ignoreCrash) {
            throw new Exception("");
         } else {
            // Opening with create set to false throws when the store does not exist.
            RecordStore.openRecordStore("crash", false).closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         try {
            // A failure to create the store is ignored; the result is still false.
            RecordStore.openRecordStore("crash", true).closeRecordStore();
         } catch (Exception ignored) {
         }

         return false;
      }
   }

   static final void deleteCrashStore() {
      try {
         // Deleting a store that is not there throws, and that is ignored.
         RecordStore.deleteRecordStore("crash");
      } catch (Exception e) {
      }

   }

   // Rethrows any throwable without declaring checked exceptions.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
