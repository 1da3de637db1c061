/*
 * Lists each game setting the tool can change, pairing a string-array resource of selectable
 * options with a display title, a short description and a method name string. Declaration order
 * fixes each entry's ordinal and the order values() returns, so inserting or reordering entries
 * shifts any index-based lookup.
 */
package com.jalveria.gfxtool.enums

import com.jalveria.gfxtool.R

/**
 * methodName is plain text; nothing here binds it to a function, so renaming a method elsewhere
 * leaves these strings unchanged.
 */
enum class Attributes(val arrayRes: Int, val attributeName: String, val description: String, val methodName: String) {
    /**
     * Constant names are lowercase camelCase, so valueOf() needs these exact spellings, e.g. "fps"
     * rather than "FPS".
     */
    resolution(R.array.resolution, "Resolution", "Set optimal resolution for the game", "resolutionMethod"),
    graphics(R.array.presets,"Graphics","Choose the best graphics for your devices","graphicsMethod"),
    fps(R.array.fps,"FPS","Unlock  maximum FPS limit","fpsMethod"),
    anti(R.array.anti_aliasing,"Anti-aliasing","Makes the textures smooth","antiMethod"),
    styles(R.array.styles,"Styles","Choose your favorite color filter","stylesMethod"),
    renderingQuality(R.array.rendering,"Rendering Quality","Shadows,shaders,etc","renderingMethod" ),
    shadows(R.array.shadows,"Shadows","Enable or disable shadows","shadowsMethod"),
    shadowDistance(R.array.shadows_distance,"Shadow Distance","Select the shadow distance level","shadowDistanceMethod"),
    movingShadows(R.array.moving_shadows,"Moving Shadows","Shadows of players and cars and bots","movingShadowsMethod"),
    textureQuality(R.array.texture_quality,"Texture Quality","items,ehicles,etc","textureMethod"),
    effectsQuality(R.array.effects_quality,"Effects Quality","Sparks,explosions,fire,etc","effectsMethod"),
    improvement(R.array.improvement_effects,"Improvement for Effects","Improvement the above effects","improvementEffectMethod"),
    objectLod(R.array.object_lod_distance,"Object LOD distance","Building creates,etc","loadObjectMethod"),
    foliageLod(R.array.foliage_lod_distance,"Foliage LOD distance","Trees,bushes,etc","foliageObjectMethod"),
    colorFormat(R.array.color_format,"Color Format","64bit for quality , 32bit for performance","colorMethod"),
    detailMode(R.array.detail_mode,"Detail Mode","Useless details, reduce for performance","detailMethod"),
    lightEffects(R.array.light,"Light Effects","disable for better performance","lightMethod"),
    graphicsApi(R.array.graphics_api,"Graphics Api","Reduce GPU load","graphicAPI"),
    gpuOptimization(R.array.gpu,"GPU Optimization","Need hardware support","gpuOptimizationMethod"),
    soundQuality(R.array.sound_quality,"Sound Quality","Ultra for quality low for performance","soundMethod"),
    waterReflection(R.array.water_reflection,"Water Reflection","Only for ultra graphics","waterMethod"),
    /**
     * With 22 entries, this last one has ordinal 21.
     */
    saveControls(R.array.controls,"Save Controls","Save your settings , like sensitivity, etc","saveControlsMethod"),
}
