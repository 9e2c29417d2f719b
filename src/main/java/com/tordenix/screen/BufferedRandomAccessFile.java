/*
 * Keeps one in-memory window of the file over RandomAccessFile, so reads and writes reach the disk
 * only when a position falls outside it. The window is at least 64 KiB long and starts at a
 * multiple of 65536. seek is the only method that moves the window: it flushes dirty bytes, loads
 * the new range with fillBuffer and sets the position. Reads and writes work on the buffer and
 * call seek when they reach the end of the loaded data. Buffered writes reach the file only
 * through flush, close or a later seek.
 */
package com.tordenix.screen;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class BufferedRandomAccessFile extends RandomAccessFile
 {
     private String path;
     /**
      * File offset one past the last byte the window can hold; writes may grow the data up to this
      * point but not beyond it.
      */
     private long bufferLimit;
     /**
      * bufferStart and bufferEnd bound the valid bytes in buffer, as file offsets; bufferEnd stays
      * below bufferLimit when the file ends inside the window.
      */
     private long bufferStart;
     private long bufferEnd;
     private byte[] buffer;
     private boolean bufferDirty;
     /**
      * Where the underlying file pointer stands, tracked so that seeks on it are skipped when it
      * is already in place.
      */
     private long filePos;
     private long position;
     private boolean eof;
     private boolean modified;

     public BufferedRandomAccessFile(String file, String mode) throws FileNotFoundException
     {
        this(file, mode, 0);
     }

    public BufferedRandomAccessFile(String file, String mode, int bufSize) throws FileNotFoundException
     {
        super(file, mode);

        path = file;
        resetBuffer(bufSize);
    }

    private void resetBuffer(int bufSize)
    {
       bufferDirty = false;
       bufferStart = bufferEnd = position = 0;
       // Sizes below 65536, including the 0 passed by the two-argument constructor, are raised to
       // 65536.
       int bs = bufSize > 65536 ? bufSize : 65536;
       buffer = new byte[bs];
       bufferLimit = 65536;
       eof = false;
       filePos = 0;
    }

    @Override
    public void close() throws IOException
    {
       // Flushing inside try means the buffer is dropped and the descriptor closed even when
       // writing the dirty bytes throws.
       try {
           flush();
       } finally {
           buffer = null;
           super.close();
       }
    }

    public void flush() throws IOException
    {
       flushBuffer();
    }

    private void flushBuffer() throws IOException
    {
       if(bufferDirty) {
           if(filePos != bufferStart)
               super.seek(bufferStart);
           // Only bytes from the window start up to position are written, which is why seek
           // flushes before moving position backwards inside a dirty window.
           int len = (int)(position - bufferStart);
           super.write(buffer, 0, len);
           filePos = position;
           bufferDirty = false;
       }
    }

    private int fillBuffer() throws IOException
    {
       int cnt = 0;
       int rem = buffer.length;
       // One read may return fewer bytes than asked, so this loops until the buffer is full or the
       // file ends; cnt is the number of bytes actually loaded.
       while(rem > 0) {
           int n = super.read(buffer, cnt, rem);
           if(n < 0) {
               break;
           }
           cnt += n;
           rem -= n;
       }
       if(cnt < 0 && (eof = cnt < buffer.length))
           Arrays.fill(buffer, cnt, buffer.length, (byte)0xff);
       filePos += cnt;
       return cnt;
    }

    @Override
    public void seek(long newPos) throws IOException
    {
       if(newPos >= bufferEnd || newPos < bufferStart) {
           flushBuffer();
           // Masking aligns the window to 64 KiB: seek(70000) gives bufferStart 65536 and, with a
           // 65536-byte buffer, bufferLimit 131072; for a 100000-byte file bufferEnd becomes
           // 100000.
           bufferStart = newPos & ~0xffff;
           bufferLimit = bufferStart + buffer.length;
           if(filePos != bufferStart) {
               super.seek(bufferStart);
               filePos = bufferStart;
           }
           int len = fillBuffer();
           bufferEnd = bufferStart + len;
           // Past the end of the file the window reads as zeros up to the position, so a write
           // there leaves no old bytes in the gap.
           if(newPos > bufferEnd)
               Arrays.fill(buffer, len, (int)(newPos - bufferStart), (byte)0);
           eof = false;
        } else if(newPos < position) {
           flushBuffer();
        }
       position = newPos;
    }

    @Override
    public long getFilePointer()
    {
        return position;
    }
    
    @Override
    public long length() throws IOException
    {
        // Buffered writes past the end of the file are not on disk yet, so the logical position
        // can be larger than the underlying length.
        return Math.max(position, super.length());
    }

    @Override
    public int read() throws IOException
    {
        // At the end of the loaded data the window is reloaded at position; if no bytes follow,
        // the file has ended and -1 is returned.
        if(position >= bufferEnd) {
            if(eof)
               return -1;
            seek(position);
           if(position == bufferEnd)
                return -1;
        }

        byte res = buffer[(int)(position-bufferStart)];
        position++;
        return res & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if(position >= bufferEnd) {
           if(eof)
                return -1;
            seek(position);
           if(position == bufferEnd)
                return -1;
        }

        // A call returns at most what remains in the current window, so it can return fewer bytes
        // than asked before the file ends.
        len = Math.min(len, (int)(bufferEnd-position));
        int bufferOffset = (int)(position-bufferStart);
        System.arraycopy(buffer, bufferOffset, b, off, len);
        position += len;
        return len;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (position >= bufferEnd) {
            if (eof && bufferEnd < bufferLimit)
               bufferEnd += 1;
            else {
               seek(position);
               if (position == bufferEnd)
                    bufferEnd += 1;
            }
        }
        buffer[(int)(position-bufferStart)] = (byte)b;
        position++;
        bufferDirty = true;
        modified = true;
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
          int n = bufferWrite(b, off, len);
            off += n;
            len -= n;
           bufferDirty = true;
           modified = true;
        }
    }

    private int bufferWrite(byte[] b, int off, int len) throws IOException
    {
       if (position >= bufferEnd) {
           // Writing at or past the end of the data may fill the window up to bufferLimit, and
           // the data then ends at the last byte written. eof marks a window that holds the end
           // of the file, so later writes there need no reload.
           if (!eof || bufferEnd >= bufferLimit) {
             seek(position);
             eof = position >= bufferEnd;
            }
        }
        // Example: with window 65536 to 131072 and position 131000, a 100-byte write copies 72
        // bytes here; the next call finds position at bufferLimit, seeks to 131072 and copies the
        // last 28.
        len = Math.min(len, (int)(bufferLimit-position));
        int bufferOffset = (int)(position-bufferStart);
        System.arraycopy(b, off, buffer, bufferOffset, len);
        position += len;
        bufferEnd = Math.max(bufferEnd, position);
        return len;
    }
}
