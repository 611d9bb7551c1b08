/*
 * Loads a native library from a NativeLibrarySource by extracting the stream for the device's ABI
 * into the cache directory and passing that file to System.load. The static block builds
 * supportedAbis from Build.CPU_ABI, most specific first. findLibrary asks the source for each ABI
 * in turn and takes the first stream it gets. Loads are synchronized and remembered per source
 * class, so a repeat call returns at once.
 */
package tiny.lib.misc.embedded;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.stream.BlockInputStream;

/**
 * Helper for loading native libraries. 
 * 
 * Determines correct ABI version and extracts native library to the cache directory.
 *
 */
public class NativeLoader {

	/** Preventing duplicate loading */
	private static HashMap<Class<?>, Boolean> loadedByClass = new HashMap<>();
	private static HashMap<String, Boolean> loadedByName = new HashMap<>();

	private static Abi[] supportedAbis;
	private static Abi[] abisWithFallback;

	// Prepare capable ABIs
	static {
		ArrayList<Abi> lst = new ArrayList<Abi>(10);
		String abi = Build.CPU_ABI;
		// Each pass maps the current name, then cuts it at the last '-'. For example,
		// "armeabi-v7a" gives ArmeabiV7, then "armeabi" gives Armeabi, then the empty name ends
		// the loop, leaving {ArmeabiV7, Armeabi}.
		for (;;) {
			Abi a = abiFor(abi);
			if(!lst.contains(a))
				lst.add(a);
			int i = abi.lastIndexOf('-');
			abi = i<0 ? "" : abi.substring(0, i);
			if(abi.length()<=0) {
				// ABIs collected from the full CPU ABI name down to its shorter prefixes
				supportedAbis = lst.toArray(new Abi[lst.size()]);
				lst.add(Abi.empty);
				abisWithFallback = lst.toArray(new Abi[lst.size()]);
				break;
			}
		}
	}

	public static synchronized void loadLibrary(Class<? extends NativeLibrarySource> srcClass) {
		Boolean flag = loadedByClass.get(srcClass);
		if(flag!=null && flag) {
			return;
		}

		// Resolve library source
		NativeLibrarySource src = InstanceFactory.get(srcClass);
		if (src == null) {
			throw new RuntimeException("Error loading "+srcClass.getName());
		}

		// Resolve input stream
		BlockInputStream in = findLibrary(src);
		if(in==null)
			throw new RuntimeException("Can't find library "+src.getName());

		// Prepare temp output file
		Context context = InstanceFactory.getContext();
		File directory = context.getCacheDir();
		directory.mkdirs();
		File file = BlockInputStream.getTempFile(directory);
		if(file==null) {
			throw new RuntimeException("Can't find location of library "+src.getName());
		}

		// Try to extract, throw error
		try {
			// The loaded flag is set only after System.load returns, so a failed extraction or
			// load throws and a later call tries again. The finally block deletes the temp file in
			// every case.
			if(!in.extractTo(file)) {
				throw new IOException("Unpack error");
			}
			System.load(file.getAbsolutePath());
			loadedByClass.put(srcClass, Boolean.TRUE);
		} catch(Exception ex) {
			throw new RuntimeException("Can't extract "+file.getAbsolutePath(), ex);
		} finally {
			if(file.exists())
				file.delete();
		}

	}
	private static BlockInputStream findLibrary(NativeLibrarySource s) {
		BlockInputStream b = null;
		for(Abi abi : supportedAbis) {
			b = s.resolve(abi);
			if(b != null) break;
		}
		return b;
	}

	public static Abi abiFor(String abi) {
		if(StringUtils.isEmpty(abi)) return Abi.Armeabi;
		abi = abi.toLowerCase();
		// Constants are tried in declaration order, so "armeabi-v7" is listed ahead of "armeabi"
		// to win the match.
		for(Abi a : Abi.values()) {
			if(abi.startsWith(a.prefix)) {
				return a;
			}
		}
		throw new RuntimeException("Unsupported arch "+abi);
	}

	public enum Abi {
		Arm64eabiV8("arm64-v8a", "a64"),
		ArmeabiV7("armeabi-v7", "a7"),
		Armeabi("armeabi", "a5"),
		Mips64("mips64", "m64"),
		MipsR2Sf("mips-r2-sf", "m2s"),
		MipsR2("mips-r2", "m2"),
		Mips("mips", "m"),
		x86_64("x86_64", "x86_64"),
		x86("x86", "x86"),
		empty("", "");

		Abi(String prefix, String tag) {
			this.prefix = prefix;
			this.tag = tag;
		}

		public final String prefix;
		public final String tag;
	}


}
