/*
 * Checks the select list that LanguageChooserTag writes: select() creates the tag named "lang",
 * applies the caller's attributes, runs it without a body and returns the output.
 */
package ipsk.jsp.taglib.utils;

import static org.junit.Assert.*;

import ipsk.jsp.Page;
import java.util.function.Consumer;
import javax.servlet.jsp.JspException;
import org.junit.Test;

public class LanguageChooserTagTest {

	private static String select(Consumer<LanguageChooserTag> attributes) throws Exception {
		Page page = new Page();
		LanguageChooserTag t = page.tag(new LanguageChooserTag(), null);
		t.setName("lang");
		attributes.accept(t);
		page.run(t, null);
		return page.out();
	}

	@Test
	public void writesSortedLanguagesOnce() throws Exception {
		assertEquals("<select name=\"lang\"><option selected=\"selected\" value=\"en\">English</option>"
				+ "<option disabled=\"true\" value=\"fr\">French</option><option disabled=\"true\" value=\"de\">German</option></select>",
				select(t -> {
					// Both de_AT and de collapse to a single "de". Options are sorted by English
					// name, and "EN" still selects en.
					t.setLanguages("fr,de_AT, de,en");
					t.setDisabledLanguages("de, fr");
					t.setValue("EN");
				}));
		assertEquals("<select name=\"lang\"><option selected=\"selected\" value=\"\">-- select language --</option>"
				+ "<option value=\"deu\">Deutsch</option><option value=\"fra\">français</option></select>", select(t -> {
					t.setLanguages("fr,de");
					// ISO-639-3 yields three-letter codes, non-localized names are each language's
					// own name, and nullable adds an empty option, selected because no value is
					// set.
					t.setStandard("ISO-639-3");
					t.setLocalize(false);
					t.setNullable(true);
				}));
	}

	@Test
	public void offersOneOptionPerCode() throws Exception {
		String out = select(t -> {
			t.setLocalize(false);
			t.setValue("sr");
		});
		// Limit -1 keeps trailing empty pieces, so the count is exact even when the match ends the
		// string.
		assertEquals(out, 1, out.split("value=\"sr\"", -1).length - 1);
		assertEquals(1, out.split("selected=", -1).length - 1);
	}

	@Test
	public void excludesLanguagesAndRejectsUnknownStandard() throws Exception {
		// Three-letter exclusions still remove the two-letter de and fr. Without nullable, no
		// empty option is written.
		String out = select(t -> t.setExcludeLanguages("deu, fra"));
		assertTrue(out, out.contains("<option selected=\"selected\" value=\"en\">English</option>"));
		assertFalse(out.contains("\"de\"") || out.contains("\"fr\"") || out.contains("value=\"\""));
		String both = "<select name=\"lang\"><option selected=\"selected\" value=\"en\">English</option><option value=\"de\">German</option></select>";
		assertEquals(both, select(t -> {
			t.setLanguages("de,en,fr");
			t.setExcludeLanguages("fra");
		}));
		// Setting the exclusions before the languages gives the same result, so the setter order
		// does not matter.
		assertEquals(both, select(t -> {
			t.setExcludeLanguages("fra");
			t.setLanguages("de,en,fr");
		}));
		try {
			// An unsupported standard raises a JspException that names it.
			select(t -> t.setStandard("ISO-639-2"));
			fail();
		} catch (JspException e) {
			assertTrue(e.getMessage().contains("ISO-639-2"));
		}
	}
}
