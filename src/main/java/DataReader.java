// Reads data sequentially from a resource.
// Subclasses implement the different ways of reading the bytes, so
// other parts of the program do not have to worry about those details.

public abstract class DataReader {

     // Length, name, temporary byte array
     public  int length;
     public  String name;
     protected byte scratch[] = new byte[4];

     protected DataReader(String name) { this.name = name; }

     // Static 'constructors'
     public static final DataReader open(String name) {
          // Pick the reader by the prefix of the name
          if( ResourceOpener.isResource(name)) {
               // The reader is chosen by name prefix: "resource:" first, then "resource2:", and
               // any other name goes to record storage.
               return ResourceOpener.createResourceSource(name);
          } else if( ChunkedDataReader.isChunked(name)) {
               return new ChunkedDataReader(name);
          }
          return RecordFileStream.open2(name);
     }

     public final void onOpen() { }

     public static final String indexFileName(String name)
     {
          // Strip the prefix and fold the extension into the name
          if (ResourceOpener.isResource(name))
               name = name.substring(13);
          if (ChunkedDataReader.isChunked(name))
               name = name.substring(14);
          int dot = name.lastIndexOf('.');
          // The extension is folded in only when the last dot comes after the last backslash. For
          // example, "a.b" becomes "a_b.idx".
          if(dot > name.lastIndexOf('\\')) {
               name =
               name.substring(0, dot) + "_" + name.substring(dot+1);
          }
          name = name + ".idx";
          return name;
     }

     // Subclass overrides, abstract methods

     // Closes the data stream
     public abstract void close();

     // Returns the current read position
     public abstract int getPosition();

     // Move to another position in the stream.
     public abstract void seek(int newPos);

     // Returns a mark position, -1 unless overridden
     public int getMark() { return -1; }

     // Flush the write cache (if applicable)
     public void flush() {
     }

     // Read bytes. The next 'length' bytes are read from the stream,
     // which is placed in 'b' starting from 'ofs'.
     public abstract int readBytes(byte b[], int ofs, int length);

     // Reads one byte, places at b[j], returns false at the end of the stream
     public abstract boolean readInto(byte b[], int j);

     // Moves back one byte, places it at b[j],
     // returns false at the beginning of the stream.
     public abstract boolean readBackInto(byte b[], int j);

     // "Public" implemented methods

     public final int readInt() {
          // The scratch bytes are cleared first so that a short read at the end of the data yields
          // zero high bytes.
          scratch[0] = 0;
          scratch[1] = 0;
          scratch[2] = 0;
          scratch[3] = 0;
          readBytes(scratch, 0, 4);
          // Values are little-endian: bytes 01 02 00 00 give 0x0201, which is 513.
          return ( (scratch[0] & 0xFF)
                  + ((scratch[1] & 0xFF)<<8)
                  + ((scratch[2] & 0xFF)<<16)
                  + ((scratch[3] & 0xFF)<<24) );
     }

     public final int readShort() {
          scratch[0] = 0;
          scratch[1] = 0;
          readBytes(scratch, 0, 2);
          return ( (scratch[0] & 0xFF) + ((scratch[1] & 0xFF)<<8) );
     }

     public final boolean readBoolean() {
          return (readByte() != 0x00);
     }

     public abstract byte readByte();

     // "Public" unimplemented stub methods, these always throw

     public int writeBytes(byte[] b, int ofs, int length) {
          throw rethrow(new Exception());
     }

     public void writeInt(int value) {
          throw rethrow(new Exception());
     }

     public void writeBoolean(boolean b) {
          throw rethrow(new Exception());
     }

     public void writeByte(byte b) {
          throw rethrow(new Exception());
     }

     // Reports whether the seek/read position has reached the end of the file
     public final boolean atEnd() {
          // At the end means the position is at or beyond length. An empty stream is therefore
          // always at the end.
          return getPosition() > length-1;
     }

     // Throws a checked exception without declaring it
     private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
          throw (T) t;
     }

}
