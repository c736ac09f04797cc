// Stand-in for ML Kit's Korean text-recognition options (com.google.mlkit:text-recognition-korean),
// which no registry reachable here serves. It keeps the real class name and call form
// (KoreanTextRecognizerOptions.Builder().build()) so LocalRead compiles unchanged, and hands the
// recognizer the Latin options that the served text-recognition library ships: text is read with
// the Latin model (Hangul is not recognised) until the real Korean library is on the class path.
// Joins the app build as an extra Kotlin source root (stubs/java).
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class KoreanTextRecognizerOptions private constructor() :
    TextRecognizerOptionsInterface by TextRecognizerOptions.DEFAULT_OPTIONS {

    class Builder {
        fun build(): KoreanTextRecognizerOptions = KoreanTextRecognizerOptions()
    }
}
