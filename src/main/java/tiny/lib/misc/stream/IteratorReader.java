package tiny.lib.misc.stream;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * Reader that concatenates the strings from an iterator with no separator; null elements read as
 * empty strings.
 */
public class IteratorReader extends Reader {
    private Iterator<String> iter;
    private String chunk;
    private int chunkPos;
    private int chunkLength;
 
    /**
     * Creates a new IteratorReader object given an iterator of Strings.
     * @param iter the iterator of strings
     */
    public IteratorReader(Iterator<String> iter) {
        this.iter = iter;
    }
 
    @Override
    /** Close the stream once you have called close, calls to most methods in this
     * class will cause an IOException to be thrown.*/
    public void close() {
        // Closing drops the iterator, which is the closed flag; any text still buffered in chunk
        // is no longer reachable.
        this.iter = null;
    }
 
    /** Checks whether the stream is closed or not.
     * @return true if this stream has been closed
     */
    private boolean isClosed() {
        return iter == null;
    }
 
    /** Throw an exception if the stream is closed.
     * @throws IOException if the stream is closed
     */
    private void ensureOpen() throws IOException {
        if (isClosed())
            throw new IOException("IteratorReader is closed");
    }
 
    /** Attempts to advance the stream to the next string, returns true if it was
     * able to do so.
     * @return true if the attempt to advance is successful, false otherwise.
     */
    private boolean advance() {
        // Starting over at position 0 for every chunk means a read never spans two strings.
        if (iter == null)
            return false;
        chunkPos = 0;
        if (iter.hasNext()) {
            chunk = iter.next();
            chunkLength = chunk != null ? chunk.length() : 0;
            return true;
        }
        else {
            chunk = null;
            chunkLength = 0;
            return false;
        }
    }
 
    @Override
    /** whether this stream supports the mark operator or not.
     * @return this returns false since mark is not supported
     */
    public boolean markSupported() {
        return false;
    }
 
    @Override
    /**
     * reads single characters from the stream.
     * @return -1 if at the end of strings, (-1 != '\uFFFF'), it returns the 
     * character read otherwise.
     */
    public int read() throws IOException {
        synchronized (lock) {
            ensureOpen();
            // Loop rather than if, so runs of empty or null strings are skipped without returning
            // early.
            while (chunkPos >= chunkLength) {
                if (!advance())
                    return -1;
            }
            return chunk.charAt(chunkPos++);
        }
    }
 
    /** checks whether the array bounds specified are valid or not.
     * @param arrayLength the length of the array
     * @param offset the offset within the array
     * @param len the number of elements accessed in the array
     */
    private static void checkBounds(int arrayLength, int offset, int len) {
        // OR-ing the two values is negative if either is negative; the subtraction avoids int
        // overflow that offset + len could cause.
        if ((offset | len) < 0 || offset > arrayLength || arrayLength - offset < len)
            throw new IndexOutOfBoundsException(String.format("Array out of bound: %d, %d, %d",
                   arrayLength, offset, len));
    }
 
    @Override
    /** reads up to len characters copying them to the array chars[].
     * @param chars the buffer to read into.
     * @param off the offset in the buffer to store the characters at
     * @param len the number of characters to read.
     * @return the number of characters read or -1 if the end of strings was
     * reached.
     */
    public int read(char[] chars, int off, int len) throws IOException {
        synchronized (lock) {
            ensureOpen();
            checkBounds(chars.length, off, len);
            // Zero-length requests return 0 even at end of input, as the Reader contract requires.
            if (len == 0)
                return 0;
            while (true) {
                if (chunkPos < chunkLength) {
                    // Copies at most to the end of the current chunk, so one call returns fewer
                    // than len characters whenever the chunk runs out.
                    int length = chunkPos + len > chunkLength ? chunkLength
                            : chunkPos + len;
                    chunk.getChars(chunkPos, length, chars, off);
                    int read = length - chunkPos;
                    chunkPos = length;
                    return read;
                }
                if (!advance())
                    return -1;
            }
        }
    }
 
    @Override
    /** Returns a boolean indicating if the stream is ready or not.
     * @return true is returned if the stream isn't closed.
     * @throws IOException if the IteratorReader is closed.
     */
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            // Always true while open: iterator reads don't block on I/O, though hasNext itself
            // may.
            return true;
        }
    }
 }
