/*
 * Buffered writer that encodes text as UTF-8 into a file and, on close, also closes the inner
 * writer and the file stream.
 */
package tiny.lib.misc.stream;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import tiny.lib.log.TinyLog;

public class Utf8FileWriter extends BufferedWriter {
	public static final Charset utf8Charset;
	Writer writer;
	OutputStream stream;
static { 
	Charset cs;
	try {
		// If the UTF-8 lookup fails, it falls back to the platform charset, and text is then not
		// written as UTF-8.
		cs = Charset.forName("utf8");
	} catch(UnsupportedCharsetException uce) {
		TinyLog.infoFormatted("Can't find UTF8 charset");
		cs = Charset.defaultCharset();
	}
	utf8Charset = cs;
}
protected Utf8FileWriter(Writer writer) {
	super(writer);
	this.writer = writer;
}
public static Utf8FileWriter openFile(String file) throws IOException {
	FileOutputStream rv = new FileOutputStream(file);
	OutputStreamWriter writer = new OutputStreamWriter(rv, utf8Charset);
	Utf8FileWriter self = new Utf8FileWriter(writer);
	// Kept so close can release the file stream; it stays null for instances built through the
	// constructor.
	self.stream = rv;
	return self;
}
@Override
public void close() {
	try {
		super.close();
	}
	catch(IOException ignored) {}
	if (this.writer != null) {
		try {
			this.writer.close();
		}
		catch(IOException ignored) {}
		this.writer = null;
	}
	if (this.stream != null) {
		try {
			this.stream.close();
		}
		catch(IOException ignored) {}
		this.stream = null;
	}
}
}
