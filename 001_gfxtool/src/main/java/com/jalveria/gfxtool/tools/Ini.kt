/*
 * Reads an ini file into sections of raw lines, lets callers edit key=value lines, and writes the
 * whole file back. Ini loads every line when constructed. Header lines pick the current Section
 * through get, and lines that pass isCrypt are stored after decrypt, so Section.lines holds
 * decoded text. Callers change lines through Section.set and remove, then call apply. apply
 * rewrites the file, sending +CVars= lines of sections flagged crypt back through encrypt. Both
 * coders keep the text up to the first '=' and transform only what follows.
 */
package com.jalveria.gfxtool.tools

import java.io.File
import java.util.Locale

/**
 * Wraps a bare name in brackets unless it already has both brackets, so "Graphics" and
 * "[Graphics]" both give "[Graphics]".
 */
val String.section: String
    get() = if (!contains("[") || !contains("]")) "[$this]" else this

/**
 * An encoded line has the 7-character "+CVars=" prefix followed by two-character codes, so its
 * length is odd. Nothing after the prefix may change when uppercased. "+CVars=1544" (11
 * characters) passes.
 */
val String.isCrypt: Boolean
    get() = (contains("+CVars=") && (length % 2) > 0 && substring(7)
        .uppercase(Locale.getDefault()) == substring(7))

fun String.counting(s: Char): Int {
    var count = 0
    for (c in this) {
        if (c == s) count++
    }
    return count
}

// Returns the index of the first two-character pair (from skip, in steps of 2) accepted by res, or -1.
private fun String.forChars(skip: Int = 0, res: (String) -> Boolean): Int {
    for (i in (skip until length).step(2)) {
        if (res("" + this[i] + this[i + 1])) return i
    }
    return -1
}

/**
 * Splits on s, starting a new piece at each s once the piece has text. The final piece goes
 * through let, so "+a+b" gives "+a" then "+b", and an empty string calls res once with "".
 */
private fun String.line(s: Char = '+', res: (String) -> Unit): Unit =
    fold("") { acc, c ->
        when {
            c == s && acc != "" -> {
                res(acc)
                "" + c
            }

            else -> "$acc$c"
        }
    }.let(res)

private val String.toChar: Char get() = this[0]

/**
 * Calls res with each start index and a piece of step characters, clipping the last piece. With
 * step 2, "abcde" gives (0,"ab"), (2,"cd"), (4,"e"). The receiver is returned unchanged.
 */
private inline fun String.cutting(step: Int = 2, skip: Int = 0, res: (Int, String) -> Unit): String = apply {
    (skip until this.length).step(step).map { Pair(it, this.substring(it, (it + step).let { en ->
        when {
            en > this.length -> this.length
            else -> en
        }
    })) }.apply { forEach { res.invoke(it.first, it.second) } }
}

// Keeps everything up to the first '=' and encodes each following character as a two-digit code;
// characters without a code are dropped.
fun encrypt(pram: String): String {
    val string = StringBuilder()
    // Copies the text up to and including the first '='. With no '=', indexOf is -1, so nothing is
    // copied and the loop encodes the whole string from index 0.
    string.append(pram.substring(0, pram.indexOf('=') + 1))
    for (i in (pram.indexOf('=') + 1 until pram.length).step(1)) {
        var en = i + 1
        if (en > pram.length) en = pram.length
        string.append(
            when (pram.substring(i, en)[0]) {
                'a' -> "18"
                'b' -> "1B"
                'c' -> "1A"
                'd' -> "1D"
                'e' -> "1C"
                'f' -> "1F"
                'g' -> "1E"
                'h' -> "11"
                'i' -> "10"
                'j' -> "13"
                'k' -> "12"
                'l' -> "15"
                'm' -> "14"
                'n' -> "17"
                'o' -> "16"
                'p' -> "09"
                'q' -> "08"
                'r' -> "0B"
                's' -> "0A"
                't' -> "0D"
                'u' -> "0C"
                'v' -> "0F"
                'w' -> "0E"
                'x' -> "01"
                'y' -> "00"
                'z' -> "03"
                'A' -> "38"
                'B' -> "3B"
                'C' -> "3A"
                'D' -> "3D"
                'E' -> "3C"
                'F' -> "3F"
                'G' -> "3E"
                'H' -> "31"
                'I' -> "30"
                'J' -> "33"
                'K' -> "32"
                'L' -> "35"
                'M' -> "34"
                'N' -> "37"
                'O' -> "36"
                'P' -> "29"
                'Q' -> "28"
                'R' -> "2B"
                'S' -> "2A"
                'T' -> "2D"
                'U' -> "2C"
                'V' -> "2F"
                'W' -> "2E"
                'X' -> "21"
                'Y' -> "20"
                'Z' -> "23"
                '1' -> "48"
                '2' -> "4B"
                '3' -> "4A"
                '4' -> "4D"
                '5' -> "4C"
                '6' -> "4F"
                '7' -> "4E"
                '8' -> "41"
                '9' -> "40"
                '0' -> "49"
                '.' -> "57"
                '=' -> "44"
                else -> ""
            }
        )
    }
    return string.toString()
}

