public abstract class BufferedDataReader extends DataReader {

   protected byte[] buffer;
   protected int position;
   protected int bufferStart;
   protected int bufferLength;

   protected final void clearBuffer() { bufferLength = 0; }

   protected BufferedDataReader(String name, boolean buffer) {
      super(name);
      if(buffer) {
         ReaderUtil.collectGarbage();
         // Devices reporting more than 300000 bytes of total memory get a 4096-byte buffer; all
         // others get 1024 bytes.
         if(Runtime.getRuntime().totalMemory() > 300000) {
            this.buffer = new byte[4096];
         } else {
            this.buffer = new byte[1024];
         }
      }
      clearBuffer();
      position = 0;
   }

   public final int getPosition() {
      return position;
   }

   public final void seek(int newPos) {
      // Positions are clamped into 0..length.
      if (newPos > length) {
         newPos = length;
      }
      if (newPos < 0) {
         position = 0;
      } else {
         position = newPos;
      }
   }

   protected abstract boolean refillBuffer();

   public final int readBytes(byte b[], int ofs, int length) {
      // Reads are cut short at the end of the data or when a refill fails. The return value is
      // the number of bytes actually copied.
      if(position + length > this.length) {
         length = this.length - position;
      }
      if(length == 0) return 0;
      if(position >= bufferStart
      && position < bufferStart + bufferLength) {
         // Is the region entirely contained within the buffer?
         int validBytes = bufferStart + bufferLength - position;
         if(validBytes >= length) {
            // Yup, copy it
            System.arraycopy(buffer, position - bufferStart, b, ofs, length);
            position += length;
            return length;
         } else {
            // Nope, we'll have to refill and keep going
            System.arraycopy(buffer, position - bufferStart, b, ofs, validBytes);
            position += validBytes;
            if(!refillBuffer()) return validBytes;
            // Once the buffered part is copied, the buffer is refilled and the rest is read
            // recursively. This relies on refillBuffer moving the buffer to cover the current
            // position.
            return validBytes + readBytes(b, ofs + validBytes, length - validBytes);
         }
      } else {
         if(!refillBuffer()) return 0;
         return readBytes(b, ofs, length);
      }
   }

   public final boolean readInto(byte b[], int j) {
      if(position >= length) return false;
      boolean result = true;
      if(position >= bufferStart
      && position < bufferStart + bufferLength) {
         // Is the byte actually in the buffer?
      } else {
         // Nope, refill the buffer
         result = refillBuffer();
      }
      // This assumes the refill placed the current position inside the buffer.
      b[j] = buffer[position - bufferStart];
      position++;
      return result;
   }

   public final boolean readBackInto(byte b[], int j) {
      if(position == 0) return false;
      position--;
      boolean result = true;
      if(position >= bufferStart
      && position < bufferStart + bufferLength) {
         // Is the byte actually in the buffer?
      } else {
         // Nope, refill the buffer
         result = refillBuffer();
      }
      b[j] = buffer[position - bufferStart];
      return result;
   }

   public final byte readByte() {
      // Reading past the end returns 0 rather than throwing.
      if(position >= length) return 0x00;
      if(position >= bufferStart
      && position < bufferStart + bufferLength) {
         // Is the byte actually in the buffer?
      } else {
         // Nope, refill the buffer
         refillBuffer();
      }
      byte result = buffer[position - bufferStart];
      position++;
      return result;
   }

}
