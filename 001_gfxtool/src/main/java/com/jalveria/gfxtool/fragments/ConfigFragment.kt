/*
 * Shows a list of attribute choices and writes them into the selected app's "UserCustom" config
 * through an engine object called by reflection. onViewCreated creates the adapter off the main
 * thread, then attaches it on Main. applyConfig, on IO, takes the adapter's key-to-position
 * entries, calls the engine's firstCallMethod, calls one engine method per key, then saves. It
 * relies on FragmentHelper.mainActivity being non-null.
 */
package com.jalveria.gfxtool.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.gfxtool.R
import com.jalveria.gfxtool.adapters.AttributesAdapter
import com.jalveria.gfxtool.enums.Versions
import com.jalveria.gfxtool.tools.Config
import com.jalveria.gfxtool.tools.EngineLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigFragment : Fragment() {


    /**
     * Lazy lookup calls requireView, so it must not be read before onViewCreated.
     */
    private val recyclerView by lazy { requireView().findViewById<RecyclerView>(R.id.attrs) }
    private val attrsAdapter by lazy { AttributesAdapter(FragmentHelper.mainActivity!!, lifecycleScope) }
    private val loader by lazy { EngineLoader(FragmentHelper.mainActivity!!) }


    /**
     * The refresh waits until the fragment is at least STARTED.
     */
    fun notifyAdapter(): Job = lifecycleScope.launchWhenStarted {
        attrsAdapter.notifyDataSetChanged()

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycleScope.launch (Dispatchers.Default) {

            val linearLayoutManager = LinearLayoutManager(requireContext())
            // Creates the adapter before switching to the main thread
            attrsAdapter

            // RecyclerView setup has to run on the main thread.
            withContext( Dispatchers.Main ) {

                recyclerView.run {
                    setHasFixedSize(true)
                    layoutManager = linearLayoutManager
                    adapter = attrsAdapter
                }
            }
        }
    }

    suspend fun applyConfig()  = withContext(Dispatchers.IO) {
        attrsAdapter.applyConfig {
            val mainActivity = FragmentHelper.mainActivity!!
            val selectedBase = mainActivity.applicationSelected
            val config = Config(Config.getFilePath(selectedBase, "UserCustom"))
            // The Lite package gets the DeviceProfile section with crypt off; every other package
            // gets it on.
            if (selectedBase == Versions.Lite.packageName) {
                config.updateSectionCrypt("UserCustom DeviceProfile", false)
            } else {
                config.updateSectionCrypt("UserCustom DeviceProfile", true)
            }
            val instance = loader.getInstance(selectedBase)
            // firstCallMethod receives the config before any per-key method runs.
            instance::class.java.getMethod("firstCallMethod", Config::class.java).invoke(instance, config)
            for (key in it.keys) {
                // A key with no value is applied as position 0.
                loadMethod(key, it[key] ?: 0, config, instance)
            }
            // Saves only after every engine method has changed the config.
            config.applyConfig()
        }
    }

    /**
     * The key is the engine method's name; getMethod throws NoSuchMethodException if none matches.
     */
    private fun loadMethod(key : String, position: Int, config: Config, engine: Any) {
        // These engine methods take only the position, the others also take the config
        val params = if (key == "waterMethod" || key == "soundMethod" || key == "ipadView")
            arrayOf<Any>(position) else arrayOf<Any>(position, config)

        val params_classes = if (key == "waterMethod" || key == "soundMethod" || key == "ipadView")
            // Int::class.java is the primitive int type, so it matches engine methods declared
            // with Kotlin Int parameters.
            arrayOf<Class<*>>(Int::class.java) else arrayOf<Class<*>>(Int::class.java, Config::class.java)

        engine::class.java.getMethod(key, *params_classes).invoke(engine, *params)
    }
}
