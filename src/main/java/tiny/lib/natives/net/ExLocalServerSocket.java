/*
 * Server side of a local socket built on ExLocalSocketImpl. Each constructor leaves the impl
 * listening with a backlog of 50, either after creating it and binding it to an address, or
 * directly on a descriptor that is already open, whose address is then read back. accept hands a
 * fresh impl to the listening one and wraps that impl's descriptor in an Android LocalSocket.
 */
package tiny.lib.natives.net;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;

public class ExLocalServerSocket {

	/**
	 * Passed to listen as the limit on pending connections.
	 */
	private static final int LISTEN_BACKLOG = 50;

	private final ExLocalSocketImpl impl;
	private final LocalSocketAddress localAddress;

	public ExLocalServerSocket(String name) throws IOException {
		impl = new ExLocalSocketImpl();
		impl.create(true);
		localAddress = new LocalSocketAddress(name);
		impl.bind(localAddress);
		impl.listen(LISTEN_BACKLOG);
	}

	public ExLocalServerSocket(LocalSocketAddress address) throws IOException {
		impl = new ExLocalSocketImpl();
		impl.create(true);
		localAddress = address;
		impl.bind(localAddress);
		impl.listen(LISTEN_BACKLOG);
	}

	/**
	 * Create and bind are skipped for an existing descriptor, and the address is read from the
	 * impl after listen.
	 */
	public ExLocalServerSocket(FileDescriptor fd) throws IOException {
		impl = new ExLocalSocketImpl(fd);
		impl.listen(LISTEN_BACKLOG);
		localAddress = impl.getSockAddress();
	}

	public LocalSocketAddress getLocalSocketAddress() {
		return localAddress;
	}

	public LocalSocket accept() throws IOException {
		ExLocalSocketImpl acceptedImpl = new ExLocalSocketImpl();
		impl.accept(acceptedImpl);
		return new LocalSocket(acceptedImpl.getFileDescriptor());
	}

	/**
	 * Descriptor of the listening socket, not of any accepted connection.
	 */
	public FileDescriptor getFileDescriptor() {
		return impl.getFileDescriptor();
	}

	public void close() throws IOException {
		impl.close();
	}

}
