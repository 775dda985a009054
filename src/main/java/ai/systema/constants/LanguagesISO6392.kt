package ai.systema.constants

/**
 * ISO 639-2 Alpha-3 code
 *
 */
object LanguagesISO6392 {

	/**
	 * Three letters, so it never equals LanguagesISO6391.English ("en").
	 */
	const val English : String = "eng"

}
