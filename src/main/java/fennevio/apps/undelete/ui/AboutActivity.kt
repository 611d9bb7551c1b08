/*
 * Shows an about screen as a sequence of wizard steps: an about page and a license page built from
 * HTML assets with placeholders filled in, a list of third-party license files, and one page per
 * listed file. makeLicensePage adds a step that reads its asset on a cached background thread when
 * entered, transforms it and posts the progress change back to the UI thread. onCreate must add
 * the about, license and list steps in that order, because navigation uses the fixed indices 0, 1
 * and 2 and the list maps row n to page n + 3. Back presses go through the wizard's page stack
 * before the activity closes.
 */
package fennevio.apps.undelete.ui

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.SlidePresenter
import fennevio.apps.undelete.ui.base.wizard.Wizard
import tiny.lib.dialogs.AppContext
import tiny.lib.kt.extensions.childViews
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.ExViewHolder
import tiny.lib.misc.app.FragmentHostActivity
import tiny.lib.misc.app.ViewBindingsKt

@ActivityLayout(layout = "R.layout.wizard_activity")
@Suppress("MemberVisibilityCanPrivate")
class AboutActivity : FragmentHostActivity() {

    /**
     * Holder for a license list row; its views are looked up on first access without locking, so
     * it must be used from one thread.
     */
    class ViewHolder(root: View) : ExViewHolder(root) {
        val title: TextView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<View>(R.id.title)!! as TextView }
        private val subTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<View>(R.id.subTitle)!! as TextView }
    }

    private val wizard: Wizard by ViewBindingsKt.bindView(this, null)

    private class LicenseListAdapter(ctx: Context) : ArrayAdapter<String>(ctx, R.layout.wizard_device_list_item) {

        // Each asset name must contain ".txt", and the title is everything before its first
        // occurrence, so "example.txt" shows as "example". A recycled convertView is reused
        // instead of inflating a new row.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            val title = item.substring(0, item.indexOf(".txt"))

            val v = convertView ?: ViewHolder(LayoutInflater.from(context!!).inflate(R.layout.license_list_item, parent, false)!!).itemView

            val i = ExViewHolder.from<ViewHolder>(v)

            i.title.text = title

            return v
        }

    }

    /**
     * Adds a wizard step titled title that shows the text of the asset file after transform is
     * applied. With plain, the first load is kept and the enter handler is cleared. Otherwise the
     * text is reset to the loading string on each show and loaded again on every enter. Returns
     * the builder so that callers can add handlers.
     */
    fun makeLicensePage(
        title: String,
        file: String,
        plain: Boolean = false,
        transform: (String) -> CharSequence = { it }): Wizard.WizardStepBuilder {

        return wizard.addStep {
            setOnPrepare {
                setAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top)
                this.title = title
                textResId = R.string.loading
            }
            setOnShow {
                showText()
                nextVisible = false
                if (!plain) textResId = R.string.loading
            }
            setOnEnter {
                showProgress()
                // The asset is read and transformed off the UI thread, and only the progress flag
                // change is posted back to the UI thread.
                AppContext.instance.threads.cached.execute {
                    val html = resources!!.assets!!.open(file).use {
                        it.reader().readText()
                    }.run(transform)
                    text = html
                    runOnUiThread {
                        runOnUiThread { isIndeterminateProgress = false }
                        // Replacing the enter handler with an empty one makes a plain page load
                        // its asset only once.
                        if (plain) setOnEnter { }
                    }
                }
            }
            setOnInit {
                // Clears previously loaded text so that a non-plain page shows no stale content
                // before it reloads.
                if (!plain) (textView as ViewGroup).childViews().iterator().forEach { v -> (v as? TextView)?.text = null }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title1 = getString(R.string.about_title, getString(R.string.app_name))
        // The transform fills placeholders from string resources and from the installed package's
        // version code and name, then parses the result as HTML.
        makeLicensePage(title1, "app/about.html", true) {

            val pm = packageManager!!
            val info = pm.getPackageInfo(packageName, 0)
            it
                .replace("%company_name%".toRegex(), getString(R.string.developer))
                .replace("%app_name%".toRegex(), getString(R.string.app_name))
                .replace("%version_code%".toRegex(), info.versionCode.toString())
                .replace("%version_name%".toRegex(), info.versionName!!)
                .replace("%privacy_url%".toRegex(), getString(R.string.app_name))
                .run { Html.fromHtml(this)!! }

        }.setOnShow {
            (textView as ViewGroup).childViews().iterator().forEach { v ->
                val tv = v as? TextView ?: return@forEach
                // Turning off auto-linking leaves only the links that come from the parsed HTML.
                tv.autoLinkMask = 0
                tv.setLinksClickable(true)
            }
            // The about page repurposes its buttons: back opens the app license at page 1 and next
            // opens the third-party list at page 2. Both handlers return false after the jump.
            backTextResId = R.string.app_license
            setCanGoNext { goToPage(2); false }
            nextTextResId = R.string.third_party_licenses
            setCanGoBack { goToPage(1); false }
        }

        val title2 = getString(R.string.license_title, getString(R.string.app_name))
        makeLicensePage(title2, "app/license.html") {
            it
                .replace("%company_name%".toRegex(), getString(R.string.developer))
                .replace("%app_name%".toRegex(), getString(R.string.app_name))
                .replace("%privacy_url%".toRegex(), getString(R.string.app_name))
                .run { Html.fromHtml(this)!! }
        }

        wizard.addStep {
            val resId = R.layout.license_list
            setCustomViewResId(resId)
            setOnPrepare {
                titleResId = R.string.third_party_licenses
                textResId = R.string.loading
            }
            setOnShow {
                nextVisible = false
            }
            setOnEnter {
                showProgress()
                AppContext.instance.threads.cached.execute {

                    val progress = customView.findViewById<View>(R.id.volumesListPresenter)!! as SlidePresenter
                    val listView = customView.findViewById<View>(R.id.licenseList)!! as ListView

                    val adapter = LicenseListAdapter(this@AboutActivity)
                    // Asset names are sorted once, then added to the adapter and as pages in the
                    // same order, so adapter position n matches page n + 3. Changing either order
                    // breaks the click mapping.
                    resources!!.assets!!.list("licenses")!!.asList().sorted().forEach {
                        val title = it.substring(0, it.indexOf(".txt"))
                        adapter.add(it)
                        makeLicensePage(title, "licenses/$it")
                    }

                    runOnUiThread {
                        hideText()
                        listView.adapter = adapter
                        progress.showView(listView, {}, false, null)
                        // the license pages follow the about, license and list steps
                        listView.setOnItemClickListener { _, _, position, _ -> goToPage(position + 3) }
                        isIndeterminateProgress = false
                    }

                    // Replacing the show and enter handlers after the first load stops a later
                    // entry from listing the assets again and adding duplicate license pages.
                    setOnShow {
                        nextVisible = false
                        hideText()
                    }
                    setOnEnter { }
                }
            }
        }

        wizard.exitClosure2 = { finish() }
        // Starts on the about page.
        wizard.goToPage(0)

    }

    override fun onBackPressed() {
        // Back first returns through the visited wizard pages; the activity's default back
        // handling runs only when the page stack is empty.
        if (wizard.isPageStackEmpty) super.onBackPressed() else wizard.goBack()
    }

}
