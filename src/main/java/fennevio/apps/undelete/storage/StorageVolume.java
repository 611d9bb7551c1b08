/*
 * Describes one storage volume by label, mount path, file-system name and an integer flag set, and
 * carries it between Android components as a Parcelable. Equality rests on the label alone. The
 * file-system string is checked by name to tell FAT and ext kinds apart.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import tiny.lib.misc.embedded.StringUtils;

public class StorageVolume implements Parcelable {

	protected String label, path, fileSystem;
	protected int flags;

	public StorageVolume() {
		super();
		this.flags = 0;
	}

	public StorageVolume(String label, String path, String fileSystem) {
		this();
		this.label = label;
		this.path = path;
		this.fileSystem = fileSystem;
	}

	public StorageVolume(String label, String path, String fileSystem, int flags) {
		this(label, path, fileSystem);
		this.setFlags(flags);
	}

	@Override
	public boolean equals(Object o) {
		// Only labels are compared, so two volumes with the same label but different paths or
		// flags are equal; two null labels also count as equal.
		boolean res = false;
		if (o != null) {
			if (o instanceof StorageVolume) {
				StorageVolume v = (StorageVolume) o;
				if (this.label != null) {
					res = this.label.equals(v.label);
				} else {
					res = v.label == null;
				}
			} else {
				res = super.equals(o);
			}
		}
		return res;
	}

	public boolean isFat() {
		// Case-insensitive suffix test, so "vfat" or "FAT" count as FAT; a null or empty file
		// system gives false.
		return StringUtils.isEmpty(this.fileSystem) ? false : fileSystem.toLowerCase().endsWith("fat");
	}

	public boolean isExt() {
		// Prefix test, so "ext2", "ext3" and "ext4" all match.
		return StringUtils.isEmpty(this.fileSystem) ? false : fileSystem.toLowerCase().startsWith("ext");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the read order in createFromParcel: label, path, file system,
		// then flags.
		out.writeString(this.label);
		out.writeString(this.path);
		out.writeString(this.fileSystem);
		out.writeInt(this.flags);
	}

	public static final Parcelable.Creator<StorageVolume> CREATOR = new Parcelable.Creator<StorageVolume>() {

		@Override
		public StorageVolume createFromParcel(Parcel in) {
			StorageVolume s = new StorageVolume();
			s.label = in.readString();
			s.path = in.readString();
			s.fileSystem = in.readString();
			s.flags = in.readInt();
			return s;
		}

		@Override
		public StorageVolume[] newArray(int size) {
			return new StorageVolume[size];
		}
	};

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the fileSystem
	 */
	public String getFileSystem() {
		return fileSystem;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getFileName() {
		// Returns the last path component, for example "sdcard" for "/mnt/sdcard".
		return new File(this.getPath()).getName();
	}

	public boolean isFatOrExt() {
		return isFat() || isExt();
	}
	
}
