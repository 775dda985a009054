/*
 * Exposes language codes as compile-time string constants, one lowercase two-letter code per
 * language name, so callers use a named value instead of a literal. Because each is a const val,
 * its value is inlined into the calling code, and a change here reaches callers only after they
 * are recompiled.
 */
package ai.systema.constants

/**
 * ISO 639-1 Alpha-2 code
 *
 */
object LanguagesISO6391 {

	/**
	 * Entries are sorted by code value, not by name, so keep that order when adding one. Comparing
	 * input against these values is case-sensitive string equality, so lowercase input such as EN
	 * before matching.
	 */
	const val Afrikaans : String = "af"
	const val Arabic : String = "ar"
	const val Azeri : String = "az"
	const val Bulgarian : String = "bg"
	const val Brunei : String = "bn"
	const val Catalan : String = "ca"
	const val Czech : String = "cs"
	const val Welsh : String = "cy"
	const val Danish : String = "da"
	const val German : String = "de"
	/**
	 * The three-letter counterpart, eng, is in LanguagesISO6392.
	 */
	const val English : String = "en"
	const val Esperanto : String = "eo"
	const val Spanish : String = "es"
	const val Estonian : String = "et"
	const val Basque : String = "eu"
	const val Finnish : String = "fi"
	const val Faroese : String = "fo"
	const val French : String = "fr"
	const val Galician : String = "gl"
	const val Hebrew : String = "he"
	const val Hindi : String = "hi"
	const val Hungarian : String = "hu"
	const val Armenian : String = "hy"
	const val Indonesian : String = "id"
	const val Icelandic : String = "is"
	const val Italian : String = "it"
	const val Japanese : String = "ja"
	const val Georgian : String = "ka"
	const val Kazakh : String = "kk"
	const val Korean : String = "ko"
	const val Kyrgyz : String = "ky"
	const val Lithuanian : String = "lt"
	const val Maori : String = "mi"
	const val Mongolian : String = "mn"
	const val Marathi : String = "mr"
	const val Malay : String = "ms"
	const val Maltese : String = "mt"
	/**
	 * This holds the Bokmål code nb, so input carrying no will not equal this value.
	 */
	const val Norwegian : String = "nb"
	const val Dutch : String = "nl"
	const val NorthernSotho : String = "ns"
	const val Polish : String = "pl"
	const val Pashto : String = "ps"
	const val Portuguese : String = "pt"
	const val Quechua : String = "qu"
	const val Romanian : String = "ro"
	const val Russian : String = "ru"
	const val Slovak : String = "sk"
	const val Albanian : String = "sq"
	const val Swedish : String = "sv"
	const val Swahili : String = "sw"
	const val Tamil : String = "ta"
	const val Telugu : String = "te"
	const val Tagalog : String = "tl"
	const val Tswana : String = "tn"
	const val Turkish : String = "tr"
	const val Tatar : String = "tt"

}