// Reverses encrypt: decodes each two-digit code after the first '='; unknown codes become spaces.
fun decrypt(pram: String): String {
    val string = StringBuilder()
    // Same prefix rule as encrypt: with no '=', the whole string is read as codes.
    string.append(pram.substring(0, pram.indexOf('=') + 1))
    for (i in (pram.indexOf('=') + 1 until pram.length).step(2)) {
        var en = i + 2
        // A trailing odd character leaves a one-character piece, which matches no code and becomes
        // a space.
        if (en > pram.length) en = pram.length
        string.append(
            (when (pram.substring(i, en)) {
                "18" -> 'a'
                "1B" -> 'b'
                "1A" -> 'c'
                "1D" -> 'd'
                "1C" -> 'e'
                "1F" -> 'f'
                "1E" -> 'g'
                "11" -> 'h'
                "10" -> 'i'
                "13" -> 'j'
                "12" -> 'k'
                "15" -> 'l'
                "14" -> 'm'
                "17" -> 'n'
                "16" -> 'o'
                "09" -> 'p'
                "08" -> 'q'
                "0B" -> 'r'
                "0A" -> 's'
                "0D" -> 't'
                "0C" -> 'u'
                "0F" -> 'v'
                "0E" -> 'w'
                "01" -> 'x'
                "00" -> 'y'
                "03" -> 'z'
                "38" -> 'A'
                "3B" -> 'B'
                "3A" -> 'C'
                "3D" -> 'D'
                "3C" -> 'E'
                "3F" -> 'F'
                "3E" -> 'G'
                "31" -> 'H'
                "30" -> 'I'
                "33" -> 'J'
                "32" -> 'K'
                "35" -> 'L'
                "34" -> 'M'
                "37" -> 'N'
                "36" -> 'O'
                "29" -> 'P'
                "28" -> 'Q'
                "2B" -> 'R'
                "2A" -> 'S'
                "2D" -> 'T'
                "2C" -> 'U'
                "2F" -> 'V'
                "2E" -> 'W'
                "21" -> 'X'
                "20" -> 'Y'
                "23" -> 'Z'
                "48" -> '1'
                "4B" -> '2'
                "4A" -> '3'
                "4D" -> '4'
                "4C" -> '5'
                "4F" -> '6'
                "4E" -> '7'
                "41" -> '8'
                "40" -> '9'
                "49" -> '0'
                "57" -> '.'
                "44" -> '='
                else -> ' '
            })
        )
    }
    return string.toString()
}

/**
 * The game's ini file: sections in the order read, every line kept as it was, CVars lines of a
 * crypt section encoded with [encrypt] on write and decoded with [decrypt] on read.
 */
class Ini(private val file: File) {
    /**
     * A LinkedHashMap keeps sections in the order first seen, which is the order apply writes
     * them.
     */
    private val sections = LinkedHashMap<String, Section>()

    init {
        // Lines before the first header belong to a section without a header line.
        var current = Section("")
        // Registered under "" rather than through get, which would store the key as "[]". This
        // section is written without a header line.
        sections[""] = current
        if (file.exists()) file.readLines().forEach { line ->
            if (line.startsWith("[") && line.endsWith("]")) {
                // A header that appears twice returns the same Section, so lines from both places
                // are merged under the first position.
                current = this[line]
            } else if (line.isCrypt) {
                // One encoded line marks the whole section, so on write every +CVars= line in it
                // is encoded, including lines added later through set.
                current.crypt = true
                current.lines.add(decrypt(line))
            } else current.lines.add(line)
        }
    }

    /** The section of that name, with or without brackets; added at the end when missing. */
    operator fun get(name: String): Section = sections.getOrPut(name.section) { Section(name.section) }

    fun apply() {
        file.parentFile?.mkdirs()
        // Every line, the last included, ends with "\n". Lines are re-encoded only when they start
        // with "+CVars=", unlike isCrypt, which tests with contains.
        file.writeText(sections.values.joinToString("") { section ->
            (if (section.name.isEmpty()) "" else section.name + "\n") + section.lines.joinToString("") {
                (if (section.crypt && it.startsWith("+CVars=")) encrypt(it) else it) + "\n"
            }
        })
    }

    class Section(val name: String) {
        var crypt = false
        internal val lines = ArrayList<String>()

        // The key is what precedes the value: "+CVars=r.MobileHDR" in "+CVars=r.MobileHDR=1".
        private val String.key get() = if (counting('=') > 1) substringBeforeLast('=') else substringBefore('=')

        /**
         * Replaces only the first line whose key matches, or appends "key=value" at the end. For
         * example, set("+CVars=r.MobileHDR", "0") turns "+CVars=r.MobileHDR=1" into
         * "+CVars=r.MobileHDR=0". A line without '=' has the whole line as its key.
         */
        operator fun set(key: String, value: String) {
            val index = lines.indexOfFirst { it.key == key }
            if (index < 0) lines.add("$key=$value") else lines[index] = "$key=$value"
        }

        /**
         * Unlike set, this removes every line with that key, so duplicates go too.
         */
        fun remove(key: String) {
            lines.removeAll { it.key == key }
        }
    }
}
