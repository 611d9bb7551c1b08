/*
 * Holds the state shared by both scanner result types and defines the parcel format that carries
 * them. writeToParcel writes the scan type, then the subclass's own fields via writeTypeData, then
 * start block, type, name, path, sizes, extra, attributes and flags. CREATOR reads the type, lets
 * the matching subclass read its part, and fills the rest in the same order, so both sides must
 * change together. Subclasses supply streams and path building, which openFd combines with the
 * scanner's mount point to open a descriptor through the device. Display names, generated names
 * and MIME types are derived from name, start block and file type.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.net.URLConnection;
import java.util.LinkedHashMap;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.StringUtils;

/**
 * Basic structure of found file object regardless of scanner version.
 */
public abstract class FileObject implements Parcelable {

    public static final Creator<FileObject> CREATOR = new Creator<FileObject>() {
        @Override
        public FileObject createFromParcel(Parcel p) {

            int scanType = p.readInt();

            FileObject o = null;
            // Types other than 1 and 2 leave o null; the rest of the parcel is then left unread
            // and null is returned.
            switch (scanType) {
                case 1:
                    o = FastScanFileObject.readTypeData(p);
                    break;

                case 2:
                    o = DeepScanFileObject.readTypeData(p);
                    break;
            }

            if (o != null) {
                // The subclass constructors already set the scan type; this stores the value just
                // read over it.
                o.scanType = scanType;
                o.setStartBlock(p.readLong());
                o.setFileType(FileType.fromInt(p.readInt()));
                o.setName(p.readString());

                o.setPath(p.readString());
                o.setSize(p.readLong());
                o.setEstimatedSize(p.readLong());
                o.setExtra(p.readLong());

                o.attributes.readAttributes(p);

                o.setFlags(p.readInt());
                // Called only for its side effect of filling the cached displayName.
                o.getDisplayName();
            }

            return o;
        }

        @Override
        public FileObject[] newArray(int size) {return new FileObject[size];}
    };

    // -------------------------------------------------------

    public static class Attributes extends LinkedHashMap<MediaTag, Pair<Integer, Object>> {

        /**
         * Each tag maps to a pair of an int position and a value. LinkedHashMap keeps insertion
         * order, which writeAttributes carries into the parcel. Putting a tag again replaces its
         * pair.
         */
        public void putAttribute(MediaTag tag, int position, Object value) {
            put(tag, new Pair<>(position, value));
        }

        public void putAttributeIfValid(MediaTag tag, int position, Object value) {

            // Null values and empty strings are dropped, so any String stored through this method
            // is non-empty.
            if (value == null || (value instanceof String && StringUtils.isEmpty((String) value))) return;

            putAttribute(tag, position, value);
        }

        public int getAttributeInt(MediaTag tag) {
            Pair<Integer, Object> v = get(tag);
            // A missing tag reads as position 0, which cannot be told apart from a tag stored at
            // 0.
            return v != null ? v.first : 0;
        }

        public Object getAttributeValue(MediaTag tag) {
            Pair<Integer, Object> v = get(tag);
            return v != null ? v.second : null;
        }

        void writeAttributes(Parcel p) {

            p.writeInt(keySet().size());

            for (MediaTag tag : keySet()) {
                Pair<Integer, Object> value = get(tag);

                p.writeInt(tag.ordinal());
                p.writeInt(value.first);
                // After the count, each entry takes three items: tag ordinal, position, then the
                // value through writeValue, which accepts only types Parcel can write.
                p.writeValue(value.second);
            }
        }

        void readAttributes(Parcel p) {

            // Existing entries are cleared first so the map ends up matching the parcel exactly.
            clear();

            final int mapSize = p.readInt();

            if (mapSize > 0) {
                for (int i = 0; i < mapSize; i++) {

                    MediaTag key = MediaTag.fromInt(p.readInt());
                    int pos = p.readInt();
                    // Values are read with the system class loader.
                    Object value = p.readValue(ClassLoader.getSystemClassLoader());
                    putAttribute(key, pos, value);
                }
            }
        }
    }

    // -------------------------------------------------------


    private final Attributes attributes = new Attributes();

    private int scanType;

    private FileType fileType = FileType.RAW;
    private String name;
    private String path;
    private long size;
    private long estimatedSize;
    private long startBlock;
    private FileSystem device;
    private long extra;
    private int flags;

