/*
 * Collects constants named after POSIX file flags, permission bits, file types and seek origins,
 * written as Java octal literals, and declares native calls for descriptor I/O, seeking, ownership
 * and mode queries and changes, directory sizing and copying. Callers get an int descriptor from
 * open or getFd, pass it to read, write, pread, pwrite or lseek, then release it with close. The
 * non-native overloads only fill in defaults or turn a File into its absolute path before calling
 * the native method of the same name. The is* helpers decode the type field of a mode value, such
 * as one returned by getMode.
 */
package tiny.lib.natives;

import java.io.File;
import java.io.IOException;

public final class FileNativeUtils {
	/**
	 * Holds only static members; the private constructor prevents instances.
	 */
	private FileNativeUtils(){}

	/**
	 * Access modes are alternatives, not separate bits: O_RDONLY is zero, so it cannot be detected
	 * with a bitwise AND.
	 */
	public static final int O_RDONLY = 000000;
	public static final int O_WRONLY = 000001;
	public static final int O_RDWR = 000002;
	
	public static final int O_APPEND = 00002000;
	public static final int O_NONBLOCK = 00004000;
	public static final int O_NOFOLLOW  = 00400000; 

	/**
	 * Creation flags are ORed with an access mode, for example O_WRONLY | O_CREAT | O_TRUNC is
	 * 01101 octal, 577 decimal.
	 */
	public static final int O_CREAT = 00000100;
	public static final int O_EXCL = 00000200;
	public static final int O_NOCTTY = 00000400;
	public static final int O_TRUNC = 00001000;
	public static final int O_NOATIME = 01000000;

	public static final int S_ISUID = 04000;
	public static final int S_ISGID = 02000;
	public static final int S_ISVTX = 01000;
	
	/**
	 * Each RWX mask is the OR of its three bits, 00700 = 00400 | 00200 | 00100, and a mode of 0755
	 * is S_IRWXU | S_IRGRP | S_IXGRP | S_IROTH | S_IXOTH.
	 */
	public static final int S_IRWXU = 00700;
	public static final int S_IRUSR = 00400;
	public static final int S_IWUSR = 00200;
	public static final int S_IXUSR = 00100;
	public static final int S_IRWXG = 00070;
	public static final int S_IRGRP = 00040;
	public static final int S_IWGRP = 00020;
	public static final int S_IXGRP = 00010;
	public static final int S_IRWXO = 00007;
	public static final int S_IROTH = 00004;
	public static final int S_IWOTH = 00002;
	public static final int S_IXOTH = 00001;
	
	/**
	 * S_IFMT isolates the file-type field; the S_IF* values below are codes within that field
	 * rather than independent bits.
	 */
	public static final int S_IFMT = 0170000;
	public static final int S_IFREG = 0100000;
	public static final int S_IFBLK = 0060000;
	public static final int S_IFDIR = 0040000;
	public static final int S_IFCHR = 0020000;
	public static final int S_IFIFO = 0010000;
	public static final int S_IFLNK = 0120000;
	public static final int S_IFSOCK = 0140000;
	
	/**
	 * Type codes share bits, so each helper masks with S_IFMT and then compares for equality; a
	 * link mode 0120777 has the 0100000 bit of S_IFREG set, but 0120777 & S_IFMT is 0120000, so
	 * isREG is false and isLNK is true.
	 */
	public static boolean isLNK(int mode){
		return (mode & S_IFMT) == S_IFLNK;
	}
	public static boolean isREG(int mode){
		return (mode & S_IFMT) == S_IFREG;
	}
	public static boolean isDIR(int mode){
		return (mode & S_IFMT) == S_IFDIR;
	}
	public static boolean isCHR(int mode){
		return (mode & S_IFMT) == S_IFCHR;
	}
	public static boolean isBLK(int mode){
		return (mode & S_IFMT) == S_IFBLK;
	}
	public static boolean isFIFO(int mode){
		return (mode & S_IFMT) == S_IFIFO;
	}
	public static boolean isSOCK(int mode){
		return (mode & S_IFMT) == S_IFSOCK;
	}
	
