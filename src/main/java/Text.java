import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's strings in the current language, read from lang&lt;k&gt;.txt in the jar (UTF-8, line n + 1
 * holds text n, '|' stands for a line break), and the dialog and story tables the levels' events
 * show.
 */
public final class Text {
	public static int currentLanguage = -1;
	/** The story position: how many story dialogs have been shown. */
	public static int textPage;
	/** One row a dialog, pairs of {portrait (frame 1 + portrait of D0), text id}. */
	public static final int[][] dialogs = {
		{ 0, 40, 1, 41, 0, 42 },
		{ 1, 43, 0, 44 },
		{ 0, 45, 1, 46 },
		{ 0, 47, 1, 48 },
		{ 1, 49, 0, 50 },
		{ 0, 51, 1, 52 },
		{ 1, 53, 0, 54 },
		{ 0, 55, 1, 56 }
	};
	/** The chapter (1..5) of each story position. */
	public static final int[] chapters = { 1, 2, 3, 4, 5 };
	private static final String[] languageNames = { "ENGLISH", "ESPA\u00d1OL" };
	private static String[] texts;

	public static String getText(int id) {
		return texts[id];
	}

	public static int getLanguageCount() {
		return languageNames.length;
	}

	public static String getLanguageName(int language) {
		return languageNames[language];
	}

	/**
	 * texts stays null until the first language file is read.
	 */
	public static boolean hasDynamicText() {
		return texts != null;
	}

	public static void setLanguage(int language) {
		try {
			// Language 1 reads lang1.txt.
			InputStreamReader reader = new InputStreamReader(Setup.openResource(new StringBuffer().append("lang").append(language).append(".txt").toString()), "UTF-8");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			int c;
			// A line is kept only when its '\n' arrives, so text after the last '\n' is not read
			// in.
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line = new StringBuffer();
				} else if (c != '\r') {
					// '\r' is dropped so CRLF files read the same, and '|' becomes a line break.
					line.append(c == '|' ? '\n' : (char) c);
				}
			}
			reader.close();
			texts = new String[lines.size()];
			lines.copyInto(texts);
			// A failure while reading leaves texts and currentLanguage as they were.
			currentLanguage = language;
		} catch (Exception e) {
			// Errors are shown, not thrown, so the caller carries on.
			Main.showError(new StringBuffer().append("Text.setLanguage(): ").append(e).toString());
		}
	}
}
