/*
 * Base for format analyzers: it gathers the file types a subclass declares, tests them against
 * caller filters given as FileType ordinals, and offers a byte-signature check. The constructor
 * reads ProvidesTypes from the runtime class and each superclass below FileAnalyzer, so a
 * subclass's types come before inherited ones and duplicates are kept.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.ArrayList;

import tiny.lib.misc.annotation.marker.Marker;

@Marker
public abstract class FileAnalyzer
{
    private FileType[] types;
    private Context context;

    public FileAnalyzer(Context context)
    {
        Class<?> cls = getClass();
        ArrayList<FileType> list = new ArrayList<>();
        // Stopping at FileAnalyzer limits the walk to subclasses; getClass() already returns the
        // concrete subclass even inside this base constructor.
        while (cls != null && cls != FileAnalyzer.class)
        {
            ProvidesTypes at = cls.getAnnotation(ProvidesTypes.class);
            if (at != null)
            {
                FileType tt[] = at.value();
                for (FileType t : tt)
                    list.add(t);
            }
            cls = cls.getSuperclass();
        }
        types = list.toArray(new FileType[list.size()]);
        this.context = context;
    }

    public FileType[] getSupportedTypes()
    {
        return types;
    }

    /**
     * A null filter accepts everything, an empty one accepts nothing, and otherwise any filter
     * ordinal matching any declared type is enough.
     */
    public boolean acceptsTypes(int[] filter)
    {
        boolean supports = true;
        if (filter != null)
        {
            for (int n : filter)
            {
                for (FileType t : types)
                {
                    if (n == t.ordinal())
                    {
                        return supports;
                    }
                }
            }
            supports = false;
        }

        return supports;
    }

    protected boolean sameType(FileType a, FileType b)
    {
        return a == b;
    }

    /**
     * Like acceptsTypes, but the matching declared type must also equal ftype under sameType; e.g.
     * types {FLAC} with filter {FLAC.ordinal()} accepts FLAC but not AMR.
     */
    public final boolean acceptsType(FileType ftype, int[] filter)
    {
        boolean supports = true;
        if (filter != null)
        {
            for (int n : filter)
            {
                for (FileType t : types)
                {
                    if (n == t.ordinal() && sameType(ftype, t))
                    {
                        return supports;
                    }
                }
            }
            supports = false;
        }

        return supports;
    }

    protected boolean hasSignatureAt(byte[] pattern, byte[] buffer, int offset)
    {
        boolean matches = false;
        // Returns false rather than reading past the end when the pattern does not fit in the
        // buffer at offset.
        if (buffer.length >= pattern.length + offset)
        {
            matches = true;
            for (int i = 0; i < pattern.length; i++)
            {
                if (pattern[i] != buffer[i + offset])
                {
                    matches = false;
                    break;
                }
            }
        }
        return matches;
    }

    public abstract boolean detectStructure(FileObject file, byte[] buffer, int offset) throws Exception;

    public abstract boolean validateData(FileObject file, byte[] buffer, int offset) throws Exception;
}
