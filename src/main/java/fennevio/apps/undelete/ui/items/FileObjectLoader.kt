/*
 * Builds thumbnails for recovered files and supplies the list adapter that shows them. The loader
 * follows smoothie's SimpleItemLoader steps: getItemParams takes the FileObject from the adapter,
 * loadItemFromMemory checks the BitmapCache, loadItem decodes a drawable and stores it in that
 * cache, and displayItem puts it on the row's ImageView. createAdapter gives FileObjectAdapter the
 * same cache, so getView can show a cached thumbnail at once. Audio and video pictures come from
 * one MediaMetadataRetriever, driven by a task on the pool's cached executor while loadItem waits
 * for it.
 */
package fennevio.apps.undelete.ui.items

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.ThumbnailView
import fennevio.apps.undelete.util.Utils
import org.lucasr.smoothie.SimpleItemLoader
import tiny.lib.dialogs.ThreadPools
import tiny.lib.kt.extensions.LogKt.logInfoFor
import tiny.lib.kt.extensions.LogKt.logWarningForClass
import tiny.lib.kt.extensions.NumberKt.toDisplaySize
import fennevio.apps.undelete.util.FileSystemScanner
import net.sf.jazzlib.ZipFile
import nl.siegmann.epublib.epub.EpubReader
import tiny.lib.misc.app.ExViewHolder
import tiny.lib.misc.util.cache.SizeLimitedCache
import java.util.Formatter
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class FileObjectLoader(private val context: Context) : SimpleItemLoader<FileObject, Drawable>() {
    private val thumbnailColor: Int = context.resources!!.getColor(R.color.thumbnails_color)
    /**
     * Created on first use and reused by every AudioThumbnailTask run, so the retriever is not
     * rebuilt for each file.
     */
    val mmr: MediaMetadataRetriever by lazy { MediaMetadataRetriever() }
    /**
     * SRC_ATOP paints thumbnailColor only over the icon's non-transparent pixels, which tints the
     * fallback type icons and keeps their shape.
     */
    private val colorFilter: PorterDuffColorFilter
    private val thumbnailCache: BitmapCache
    private val executor: ExecutorService

    init {
        this.thumbnailCache = BitmapCache()
        this.colorFilter = PorterDuffColorFilter(this.thumbnailColor, PorterDuff.Mode.SRC_ATOP)
        this.executor = ThreadPools.instance.cached
    }

    /**
     * Picks a decoder by file category or type and falls back to the tinted type icon. A null
     * input returns null; any non-null result is also put in thumbnailCache, so later
     * loadItemFromMemory calls find it.
     */
    override fun loadItem(`object`: FileObject?): Drawable? {
        if (`object` == null)
            return null
        var drawable: Drawable?
        var thumbnail: Bitmap? = null
        drawable = null
        val fileType = `object`.fileType

        // Category 1 goes to the image decoder, and categories 2 and 4 go to the media retriever
        // task.
        if (fileType.category == 1) {
            val w = toDisplaySize(40)
            val h = toDisplaySize(40)
            val bitmap = Utils.decodeThumbnail(`object`, w, h)
            if (bitmap != null)
                drawable = BitmapDrawable(bitmap)
        } else if (fileType.category == 2 || fileType.category == 4) {
            // The Runnable passes its result back through this holder. get() blocks until the task
            // ends, so the read on the next line sees its write. If the task fails, element stays
            // null and the icon fallback is used.
            val holder = Ref.ObjectRef<Drawable?>()
            executor.submit(AudioThumbnailTask(`object`, holder, this, `object`)).get()
            drawable = holder.element
        } else if (fileType == FileType.APK) {
            // No thumbnail is decoded for APK files; the type icon below is used instead.
            try {
            } catch (e: Exception) {
                logWarningForClass(this, "Error", e)
            }

        } else if (fileType == FileType.EPUB) {
            // The descriptor is opened before the try so that finally can close it. If openFd
            // itself throws, the exception leaves loadItem.
            val fd = `object`.openFd()
            try {
                // The book is read as a zip from the path built from the scanner's mount point.
                // coverImage is null when the book has no cover, which leaves drawable null.
                val document = EpubReader().readEpub(ZipFile(`object`.buildPath(FileSystemScanner.inst.FS_MOUNT_POINT, null, `object`.size)), "UTF-8").coverImage
                if (document != null) {
                    thumbnail = Utils.decodeThumbnailBytes(document.data, `object`, toDisplaySize(40), toDisplaySize(40))
                    if (thumbnail != null)
                        drawable = BitmapDrawable(thumbnail)
                }
            } catch (e: Throwable) {
                // Any failure here, even an Error, is only logged, and the type icon is used
                // instead.
                logInfoFor(this, "decodeThumbnail", e)
            } finally {
                fd.close()
            }
        }
        // Fall back to the file type icon, tinted with the thumbnail color.
        if (drawable == null) {
            // mutate() gives this drawable its own state, so setting the color filter does not
            // change other drawables loaded from the same resource.
            val defaIconRes = context.resources?.getDrawable(fileType.thumbResId)
            if (defaIconRes != null) {
                val defaIcon = defaIconRes.mutate()
                if (defaIcon != null) {
                    defaIcon.setColorFilter(this.colorFilter)
                    drawable = DrawableLayer(defaIcon)
                }
            }
        }
        if (drawable != null)
            this.thumbnailCache.put(`object`, drawable)
        return drawable
    }

    /**
     * The item is cast straight to FileObject, so a null adapter or an item of another type throws
     * here.
     */
    override fun getItemParams(adapter: Adapter?, position: Int): FileObject {
        return adapter?.getItem(position) as FileObject
    }

    /**
     * Only the in-memory cache is read, and a miss or a null key returns null.
     */
    override fun loadItemFromMemory(`object`: FileObject?): Drawable? {
        val drawable = this.thumbnailCache.get(`object`)
        return drawable
    }

    /**
     * Returns without work when the row already shows this exact drawable instance, which avoids a
     * needless image reset and redraw.
     */
    override fun displayItem(view: View?, drawable: Drawable?, ignore: Boolean) {
        if (view != null) {

            // Depends on the view being a row built by FileObjectAdapter.getView, whose ViewHolder
            // is found through ExViewHolder.from.
            val holder = ExViewHolder.from(view) as ViewHolder
            if (holder.imageView.drawable == drawable)
                return
            holder.imageView.setImageDrawable(drawable)
        }
    }

    // Cache limited to 30% of the maximum heap, sized by bitmap bytes.
    class BitmapCache : SizeLimitedCache<FileObject, Drawable>((Runtime.getRuntime().maxMemory() * 0.3f).roundToInt()) {
        /**
         * A bitmap costs rowBytes times height. For example, a 40x40 ARGB_8888 bitmap costs 160 ×
         * 40 = 6400 bytes. Any other drawable, such as a tinted icon, counts as 1, so icons hardly
         * use the limit.
         */
        override fun sizeOf(`object`: FileObject?, target: Drawable?): Int {
            if (target is BitmapDrawable)
                return (target.bitmap?.rowBytes ?: 0) * (target.bitmap?.height ?: 0)
            return 1
        }
    }

    /**
     * Tries the embedded artwork first, then a frame the retriever picks itself, then the frame at
     * time 0. The first one that is not null goes into holder.
     */
    private class AudioThumbnailTask(private val file: FileObject, private val holder: Ref.ObjectRef<Drawable?>, private val loader: FileObjectLoader, private val original: FileObject) : Runnable {

        override fun run() {
            try {
                val iresourceFile = file
                val fd = iresourceFile.openFd()
                try {
                // Every task run points the shared retriever at the new file's descriptor before
                // reading it.
                loader.mmr.setDataSource(fd.fileDescriptor)
                val embeded = loader.mmr.embeddedPicture
                var drawable: Drawable
                if (embeded != null) {
                    val bitmap = BitmapFactory.decodeByteArray(embeded, 0, embeded.size)
                    drawable = BitmapDrawable(bitmap)
                    holder.element = drawable
                } else {
                    val frame = loader.mmr.frameAtTime
                    if (frame != null) {
                        drawable = BitmapDrawable(frame)
                        holder.element = drawable
                    } else {
                        val frame2 = loader.mmr.getFrameAtTime(0)
                        if (frame2 != null) {
                            drawable = BitmapDrawable(frame2)
                            holder.element = drawable
                        }
                    }
                }
                } finally {
                    // The descriptor is closed even when an exception is thrown; the error is only
                    // logged.
                    fd.close()
                }
                return
            } catch (e: Exception) {
                // A failure leaves holder.element unset, so loadItem falls back to the type icon.
                logWarningForClass(loader, "Error", e)
                return
            }
        }
    }


    /**
     * Looks up the row views of file_object_list_item once. getView and displayItem get the holder
     * back from the row with ExViewHolder.from.
     */
    class ViewHolder(root: View) : ExViewHolder(root) {
        val thumbnailView: ThumbnailView = findView(R.id.imagePanel)
        val imageView: ImageView = findView(R.id.image)
        val nameView: TextView = findView(R.id.name)
        val sizeView: TextView = findView(R.id.size)
        val advancedView: TextView = findView(R.id.advanced)
        val debugInfoView: TextView = findView(R.id.debugInfo)

    }

    companion object

    @JvmOverloads
    fun createAdapter(files: List<FileObject>?,
                              volume: StorageVolume? = null,
                              clicker: (Int) -> Unit = {}): FileObjectAdapter {
        return FileObjectAdapter(this.context, this.thumbnailCache, volume, files, clicker)
    }

    /**
     * A null list becomes an empty ArrayList. The layout resource is 0 because getView inflates
     * its own row layout.
     */
    class FileObjectAdapter(context: Context, private val cache: SizeLimitedCache<FileObject, Drawable>, private val volume: StorageVolume?, private val items: List<FileObject>?, private val clicker: (Int) -> Unit) : ArrayAdapter<FileObject>(context, 0, items ?: ArrayList()) {

        private val textBuilder: StringBuilder
        private val formatter: Formatter
        private val inflater = LayoutInflater.from(context)
        private val sizeStringBuilder: StringBuilder
        private val sizePrefix: String = context.getString(R.string.fileSizePrefix)

        init {
            this.textBuilder = StringBuilder(100)
            // The formatter writes into textBuilder. getView clears it before each row, so size
            // text does not build up from row to row.
            formatter = Formatter(this.textBuilder)
            sizeStringBuilder = StringBuilder(50)
        }

        /**
         * Reuses the holder of a recycled row or inflates a new row, then fills it in from the
         * item at this position.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val holder = view?.let { ExViewHolder.from(it) as ViewHolder? }
                    ?: ViewHolder(inflater.inflate(R.layout.file_object_list_item, parent, false)!!)
            val item = getItem(position)
            if (item != null) {
                holder.nameView.text = item.displayName
                holder.thumbnailView.item = item
                holder.thumbnailView.volume = this.volume
                textBuilder.setLength(0)
                sizeStringBuilder.setLength(0)
                holder.sizeView.text = sizePrefix + " " + Utils.formatFileSize(context, formatter, item.size, false)
                // Only the first searchable attribute is shown, as label: value. If there is none,
                // the line is hidden.
                val findFirst = item.attributes.keys.firstOrNull { it.searchable }
                holder.advancedView.visibility = if (findFirst != null) View.VISIBLE else View.GONE
                if (findFirst != null) {
                    holder.advancedView.text = "${context.getString(item.attributes.getAttributeInt(findFirst))}: ${item.attributes.getAttributeValue(findFirst)}"
                }
                // Only the memory cache is read here. On a miss the image is set to null, so a
                // recycled row does not keep the previous file's thumbnail.
                val drawable = cache.get(item)

                holder.imageView.setImageDrawable(drawable)
            }
            return holder.itemView
        }


        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * The id comes from the item's flags, and a missing item gives -1. With hasStableIds true,
         * the list uses these values as row identities.
         */
        override fun getItemId(index: Int): Long {
            return getItem(index)?.flags?.toLong() ?: -1L
        }

    }

}
