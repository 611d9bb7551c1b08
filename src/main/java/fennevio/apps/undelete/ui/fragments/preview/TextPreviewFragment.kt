/*
 * Previews a file as lines of text in a ListView. showFile attaches an adapter and builds a
 * dispatcher on the UI looper that appends each line to it. It then hands loadFile a loader that
 * hides the error and loading views, reads lines with readAsciiLine and dispatches each one.
 * Reading stops at the end of the stream, at the line cap, or once the fragment is detached. If
 * the first read already finds the end, the no-preview error is shown.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import tiny.lib.dialogs.AppContext
import tiny.lib.dialogs.Dispatch
import tiny.lib.kt.extensions.LogKt
import tiny.lib.kt.extensions.TaskKt
import tiny.lib.misc.InstanceFactory
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.ViewBindingsKt

@ActivityLayout(layout = "R.layout.preview_fragment_text")
public class TextPreviewFragment : PreviewFragment() {

    private val textPreview: ListView by ViewBindingsKt.bindView(this, null)

    override fun showFile(file: FileObject) {
        val activity = activity
        val adapter = TextLineAdapter( activity!!, R.layout.text_preview_line_item )
        textPreview.adapter = adapter

        val textView = AppContext.instance.threads.newHandler(InstanceFactory.getUiLooper()).createDispatcher(0) { line: String ->
            adapter.add(line)
        }

        loadFile<Unit>(file) { it.isLoaded = true; with(it) {

            setLoader {
                it.createStream(it.device)?.let { stream ->
                    TaskKt.runOnUi(this@TextPreviewFragment) {
                        showError( 0 )
                        showLoading( false )
                    }

                    stream.skip(0)

                    var text = stream.readAsciiLine(500, true)
                    var lineCount = if (text != null) 1 else 0

                    try {
                        while ((text != null) && (lineCount++ < 1000) && isAdded) {
                            Dispatch.dispatch(text, textView)
                            text = stream.readAsciiLine(500, true)
                        }
                    } catch (e: Exception) {
                        LogKt.logWarningForClass(this@TextPreviewFragment, "Error", e)
                    }
                    if (lineCount == 0) {
                        TaskKt.runOnUi(this@TextPreviewFragment) {
                            showError(R.string.no_preview_failed)
                        }
                    }
                }
                Unit
            }
        } }
    }

    // Reads one line of at most max characters; null at the end of the stream.
    private fun java.io.InputStream.readAsciiLine(max: Int, skipCr: Boolean): String? {
        // Each byte becomes one char as is, so multibyte text shows as separate characters. A line
        // that reaches max returns without its newline, and the rest of a long line comes back as
        // the next line. With skipCr, CR bytes are dropped anywhere in the line.
        val line = StringBuilder()
        while (line.length < max) {
            val c = read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString()
            if (!(skipCr && c == '\r'.code)) line.append(c.toChar())
        }
        return line.toString()
    }


    /**
     * Resource 0 is passed to ArrayAdapter because getView inflates layoutResId itself. That
     * layout's root must be a TextView, or the cast fails.
     */
    private class TextLineAdapter(context: Context, private val layoutResId: Int) : ArrayAdapter<String>(context, 0) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? TextView ?: LayoutInflater.from(parent.context!!).inflate(layoutResId, parent, false)!! as TextView
            view.text = getItem(position)
            return view
        }
    }
}
