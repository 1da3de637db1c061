/*
 * Holds two constants: the qualified name of Engine and version code 2.
 */
package gfx.engine

class DefaultConfig
{
    val mainClassName = "gfx.engine.Engine"
    val versionCode = 2
}
