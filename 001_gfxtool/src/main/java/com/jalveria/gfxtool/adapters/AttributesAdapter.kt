/*
 * Shows one RecyclerView row per Attributes value, each with a spinner whose selected index is
 * stored in the shared ConfigJson under the selected application's name with its dots removed.
 * Each holder loads its spinner entries and stored index on a background coroutine. Binding sets
 * the row texts, installs a listener that saves each new selection and then rechecks dependent
 * rows through whenUpdateSelected and whenShowed, and applies the dependency rules once. Dependent
 * rows are found through holdersMap, so a row whose holder does not exist yet is skipped, and
 * spinner changes are always switched to Dispatchers.Main.
 */
package com.jalveria.gfxtool.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.activity.MainActivity
import com.jalveria.gfxtool.enums.Attributes
import com.jalveria.gfxtool.tools.ConfigJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AttributesAdapter(
    internal val mainActivity: MainActivity,
    val lifecycle: LifecycleCoroutineScope
) : RecyclerView.Adapter<AttributesAdapter.Holder>()
{
    private val inflater = LayoutInflater.from(mainActivity)

    /**
     * Every holder, listener and dependency check reads and writes settings through this one
     * object.
     */
    internal val configJson = ConfigJson.single_instance
    private val attributesArray by lazy { Attributes.values() }
    /**
     * Keyed by Attributes.methodName and filled in onCreateViewHolder; a later holder for the same
     * attribute replaces the earlier entry.
     */
    private val holdersMap by lazy { HashMap<String, Holder>() }

    /**
     * The collection for the selected application is loaded only inside the callback given to
     * configJson.applyConfig, and loadingListener is passed through to that load.
     */
    fun applyConfig(loadingListener: (HashMap<String, Int>) -> Unit) {
        configJson.applyConfig {
            configJson.loadCollection(mainActivity.applicationSelected, loadingListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Because getItemViewType returns the position, viewType is the row index here, so
        // viewType 2 takes the third Attributes value.
        val attributes = attributesArray[viewType]
        val view = inflater.inflate(R.layout.attribute, parent, false)

        return Holder(view, attributes).also { holdersMap[attributes.methodName] = it }
    }

    /**
     * Callers run on Dispatchers.Default, so the enabled flag is set on the main thread.
     */
    suspend fun changing(spinner: AppCompatSpinner, enable: Boolean) {
        withContext(Dispatchers.Main) {
            spinner.isEnabled = enable
        }
    }

    // Refreshes the options that depend on the setting that just changed
    suspend fun whenUpdateSelected(methodName: String) {
        // A graphics change affects only movingShadows, and a renderingQuality change affects
        // shadows first. The block below then rechecks shadowDistance and movingShadows, so
        // setting renderingQuality to 0 stores 0 for shadows before shadowDistance reads it, and
        // both end up disabled.
        if (methodName == Attributes.graphics.methodName) {
            holdersMap[Attributes.movingShadows.methodName]?.apply {
                whenShowed(Attributes.movingShadows.methodName, spinner)
            }
        } else if (methodName == Attributes.renderingQuality.methodName) {
            holdersMap[Attributes.shadows.methodName]?.apply {
                whenShowed(Attributes.shadows.methodName, spinner)
            }
        }

        if (methodName == Attributes.shadows.methodName || methodName == Attributes.renderingQuality.methodName)
        {
            holdersMap[Attributes.shadowDistance.methodName]?.apply {
                whenShowed(Attributes.shadowDistance.methodName, spinner)
            }
            holdersMap[Attributes.movingShadows.methodName]?.apply {
                whenShowed(Attributes.movingShadows.methodName, spinner)
            }
        }
    }

    // Enables or disables a dependent option (resetting it to 0 when disabled) and shows its stored value
    suspend fun whenShowed(methodName: String, spinner: AppCompatSpinner) {
        // Builds the same key as the listener and holder init, so "a.b.c" becomes "abc".
        val applicationName = Regex("[.]").replace(mainActivity.applicationSelected, "")

        when (methodName) {
            Attributes.shadows.methodName -> {
                // Shadows stay enabled only while renderingQuality is nonzero. Otherwise the
                // stored value is forced to 0 before the spinner is disabled.
                if (configJson.value(applicationName, Attributes.renderingQuality.methodName) != 0) {
                    changing(spinner, true)
                } else {
                    configJson.putAsync(applicationName, methodName, 0)
                    changing(spinner, false)
                }
            }

            Attributes.shadowDistance.methodName -> {
                // shadowDistance follows the stored shadows value by the same rule.
                if (configJson.value(applicationName, Attributes.shadows.methodName) != 0) {
                    changing(spinner, true)
                } else {
                    configJson.putAsync(applicationName, methodName, 0)
                    changing(spinner, false)
                }
            }

            Attributes.movingShadows.methodName -> {
                // Moving shadows need a graphics level above 3 and shadows turned on
                when (configJson.value(applicationName, Attributes.graphics.methodName)) {
                    0, 1, 2, 3 -> {
                        configJson.putAsync(applicationName, methodName, 0)
                        changing(spinner, false)
                    }

                    else -> {
                        if (configJson.value(applicationName, Attributes.shadows.methodName) != 0) {
                            changing(spinner, true)
                        } else {
                            configJson.putAsync(applicationName, methodName, 0)
                            changing(spinner, false)
                        }
                    }
                }
            }
        }

        // This runs after the enable check, so a value that was just forced to 0 is the one shown.
        withContext(Dispatchers.Main) {
            spinner.setSelection(
                configJson.value(applicationName, methodName),
                true
            )
        }
    }

    /**
     * All binding work runs in a coroutine on Dispatchers.Default, and only the text changes are
     * switched to the main thread.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) { lifecycle.launch(Dispatchers.Default) {
        val attributes = holder.value

        withContext(Dispatchers.Main) {
            holder.name.setText(attributes.attributeName)
            holder.description.setText(attributes.description)
        }

        holder.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                l: Long
            ) {
                // Each selection saves the spinner position as the stored value, then cascades to
                // the options that depend on this attribute.
                lifecycle.launch(Dispatchers.Default) {
                    val applicationName = Regex("[.]").replace(mainActivity.applicationSelected, "")
                    configJson.putAsync(applicationName, attributes.methodName, position)

                    whenUpdateSelected(attributes.methodName)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) = Unit
        }

        // Applies the dependency rules with the current stored values, so a row that is bound
        // while its prerequisite is off starts disabled.
        whenShowed(attributes.methodName, holder.spinner)
    }}

    override fun getItemCount(): Int = attributesArray.size

    /**
     * Every position is its own view type, so a holder is never reused for another attribute and
     * its value always matches its row.
     */
    override fun getItemViewType(position: Int) = position

    inner class Holder(view: View, val value: Attributes) : RecyclerView.ViewHolder(view) {
        val spinner by lazy { view.findViewById<AppCompatSpinner>(R.id.spinner) }
        val name by lazy { view.findViewById<TextView>(R.id.name) }
        val description by lazy { view.findViewById<TextView>(R.id.description) }

        /**
         * Builds the spinner entries from value.arrayRes off the main thread, then attaches them
         * and preselects the stored index on the main thread.
         */
        init { lifecycle.launch(Dispatchers.Default) {
            val adapter = ArrayAdapter.createFromResource(mainActivity, value.arrayRes, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val applicationName = Regex("[.]").replace(mainActivity.applicationSelected, "")
            val id = configJson.value(applicationName, value.methodName)

            withContext(Dispatchers.Main) {
                spinner.adapter = adapter
                spinner.setSelection(id, true)
            }
        }}
    }
}
