/*
 * Singleton function object that builds a new ConfigFragment on every call and holds no state.
 */
package com.jalveria.gfxtool.activity

import com.jalveria.gfxtool.fragments.ConfigFragment

internal object ConfigFragmentFactory : () -> ConfigFragment {
    override fun invoke(): ConfigFragment {
        return ConfigFragment()
    }
}
