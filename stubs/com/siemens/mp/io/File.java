// Stand-in for the Siemens phones' file API (com.siemens.mp.io.File), which no registry serves.
// It keeps every file in one folder on disk: the system property bookreader.files names it, and
// without it the folder is "bookreader-files" in the working directory. Only the members that
// the reader calls are here.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class File {

   private static final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
   private static int nextHandle = 1;

   // Opens the file for reading and writing, creating it when it is missing. Returns a handle, or
   // -1 when the file cannot be opened.
   public int open(String name) throws IOException {
      // The one-argument form, the only one MicroEmulator offers a MIDlet.
      String folder = System.getProperty("bookreader.files");
      java.io.File dir = new java.io.File(folder == null ? "bookreader-files" : folder);
      dir.mkdirs();
      try {
         RandomAccessFile file = new RandomAccessFile(new java.io.File(dir, name), "rw");
         synchronized (files) {
            files.put(nextHandle, file);
            return nextHandle++;
         }
      } catch (IOException e) {
         return -1;
      }
   }

   private static RandomAccessFile get(int handle) throws IOException {
      synchronized (files) {
         RandomAccessFile file = files.get(handle);
         if (file == null) {
            throw new IOException("no open file with handle " + handle);
         }
         return file;
      }
   }

   public int length(int handle) throws IOException {
      return (int) get(handle).length();
   }

   public int seek(int handle, int position) throws IOException {
      get(handle).seek(position);
      return position;
   }

   public int read(int handle, byte[] buffer, int offset, int count) throws IOException {
      return get(handle).read(buffer, offset, count);
   }

   public int write(int handle, byte[] buffer, int offset, int count) throws IOException {
      get(handle).write(buffer, offset, count);
      return count;
   }

   public int close(int handle) throws IOException {
      get(handle).close();
      synchronized (files) {
         files.remove(handle);
      }
      return 0;
   }
}
