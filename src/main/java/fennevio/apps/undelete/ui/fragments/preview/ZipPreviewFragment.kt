/*
 * Lists the entry names of a zip archive in a ListView. showFile sets up an adapter and a
 * dispatcher on the UI looper that appends each name. It then gives loadFile a loader that streams
 * the archive from openFd, hides the error and loading views, and dispatches each entry name in
 * order. This continues until the entries run out or the fragment is detached.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.content.Context
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import java.io.BufferedInputStream
import java.util.zip.ZipInputStream
import tiny.lib.dialogs.AppContext
import tiny.lib.dialogs.Dispatch
import tiny.lib.kt.extensions.TaskKt
import tiny.lib.misc.InstanceFactory
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.ViewBindingsKt

@ActivityLayout(layout = "R.layout.preview_fragment_list")
public class ZipPreviewFragment : PreviewFragment() {

    private val listView: ListView by ViewBindingsKt.bindView(this, null)

    override fun showFile(file: FileObject) {
        val activity = activity
        val adapter = ZipLineAdapter( activity!!, R.layout.arc_preview_line_item )
        listView.adapter = adapter

        val textView = AppContext.instance.threads.newHandler(InstanceFactory.getUiLooper()).createDispatcher(0) { line: String ->
            adapter.add(line)
        }

        loadFile<Unit>(file) { it.isLoaded = true; with(it) {
            setLoader {
                // AutoCloseInputStream closes the descriptor when the stream is closed, so use on
                // the ZipInputStream releases the whole chain, including when an exception is
                // thrown.
                ZipInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(it.openFd()), 8192)).use { zis ->

                    TaskKt.runOnUi(this@ZipPreviewFragment) {
                        showError( 0 )
                        showLoading( false )
                    }

                    var count = 0
                    // nextEntry skips past the previous entry's data, so only headers and names
                    // are read. A detached fragment ends the loop early, and count stays 0 only if
                    // no entry was read.
                    while (isAdded) {
                        val zec = zis.nextEntry ?: break
                        count++
                        zec.name?.also { Dispatch.dispatch(it, textView) }
                    }

                    // An empty or unreadable archive that yields no entries shows the error view: as a
                    // load failure, since a successful load ends by hiding the error view again.
                    if (count == 0) throw java.util.zip.ZipException("no entries")
                }
                Unit
            }
        } }
    }

    /**
     * Resource 0 is passed to ArrayAdapter because getView inflates layoutResId itself, and that
     * layout's root must be a TextView.
     */
    private class ZipLineAdapter(context: Context, private val layoutResId: Int) : ArrayAdapter<String>(context, 0) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? TextView ?: LayoutInflater.from(parent.context!!).inflate(layoutResId, parent, false)!! as TextView
            view.text = getItem(position)
            return view
        }
    }
}
