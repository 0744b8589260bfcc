/*
 * Shows the config files saved in the custom configs folder as a list. The user can pick one,
 * delete one by swiping, or download new ones from links. onCreate builds an empty list and
 * adapter; a background thread then reads the stored selection, and back on the UI thread
 * loadConfigs fills the list and the adapter redraws. The activity, its Adapter and its listeners
 * share configList and selectedConfig. configList is the same instance the adapter shows, so it is
 * changed only on the UI thread, and each change is followed by a notify call.
 */
package com.leaf.and.aleaf

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.URL

import kotlin.concurrent.thread

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch


class CustomConfigsActivity : AppCompatActivity() {
    /**
     * Passed by reference to Adapter, so loadConfigs and onSwiped change the rows in place rather
     * than replacing the list.
     */
    private lateinit var configList: ArrayList<String>
    private lateinit var recyclerView: RecyclerView
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Null until loadSelectedConfig has read the preference; an empty string means no config is
     * selected.
     */
    private var selectedConfig: String? = null

    inner class Adapter(private val myDataset: ArrayList<String>) :
            RecyclerView.Adapter<Adapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var configName: TextView
            var configSwitch: Switch

            init {
                configName = view.findViewById(R.id.config_name)
                configSwitch = view.findViewById(R.id.config_switch)
            }

            fun bind(name: String) {
                configName.text = name
                // While the selection is still null the switch keeps whatever state it had;
                // otherwise only the row whose name matches is checked, so an empty selection
                // unchecks all rows.
                selectedConfig?.let { configSwitch.isChecked = (it == name) }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = configList[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.config_item, parent, false)
            // The listener finds the clicked config by reading the row's name label, not by
            // position.
            v.setOnClickListener(OnClickListener())
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }
    }

    inner class OnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val name = v.findViewById<TextView>(R.id.config_name).text.toString()
            val sharedPref =
                    Utils.getSharedPref(applicationContext)
            // Tapping a new row selects it, and tapping the selected row again clears it: with
            // "a.conf" selected, tapping "a.conf" stores "", while tapping "b.conf" stores
            // "b.conf". commit writes the preference before returning.
            if (selectedConfig != name) {
                selectedConfig = name
                sharedPref.edit().putString(Constants.SELECTED_CUSTOM_CONFIG, name).commit()
            } else {
                selectedConfig = ""
                sharedPref.edit().putString(Constants.SELECTED_CUSTOM_CONFIG, "").commit()
            }
            // A full redraw is used because both the previously and the newly checked rows change.
            viewAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_configs)
        configList = ArrayList<String>()
        viewManager = LinearLayoutManager(this)
        viewAdapter = Adapter(configList)
        recyclerView = findViewById<RecyclerView>(R.id.recycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
        // Up and down drags are declared, but onMove returns false, so no reorder happens; a left
        // or right swipe deletes the row.
        val simpleItemTouchCallback=object:ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView:RecyclerView, viewHolder:RecyclerView.ViewHolder, target:RecyclerView.ViewHolder):Boolean{
                return false
            }

            override fun onSwiped(viewHolder:RecyclerView.ViewHolder, direction:Int) {
                // The adapter is not told of the removal until the last line, so the same adapter
                // position serves for the lookup, the removal and the notification.
                val name= configList[viewHolder.adapterPosition];
                configList.removeAt(viewHolder.adapterPosition);
                // Deletes the file with the row's name from the configs folder, so the row stays
                // gone after loadConfigs runs again.
                filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR).resolve(name).delete();
                viewAdapter.notifyItemRemoved(viewHolder.adapterPosition);
            }
        }
        val itemTouchHelper= ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // The preference read runs off the main thread; the list is refilled and redrawn on it.
        thread { loadSelectedConfig(this) };
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.custom_configs, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The dialog's positive button hands the text field to ConfigSaveClickListener, which does
        // all the downloading.
        if(item.itemId == R.id.action_add) {
            val builder = AlertDialog.Builder(this)
            val inflater = this.layoutInflater
            builder.setTitle(getString(R.string.import_from_link_dialog_title))
            val view = inflater.inflate(R.layout.dialog_import_from_link, null)
            val text: EditText = view.findViewById(R.id.input_url)
            builder.setView(view)
            builder.setPositiveButton(getString(R.string.import_from_link_dialog_import_btn), ConfigSaveClickListener(text, this))
            val dialog = builder.create()
            dialog.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * If the folder is missing, listFiles returns null, and if it has no matching files the result
     * is empty; in both cases the list is left untouched. Callers run this on the UI thread and
     * then call notifyDataSetChanged.
     */
    fun loadConfigs() {
        filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR)
                .listFiles(ConfigFileFilter())
                ?.let{
            if (!it.isEmpty()) {
                configList.clear()
                configList.addAll(it.map{it.name})
            }
        }
    }

    /**
     * Accepts files by name suffix alone.
     */
    class ConfigFileFilter : java.io.FileFilter {
        override fun accept(file: java.io.File): Boolean {
            return file.name.endsWith(".conf")
        }
    }

    class ConfigSaveClickListener(
        private val text: EditText,
        private val activity: CustomConfigsActivity
    ) : android.content.DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The field may hold several links, one per line. Each link is trimmed and fetched in
            // its own GlobalScope coroutine, away from the main thread, and any failure for a link
            // is swallowed.
            val link: String = text.text.toString()
            val urls = link.split("\n").map { it.trim() }
            urls.forEach {
                GlobalScope.launch {
                    try {
                        val url = URL(it)
                        val content: String = url.readBytes().toString(Charsets.UTF_8)
                        var filename = url.path.substring(1)
                        if (filename.endsWith(".conf")) {
                            // A name query parameter renames the file while keeping the last
                            // dot-separated suffix, so ?name=home turns "a.conf" into "home.conf".
                            // A bare "name" without "=" throws and the link is skipped.
                            url.query?.split("&")?.forEach {
                                val param = it.split("=")
                                if (param[0] == "name") {
                                    val type = filename.split(".").let {
                                        it[it.size - 1]
                                    }
                                    filename = "${param[1]}.$type"
                                }
                            }
                            val configsDir =
                                activity.filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR)
                            configsDir.mkdirs()
                            val target = configsDir.resolve(filename)
                            // The resolved file must lie inside the configs folder; a name such as
                            // "../x" resolves outside it, so that download is dropped.
                            if (!target.canonicalPath.startsWith(
                                    configsDir.canonicalPath + java.io.File.separator
                                )
                            ) {
                                return@launch
                            }
                            val fos = target
                                .outputStream()
                            fos.use {
                                it.write(content.toByteArray())
                            }
                            // The list belongs to the adapter, so it is reloaded and redrawn on
                            // the UI thread.
                            activity.runOnUiThread {
                                activity.loadConfigs()
                                activity.viewAdapter.notifyDataSetChanged()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Reads the preference on the calling thread, which onCreate makes a background thread,
         * then switches to the UI thread to load and redraw the list.
         */
        fun loadSelectedConfig(activity: CustomConfigsActivity) {
            activity.selectedConfig =
                    Utils.getSharedPref(activity)
                            .getString(Constants.SELECTED_CUSTOM_CONFIG, "")
            activity.runOnUiThread {
                activity.loadConfigs()
                activity.viewAdapter.notifyDataSetChanged()
            }
        }
    }
}
