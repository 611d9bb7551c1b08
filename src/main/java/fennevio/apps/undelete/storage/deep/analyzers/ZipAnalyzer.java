/*
 * Recognizes ZIP-based archives, measures them and sorts them into specific formats.
 * detectStructure tags a candidate as ZIP from its local file header. analyzeDeep then walks the
 * local entries with ZipInputStream, collecting them along with the mimetype text. It searches
 * forward for the end-of-central-directory record to fix the size and hands the entries to
 * detectFormat. Because sameType accepts only ZIP, every subtype is reached by retyping a
 * candidate first detected as a plain ZIP.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.RemoteException;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.StringDecoder;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jazzlib.ZipFile;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;
import tiny.lib.misc.util.collections.ClassStack;
import tiny.lib.misc.embedded.StringUtils;
import tiny.lib.root.PackageManagerRef;

@Keep
@ProvidesTypes({
        FileType.ZIP, FileType.APK, FileType.EPUB, FileType.SXC, FileType.SXD, FileType.SXI, FileType.SXW,
        FileType.ODT, FileType.ODG, FileType.ODS, FileType.ODP, FileType.DOCX, FileType.XLSX, FileType.PPTX,
        FileType.JAR
})
public class ZipAnalyzer extends TimeoutFileAnalyzer
{
    private static final byte[] localFileHeader =
            {
                    0x50, 0x4B, 0x03, 0x04
            };

    private static final byte[] localFileHeaderAlt =
            {
                    0x50, 0x4B, 0x03, 0x04
            };

    private static final byte[] endOfCentralDir =
            {
                    0x50, 0x4B, 0x05, 0x06
            };

    // Created once by the first constructor that succeeds and shared by all instances; later
    // constructors skip creation while it is non-null.
    private static PackageManagerRef rootChecker;

    public ZipAnalyzer(final Context context)
    {
        super(context);

        // Without a "package" system service (as under Robolectric) the checker can't be made; the
        // analysis doesn't use it.
        if (rootChecker == null)
            try
            {
                rootChecker = new PackageManagerRef(context);
            } catch (RuntimeException e)
            {
                TinyLog.warnWithArgThrowable("ZipAnalyzer", "PackageManagerRef", e);
            }
    }

    @Override
    public boolean detectStructure(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result = false;

        if (hasSignatureAt(localFileHeader, buffer, length) || hasSignatureAt(localFileHeaderAlt, buffer, length))
        {
            target.setFileType(FileType.ZIP);
            // The 200 MiB estimate applies until analyzeDeep replaces it with a bound just past
            // the entries.
            target.setEstimatedSize(200 * 1024 * 1024);
            result = true;
        }
        return result;
    }

    @Override
    protected boolean sameType(FileType fileType, FileType detected)
    {
        // The detected type is ignored and only ZIP counts; the finer types are assigned later in
        // detectFormat.
        return fileType == FileType.ZIP;
    }

    @Override
    public boolean analyzeDeep(FileObject target, byte[] buffer, int length) throws Exception
    {
        final FileContent c = target.createStream(target.getDevice());
        final ZipInputStream zip = new ZipInputStream(c);
        ZipEntry entry;
        final ClassStack<ZipEntry> entries = new ClassStack<>();
        long localSize = 0;
        String mimeType = null;

        try
        {
            // Any exception while walking the entries, including one from a damaged entry, rejects
            // the candidate. The stream is closed either way.
            while ((entry = zip.getNextEntry()) != null)
            {
                // Only the first entry named mimetype, in any letter case, is read. Its declared
                // size sets the buffer size, and only the bytes actually read are decoded.
                if (mimeType == null && entry.getName() != null && entry.getName().toLowerCase().equals("mimetype"))
                {
                    byte[] mimeData = new byte[(int) entry.getSize()];
                    int len = zip.read(mimeData);
                    mimeType = StringDecoder.decode(StringDecoder.defaultCharset(), mimeData, 0, len);
                }
                zip.closeEntry();

                entries.add(entry);
                // The sum of compressed sizes ignores local headers, so it marks a point no later
                // than the end of the entry data.
                localSize += entry.getCompressedSize();
            }
        } catch (Exception e)
        {
            return false;
        } finally
        {
            zip.close();
        }

        buffer = new byte[endOfCentralDir.length];
        // Search for the end-of-central-directory record past the entries read so far. ZipInputStream
        // reads ahead of what it has used by its 512-byte buffer at most, so the search starts that
        // much before the bytes read (starting at them missed the record of a small archive).
        localSize = Math.max(c.getBytesRead() - 512, localSize);
        // For example, with 3000 bytes read and compressed sizes summing to 1200, the search
        // starts at 2488; with sizes summing to 2700, it starts at 2700.
        long offset = localSize;
        c.seek(offset);

        target.setEstimatedSize(offset + 16 * 1024);

        while (offset < target.getEstimatedSize())
        {
            c.seek(offset);
            int count = c.read(buffer);
            // Either a short read or a signature match stops the scan; otherwise it advances one
            // byte.
            if (count < buffer.length || hasSignatureAt(endOfCentralDir, buffer, 0))
                break;
            ++offset;
        }
        // The 22 bytes are the fixed length of the record without a comment. If no record is
        // found, the size lands at the scan limit plus 22 and analysis still succeeds: a start of
        // 2488 gives 2488 + 16384 + 22 = 18894.
        target.setSize(offset + 18 + endOfCentralDir.length);
        // setSize must run before detectFormat because readEpubMetadata opens the archive using
        // the size.
        detectFormat(target, mimeType, entries);
        return true;
    }

    // Matches the exact name while ignoring case, so "classes.DEX" counts as classes.dex.
    private boolean hasEntry(List<ZipEntry> entries, String entry)
    {
        for (ZipEntry zip : entries)
        {
            if (zip.getName() != null && zip.getName().equalsIgnoreCase(entry))
                return true;
        }
        return false;
    }

    // The prefix test is case-sensitive, while the whole-name test ignores case. So
    // "word/document.xml" matches "word/", but "Word/document.xml" does not.
    private boolean hasEntryWithPrefix(List<ZipEntry> entries, String prefix)
    {
        for (ZipEntry zip : entries)
        {
            if (zip.getName() != null && (zip.getName().startsWith(prefix) || zip.getName().equalsIgnoreCase(prefix)))
                return true;
        }
        return false;
    }

    // Assigns the type in four passes, and later matches override earlier ones. The passes check,
    // in order, the mimetype text, the OOXML content-types entry, a manifest (JAR, or plain ZIP
    // when an updater script is present), and classes.dex or AndroidManifest.xml for APK. So an
    // archive holding both META-INF/MANIFEST.MF and classes.dex ends as APK. With no match, the
    // type stays unchanged.
    private void detectFormat(FileObject target, String mimeType, List<ZipEntry> entries)
    {
        if (StringUtils.isNotEmpty(mimeType))
        {
            if (mimeType.contains("application/epub"))
            {
                target.setFileType(FileType.EPUB);
                try
                {
                    // EPUB metadata is read as soon as the mimetype says EPUB, even if a later
                    // pass retypes the archive.
                    readEpubMetadata(target);
                } catch (Exception e)
                {
                    // Checked metadata errors are rethrown unchecked and end up as a failed
                    // analysis in validateData.
                    throw new RuntimeException(e);
                }
            } else if (mimeType.contains("application/vnd.sun.xml.calc"))
                target.setFileType(FileType.SXC);
            else if (mimeType.contains("application/vnd.sun.xml.draw"))
                target.setFileType(FileType.SXD);
            else if (mimeType.contains("application/vnd.sun.xml.impress"))
                target.setFileType(FileType.SXI);
            else if (mimeType.contains("application/vnd.sun.xml.writer"))
                target.setFileType(FileType.SXW);
            else if (mimeType.contains("application/vnd.oasis.opendocument.text"))
                target.setFileType(FileType.ODT);
            else if (mimeType.contains("application/vnd.oasis.opendocument.graphics"))
                target.setFileType(FileType.ODG);
            else if (mimeType.contains("application/vnd.oasis.opendocument.spreadsheet"))
                target.setFileType(FileType.ODS);
            else if (mimeType.contains("application/vnd.oasis.opendocument.presentation"))
                target.setFileType(FileType.ODP);
        }
        // Without a word/, xl/ or ppt/ entry, the archive still becomes DOCX.
        if (hasEntry(entries, "[Content_Types].xml"))
        {
            // From MS Office OOXML format
            if (hasEntryWithPrefix(entries, "word/"))
                target.setFileType(FileType.DOCX);
            else if (hasEntryWithPrefix(entries, "xl/"))
                target.setFileType(FileType.XLSX);
            else if (hasEntryWithPrefix(entries, "ppt/"))
                target.setFileType(FileType.PPTX);
            else
                target.setFileType(FileType.DOCX);
        }
        if (hasEntry(entries, "META-INF/MANIFEST.MF"))
        {
            target.setFileType(FileType.JAR);
            if (hasEntry(entries, "META-INF/com/google/android/updater-script"))
                target.setFileType(FileType.ZIP);
        }
        if (hasEntry(entries, "classes.dex") || hasEntry(entries, "AndroidManifest.xml"))
        {
            target.setFileType(FileType.APK);
        }
    }

    // Returns the first element that is non-null and, for strings, not empty; a null or empty list
    // yields null. For Author lists, only null elements are skipped.
    private <T> T firstNonEmpty(List<T> list)
    {
        T result = null;
        if (list != null && !list.isEmpty())
        {
            final int size = list.size();
            for (int i = 0; i < size; ++i)
            {
                final T val = list.get(i);
                if (val instanceof String)
                {
                    if (!StringUtils.isNotEmpty((CharSequence) val))
                        continue;
                } else if (val == null)
                    continue;
                result = val;
                break;

            }
        }
        return result;
    }

    // Opens the candidate as a ZipFile through the path built from the mount point, the "epub" tag
    // and the current size. It reads the archive with EpubReader as UTF-8, sets the name to the
    // first title and stores the first non-null author as text. An IOException while reading is
    // only logged. One thrown while opening the ZipFile happens before the try, so it propagates
    // to detectFormat, which rethrows it unchecked.
    private void readEpubMetadata(FileObject target) throws RemoteException, IOException
    {
        final ZipFile zip = new ZipFile(target.buildPath(target.getDevice().getMountPoint(), "epub", target.getSize()));
        try
        {
            final Book epub = new EpubReader().readEpub(zip, "UTF-8");
            final String title = epub.getMetadata().getFirstTitle();
            final Author author = firstNonEmpty(epub.getMetadata().getAuthors());
            target.setName(title);
            if (author != null)
                target.getAttributes().putAttribute(FileType.MediaTag.AUTHOR, R.string.meta_key_author, author.toString());

        } catch (IOException e)
        {
            TinyLog.errorWithThrowable("Error", e);
        } finally
        {
            try
            {
                zip.close();
            } catch (Exception ignore)
            {
            }
        }
    }
}
