/*
 * Abstract byte stream that maps a running read position onto fixed-size blocks fetched by the
 * subclass's readBlock. It also has helpers that pick an unused temporary file and unzip the
 * stream's first entry into a file. read and skip move currPosition, and readBlocks splits each
 * request into per-block readBlock calls.
 */
package tiny.lib.misc.stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import tiny.lib.log.TinyLog;

public abstract class BlockInputStream extends InputStream {
protected int blockSize;
protected int dataSize;
private int currPosition = 0;
/**
 * readBlocks passes the start within the block as offset, the byte count as size and the bytes
 * already read as readed; returning 0 ends the read.
 */
protected abstract int readBlock(int blockIndex, byte[] buffer, int offset, int size, int readed);
public int getDataSize(){return dataSize;}
public BlockInputStream() {}
/**
 * Picks a nanoTime-named file in location that does not exist yet, without creating it; after an
 * exception it falls back to File.createTempFile, which does create one.
 */
public static File getTempFile(File location){
	File res;
	try {
		while (true) {
			String tmpfileName=Long.toString(System.nanoTime());
			res = new File(location, tmpfileName);
			if (!res.exists()) {
				break;
			}
		}
	}
	catch(Exception e){
		try{
			res = File.createTempFile("lib", ".so", location);
		}
		catch(Exception e2){
			try {
				res = new File(location, "libnative_tmp.so");
			} catch (Exception e3){
				TinyLog.reportError("Assertion wtf");
				res=null;
			}
		}
	}
	return res;
}
//Extract stream to given dst file
public boolean extractTo(File outFile){
	boolean res=true;
	BufferedInputStream bis=null;ZipInputStream zip=null;FileOutputStream os = null;
	try{
		bis = new BufferedInputStream(this, blockSize);
		zip = new ZipInputStream(bis);
		os = new FileOutputStream(outFile);
		if(zip.getNextEntry() == null) throw new Exception("Zip stream error");
		byte buff[] = new byte[blockSize];int nread;
		while((nread = zip.read(buff)) > 0) os.write(buff, 0, nread);
		if((outFile == null)||(!outFile.exists())) throw new Exception("File not found");
	} catch (Exception e){
		res=false;
		TinyLog.errorWithThrowable("Error unpacking ib stream", e);
	} finally {
		if (bis != null) {
			try {
				bis.close();
			} catch (Exception e) {
				TinyLog.errorWithThrowable("Error unpacking ib stream", e);
			}
		}
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
				TinyLog.errorWithThrowable("Error unpacking ib stream", e);
			}
		}
		if (zip != null) {
			try {
				zip.close();
			} catch (Exception e) {
				TinyLog.errorWithThrowable("Error unpacking ib stream", e);
			}
		}
	}
	return res;
}
@Override
public void close() throws IOException {
	super.close();
}
@Override
public int available() throws IOException {return 0;}
@Override
public boolean markSupported() {return false;}
@Override
public void mark(int readlimit) {}
@Override
public int read() throws IOException {
	byte[] b = new byte[1];
	if (readBlocks(b, currPosition, 1) == 0) return -1;
	currPosition++;
	return b[0] & 0xFF;
}
@Override
public int read(byte[] buffer) throws IOException {
	int res=readBlocks(buffer, currPosition, buffer.length);
	if (res == 0 && buffer.length > 0) return -1;
	currPosition+=res;
	return res;
}
@Override
public int read(byte[] buffer, int offset, int length) throws IOException {
	// InputStream's default calls read() once per byte, so each byte BufferedInputStream requests
	// costs a one-byte readBlocks call.
	return super.read(buffer, offset, length);
}
@Override
public void reset() throws IOException {
	throw new IOException("Unsupported operation");
}
@Override
public long skip(long byteCount) throws IOException {
	currPosition+=byteCount;
	return byteCount;
}
protected int readBlocks(byte[] buffer, int requestedOffset, int requestedSize) {
	// Example with blockSize 4096, offset 4000 and size 200: block 0 is asked for 96 bytes from
	// 4000, then block 1 for 104 bytes from 0 with readed 96. blockSize must be positive, or the
	// division throws.
	int currBlock = requestedOffset / blockSize;
	int skippedFromBlock = requestedOffset-(currBlock*blockSize);
	int totalRead=0;
	while(totalRead<requestedSize){
		int readed=readBlock(currBlock++, buffer, skippedFromBlock, (blockSize-skippedFromBlock > requestedSize-totalRead ? requestedSize-totalRead : blockSize-skippedFromBlock), totalRead);
		if (readed == 0) break;
		totalRead+=readed;
		skippedFromBlock=0;
	}
	return totalRead;
}
}