    private String displayName;

    // -------------------------------------------------------

    protected FileObject(int scanType) { this.scanType = scanType; }

    public FileObject(FileObject other) {

        this.scanType = other.scanType;

        // The copy shares attribute values and the device with the source. displayName is not
        // copied and is rebuilt on the next getDisplayName.
        attributes.putAll(other.attributes);

        name = other.name;
        fileType = other.fileType;
        path = other.path;
        size = other.size;
        startBlock = other.startBlock;
        estimatedSize = other.estimatedSize;
        device = other.device;
        flags = other.flags;
        extra = other.extra;
    }

    protected abstract void writeTypeData(Parcel p, int flags);

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel p, int flags) {

        p.writeInt(scanType);

        writeTypeData(p, flags);

        p.writeLong(startBlock);
        p.writeInt(fileType.ordinal());
        p.writeString(name);

        p.writeString(path);
        p.writeLong(size);
        p.writeLong(estimatedSize);
        p.writeLong(extra);

        attributes.writeAttributes(p);

        p.writeInt(this.flags);
    }

    public Attributes getAttributes() {return attributes;}

    public String getDisplayName() {

        // Deep-scan names get the uppercased extension as a prefix: extension jpg and name IMG
        // give "JPG: IMG".
        if (StringUtils.isNotEmpty(name)) {
            if (this instanceof DeepScanFileObject)
                displayName = String.format("%s: %s", fileType.getExtension().toUpperCase(), name);
            else
                displayName = name;
        } else {
            try {
                // Without a name, a resource string formatted with the file type is used; if that
                // throws, displayName falls back to the null or empty name.
                displayName = InstanceFactory.getFormattedString(R.string.default_file_name, fileType);
            } catch (Throwable ex) {
                displayName = name;
            }
        }
        return displayName;
    }

    public FileType getFileType() { return fileType; }

    public void setFileType(FileType fileType) { this.fileType = fileType; }

    public final String getName() { return name; }

    public final void setName(String name) {
        this.name = name;
        // Resetting displayName drops the cached value so it cannot keep showing the old name.
        this.displayName = null;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final long getSize() { return size; }

    public final int getFlags() {return flags;}

    public final void setFlags(int flags) { this.flags = flags; }

    public final void setSize(long size) { this.size = size; }

    public final long getStartBlock() { return startBlock; }

    /**
     * The file's identity within a scan: its start block, which for a fast-scan find is its node id.
     */
    public final long getId() { return startBlock; }

    public final void setStartBlock(long _block) { this.startBlock = _block; }

    public final long getEstimatedSize() { return estimatedSize; }

    public final void setEstimatedSize(long size) { this.estimatedSize = size; }

    public FileSystem getDevice() {return device;}

    public void setDevice(FileSystem device) {this.device = device;}

    public final void setExtra(long extra) {this.extra = extra;}

    public final long getExtra() {return extra;}

    public abstract FileContent createStream(FileSystem device);

    public abstract String buildPath(String mountPoint, String ext, long size);

    public ParcelFileDescriptor openFd() throws RemoteException {
        // Requires a device to be set. The path carries no extension, and its size field is the
        // current getSize().
        return getDevice().openFileDescriptor(buildPath(FileSystemScanner.Companion.getInst().getFS_MOUNT_POINT(), null, getSize()));
    }

    public String generateName() {

        if (this instanceof DeepScanFileObject) {
            // Start block 100 with name IMG and extension JPG gives IMG_100.jpg; without a name it
            // gives restored_file_100.jpg.
            if (StringUtils.isNotEmpty(name))
                return String.format("%s_%s.%s", name, getStartBlock(), getFileType().getExtension().toLowerCase());
            else
                return String.format("restored_file_%s.%s", getStartBlock(), getFileType().getExtension().toLowerCase());
        }

        // Other objects use the stored name, which may be null.
        return getName();
    }

    public String getMimeType() {

        String fileName = generateName();
        // The type is guessed from the generated name's extension; a null name or an unrecognised
        // extension gives application/octet-stream.
        String mimeType = fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;

        if (StringUtils.isEmpty(mimeType))
            return "application/octet-stream";

        return mimeType;
    }

    protected void clearAttributes()
    {
        if (attributes != null)
            attributes.clear();
    }
}
