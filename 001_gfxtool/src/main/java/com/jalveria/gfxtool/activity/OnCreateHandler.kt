package com.jalveria.gfxtool.activity

/**
 * Holds the activity for the pieces that onCreateSetup hands out.
 */
class OnCreateHandler(val activity: MainActivity)
