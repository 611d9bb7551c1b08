/*
 * Registers an analyzer for the JPG type that adds nothing to ImageAnalyzer beyond passing the
 * context through.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

@ProvidesTypes(FileType.JPG)
public class JpgAnalyzer extends ImageAnalyzer
{
    public JpgAnalyzer(final Context context)
    {
        super(context);
    }
}
