package tiny.lib.natives.net;

import android.net.LocalSocketAddress;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.UnixSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketAddress;

/**
 * A unix-domain socket for ExLocalServerSocket, over the android.system.Os calls: created,
 * bound to a LocalSocketAddress in its namespace, listening and accepting into another impl.
 */
class ExLocalSocketImpl {

	/**
	 * Null until create or accept sets it, and null again after close.
	 */
	private FileDescriptor fd;

	ExLocalSocketImpl() {
	}

	ExLocalSocketImpl(FileDescriptor fd) {
		this.fd = fd;
	}

	private static IOException rethrow(ErrnoException e) {
		// Keeps the ErrnoException as the cause, so its error code is not lost.
		return new IOException(e.getMessage(), e);
	}

	private static SocketAddress unixAddress(LocalSocketAddress address) {
		switch (address.getNamespace()) {
			case ABSTRACT:
				// Abstract names live outside the filesystem, so no file is created.
				return UnixSocketAddress.createAbstract(address.getName());
			case RESERVED:
				// Reserved names map to a file under /dev/socket.
				return UnixSocketAddress.createFileSystem("/dev/socket/" + address.getName());
			default:
				// A filesystem name is used as the path exactly as given.
				return UnixSocketAddress.createFileSystem(address.getName());
		}
	}

	/** Creates the socket: a stream socket, else a datagram one. */
	void create(boolean stream) throws IOException {
		// Refused so the existing descriptor is not overwritten and lost.
		if (fd != null)
			throw new IOException("socket already created");
		try {
			fd = Os.socket(OsConstants.AF_UNIX, stream ? OsConstants.SOCK_STREAM : OsConstants.SOCK_DGRAM, 0);
		} catch (ErrnoException e) {
			throw rethrow(e);
		}
	}

	void bind(LocalSocketAddress address) throws IOException {
		try {
			Os.bind(fd, unixAddress(address));
		} catch (ErrnoException e) {
			throw rethrow(e);
		}
	}

	void listen(int backlog) throws IOException {
		try {
			Os.listen(fd, backlog);
		} catch (ErrnoException e) {
			throw rethrow(e);
		}
	}

	/** Blocks until a client connects; the connection's descriptor goes to the given impl. */
	void accept(ExLocalSocketImpl target) throws IOException {
		try {
			// A null peer address means the client's address is not read back.
			target.fd = Os.accept(fd, null);
		} catch (ErrnoException e) {
			throw rethrow(e);
		}
	}

	/** The bound address, read back from the socket, as a filesystem address of its path. */
	LocalSocketAddress getSockAddress() throws IOException {
		try {
			SocketAddress address = Os.getsockname(fd);
			// Only a unix address carries a path. Any other address gives null.
			String path = address instanceof UnixSocketAddress
					? new String(((UnixSocketAddress) address).getSunPath(), "UTF-8") : null;
			return path != null ? new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM) : null;
		} catch (ErrnoException e) {
			throw rethrow(e);
		}
	}

	FileDescriptor getFileDescriptor() {
		return fd;
	}

	void close() throws IOException {
		if (fd != null) {
			try {
				Os.close(fd);
			} catch (ErrnoException e) {
				throw rethrow(e);
			} finally {
				// Cleared even when close fails, so a second close does nothing.
				fd = null;
			}
		}
	}
}