	/**
	 * Origin values for the whence argument of lseek and lseek64.
	 */
	public static final int SEEK_SET = 0;
	public static final int SEEK_CUR = 1;
	public static final int SEEK_END = 2;
	
	/**
	 * Returns the int descriptor that the descriptor methods take and that close releases.
	 */
	public static native int open(String fpath, int flags)
	throws IOException;
	public static native int read(int fd, byte[] buff, int offset, int len) 
	throws IOException;
	public static native int write(int fd, byte[] buff, int offset, int len) 
	throws IOException;
	public static native int pread(int fd, byte[] buff, int offset, int len, int bsize) 
	throws IOException;
	public static native int pwrite(int fd, byte[] buff, int offset, int len, int bsize) 
	throws IOException;
	/**
	 * These overloads pass buff.length as the last argument of the five-argument native, with
	 * offset 0 where no offset is given.
	 */
	public static int pread(int fd, byte[] buff, int offset, int len) 
	throws IOException {
		return pread(fd, buff, offset, len, buff.length);
	}
	public static int pwrite(int fd, byte[] buff, int offset, int len) 
	throws IOException {
		return pwrite(fd, buff, offset, len, buff.length);
	}
	public static int pread(int fd, byte[] buff, int len) 
	throws IOException {
		return pread(fd, buff, 0, len, buff.length);
	}
	public static int pwrite(int fd, byte[] buff, int len) 
	throws IOException {
		return pwrite(fd, buff, 0, len, buff.length);
	}
	public static int read(int fd, byte[] buff, int len) 
	throws IOException {
		return read(fd, buff, 0, len);
	}
	public static int write(int fd, byte[] buff, int len) 
	throws IOException {
		return write(fd, buff, 0, len);
	}
	/**
	 * Reads into the whole array, for example a 4096-byte buff becomes read(fd, buff, 0, 4096).
	 */
	public static int read(int fd, byte[] buff) 
	throws IOException {
		return read(fd, buff, 0, buff.length);
	}
	public static int write(int fd, byte[] buff) 
	throws IOException {
		return write(fd, buff, 0, buff.length);
	}
	/**
	 * Offsets and results here are int, so positions above Integer.MAX_VALUE need lseek64.
	 */
	public static native int lseek(int fd, int amount, int whence) 
	throws IOException;
	public static native long lseek64(int fd, long amount, int whence) 
	throws IOException;
	public static native boolean close(int fd) throws IOException;
	public static native int getFd(Object fdo);

	/**
	 * The returned mode can be tested with the is* helpers and the S_I* permission masks.
	 */
	public static native int getMode(String fpath) throws IOException;
	public static native long getUid(String fpath) throws IOException;
	public static native long getGid(String fpath) throws IOException;
	public static native void setMode(String fpath, int mode)
			throws IOException;
	public static native void setOwner(String fpath, long uid, long gid)
			throws IOException;
	public static native long getBlocksCount(String fpath)
			throws IOException;
	
	public static native long getDirSize(String path, String excludePath);
	/**
	 * Calls the native version with a null excludePath.
	 */
	public static long getDirSize(String path){
		return getDirSize(path, null);
	}
	
	public static native void copyFile(String src, String dst, int len) throws IOException;
	/**
	 * Paths come from getAbsolutePath, so a relative File resolves against the working directory,
	 * and a null File throws NullPointerException before native code runs.
	 */
	public static void copyFile(File src, File dst, int len) throws IOException {
		copyFile(src.getAbsolutePath(), dst.getAbsolutePath(), len);
	}
	
	public static int getMode(File f) throws IOException {
		return getMode(f.getAbsolutePath());
	}
	
	public static long getUid(File f) throws IOException {
		return getUid(f.getAbsolutePath());
	}
	
	public static long getGid(File f) throws IOException {
		return getGid(f.getAbsolutePath());
	}
	
	public static void setMode(File f, int mode) throws IOException {
		setMode(f.getAbsolutePath(), mode);
	}
	public static void setOwner(File f, long uid, long gid) throws IOException {
		setOwner(f.getAbsolutePath(), uid, gid);		
	}
	
	public static long getBlocksCount(File f) throws IOException
	{
		return getBlocksCount(f.getAbsolutePath());
	}
}
