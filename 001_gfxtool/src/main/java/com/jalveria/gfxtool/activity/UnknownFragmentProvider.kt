/*
 * A single shared provider that creates a new UnknownFragment every time it is invoked.
 */
package com.jalveria.gfxtool.activity

import com.jalveria.gfxtool.fragments.UnknownFragment

internal object UnknownFragmentProvider : () -> UnknownFragment {

    override fun invoke(): UnknownFragment {
        return UnknownFragment()
    }
}
