package objects;

import managers.CanaryCoreUtilitiesManager;

/**
 * A Copilot prompt with a title and a text.
 */
public class CCCopilotPrompt {
	
	/**
	 * The text of the prompt.
	 */
	public String text;
	
	/**
	 * The title of the prompt.
	 */
	public String title;
	
	/**
	 * Construct a Copilot prompt.
	 *
	 * @param title The title of the prompt.
	 * @param text The body of the prompt.
	 */
	public CCCopilotPrompt( String title, String text ) {
		this.title = title;
		this.text = text;
	}
	
	/**
	 * Returns the number of words in the prompt.
	 *
	 * @return The number of words in the prompt.
	 */
	public int numWords() {
		return numWords( this.text );
	}
	
	/**
	 * Returns the number of words in the given text.
	 *
	 * @param text The text to check the word count for.
	 * @return The number of words in the text, or 0 if it is null or empty.
	 */
	public int numWords( String text ) {
		// Only null and empty text are short-circuited. Whitespace-only text is still passed to
		// the word counter.
		if ( text != null && !text.isEmpty() ) {
			return CanaryCoreUtilitiesManager.kUtils().getNumberOfWords( text );
		}
		return 0;
	}
	
}
