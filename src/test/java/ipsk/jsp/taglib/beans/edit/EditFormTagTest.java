/*
 * Renders a bean's edit form through the Page harness and checks the markup. form() wraps the bean
 * in a BeanModel that carries a validation error for age, runs a BeanPropertyIterator over it, and
 * returns the whole output. The helpers inCm and links nest edit tags in the iterator's body,
 * using the field it as their parent. A test that renders a second form first replaces page,
 * because out() returns everything written to the response so far.
 */
package ipsk.jsp.taglib.beans.edit;

import static ipsk.jsp.Page.has;
import static org.junit.Assert.*;

import ipsk.beans.BeanModel;
import ipsk.beans.PropertyValidationResult;
import ipsk.beans.validation.ValidationResult;
import ipsk.jsp.Beans;
import ipsk.jsp.Page;
import ipsk.jsp.taglib.beans.BeanPropertyIterator;
import ipsk.util.LocalizableMessage;
import java.util.*;
import javax.servlet.jsp.jstl.core.Config;
import org.junit.Test;

public class EditFormTagTest {

	/**
	 * Reassigned between scenarios so each form renders into a fresh response; otherwise out()
	 * would also return the earlier form's markup.
	 */
	private Page page = new Page();

	/**
	 * Set by form() before the body runs, so inCm and links work only when called from inside a
	 * body passed to form().
	 */
	private BeanPropertyIterator it;

	/** Renders the edit form of the bean; age failed validation with input "abc". */
	private String form(Object bean, String cmd, Page.Body body) throws Exception {
		BeanModel<Object> m = new BeanModel<>(bean);
		PropertyValidationResult pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
		// The failed input "abc" is shown in place of the bean's age, with the localized "Wrong
		// number format" in an error cell.
		pvr.setFailedProperties(Map.of("age", new String[] { "abc" }));
		pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages", "validation.field.wrong_number_format"));
		ValidationResult vr = new ValidationResult(ValidationResult.Type.ERRORS);
		vr.putPropertyValidationResult("age", pvr);
		m.setValidationResult(vr);
		// With a null parent the iterator is the outermost tag on the page.
		it = page.tag(new BeanPropertyIterator(), null);
		it.setBeanModel(m);
		it.setActionCommand(cmd);
		// A null body renders every property row through the iterator alone, as the locale test
		// shows.
		page.run(it, body);
		return page.out();
	}

	/** An edit tag in the iterator's body rendering the property in cm. */
	private void inCm(String name) throws Exception {
		// Its parent is the iterator, so this tag renders the row of the named property inside the
		// iterator's loop.
		BeanPropertyTag t = page.tag(new BeanPropertyTag(), it);
		t.setName(name);
		// With unit cm, a height of 175.0 cm is written to a field named height._cm, not to
		// height.
		t.setEditUnit("cm");
		page.run(t, null);
	}

	/** An edit tag in the iterator's body holding the given link tags. */
	private void links(String name, ipsk.jsp.taglib.beans.BeanPropertyTag... tags) throws Exception {
		BeanPropertyTag e = page.tag(new BeanPropertyTag(), it);
		e.setName(name);
		// Each link tag gets the edit tag as its parent, so it renders for that edit tag's
		// property.
		page.run(e, () -> {
			for (ipsk.jsp.taglib.beans.BeanPropertyTag t : tags) {
				page.tag(t, e);
				// Only the select tag gets hrefForNew; its "new" base heads the "[add new]" link,
				// while "[add]" and "[remove]" use "rel".
				if (t instanceof BeanRelatedTag)
					((BeanRelatedTag) t).setHref("rel");
				else {
					((BeanSelectRelatedTag) t).setHref("rel");
					((BeanSelectRelatedTag) t).setHrefForNew("new");
				}
				page.run(t, null);
			}
		});
	}

	@Test
	public void addFormRendersARowPerProperty() throws Exception {
		// The add form echoes this submitted 180 rather than the bean's 175.0, which the store
		// form shows.
		page.req.setParameter("height._cm", "180");
		String out = form(Beans.person(), "add", () -> inCm("height"));
		assertTrue(out, out.startsWith("<table><tr><td>name *</td><td><input name=\"name\" maxLength=\"40\"  value=\"Ann\"></td></tr>"
				+ "<tr><td>Age &lt;years&gt;</td><td><input name=\"age\" value=\"abc\"></td><td class=\"error\">Wrong number format</td></tr>"
				+ "<tr><td>active</td><td><select name=\"active\"><option value=\"true\" selected >yes</option><option value=\"false\">no</option></select></td></tr>"
				+ "<tr><td>best</td><td><input type=\"hidden\" name=\"best.id\" value=\"3\"/>item3</td></tr>"
				+ "<tr><td>born</td><td><input name=\"born._day\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"4\"/>/"));
		assertTrue(out.endsWith("<option value=\"false\">no</option></select></td></tr></table>"));
		// Splitting yields one more piece than there are matches, so subtracting one counts the 12
		// rows.
		assertEquals(12, out.split("<tr>").length - 1);
		has(out, "born._month\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"3\"/>", "born._year\" type=\"text\" size=\"4\" maxlength=\"4\" value=\"2020\"/>(DD/MM/YYYY)",
				"born._hour_of_day\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"5\"/>", "born._minute\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"6\"/>",
				"born._second\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"7\"/>", "born._millisecond\" type=\"text\" size=\"3\" maxlength=\"3\" value=\"0\"/>(HH:MM:SS:mmm)",
				"<input name=\"code\" maxLength=\"255\"  value=\"C1\"></td>",
				"<select name=\"color\"><option value=\"\">-- select --</option><option value=\"RED\">RED</option><option value=\"GREEN\" selected >GREEN</option></select>",
				"<tr><td>height</td><td><input name=\"height._cm\" value=\"180\"/> cm</td></tr>",
				"<td><input type=\"hidden\" name=\"items.id\" value=\"1\"/><input type=\"hidden\" name=\"items.id\" value=\"2\"/>#2</td>",
				"<textarea name=\"notes\" rows=\"2\"  cols=\"20\" >x&lt;y</textarea>",
				"<select name=\"verified\"><option value=\"\" selected >-- select --</option><option value=\"true\">yes</option>");
	}

	@Test
	public void storeFormMakesIdAndNonUpdatableColumnsReadOnly() throws Exception {
		// In store mode, id and code are readonly inputs, and best and items show only their text,
		// with no hidden id inputs.
		String out = form(Beans.person(), "store", () -> inCm("height"));
		has(out, "<input name=\"id\" value=\"7\" readonly>", "<input name=\"code\" maxLength=\"255\"  value=\"C1\" readonly>",
				"value=\"Ann\"></td>", "<input name=\"height._cm\" value=\"175.0\"/> cm", "<td>item3</td>", "<td>#2</td>");
		assertFalse(out.contains("hidden"));
	}

	@Test
	public void centimetresForPrimitivesExactlyAndBlankNullDate() throws Exception {
		// The primitive len property must come out as exactly 113.0 cm.
		has(form(new Beans.Rod(), "store", () -> inCm("len")), "<input name=\"len._cm\" value=\"113.0\"/> cm");

		// A new page keeps the Rod form out of the next output.
		page = new Page();
		Beans.Person p = Beans.person();
		// 1.1 m must show as 110.0 cm, although plain 1.1 * 100 in double arithmetic gives
		// 110.00000000000001.
		p.setHeight(1.1);
		// A null date leaves every day, month, year and time field with an empty value.
		p.setBorn(null);
		String out = form(p, "store", () -> inCm("height"));
		has(out, "<input name=\"height._cm\" value=\"110.0\"/> cm", "<input name=\"born._day\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"\"/>",
				"born._year\" type=\"text\" size=\"4\" maxlength=\"4\" value=\"\"/>", "born._minute\" type=\"text\" size=\"2\" maxlength=\"2\" value=\"\"/>");
	}

	@Test
	public void relatedLinksCarryOwnerCommandAndSelection() throws Exception {
		String out = form(Beans.person(), "store", () -> {
			links("items", new BeanShowRelatedTag(), new BeanRemoveRelatedTag(), new BeanSelectRelatedTag());
			links("best", new BeanSetRelatedTag(), new BeanResetRelatedTag());
		});
		// Built as _related_mappedby=owner, _related_prop=items, _class (with "$" encoded as %24),
		// _id=7, then the command.
		String items = "?_action=%2Fperson%2Fedit&_related_mappedby=owner&_related_prop=items&_class=ipsk.jsp.Beans%24Person&_id=7&_cmd=";
		// The single-valued best link has no _related_mappedby, and its commands append _sel_id=3,
		// the id of the current best item.
		String best = "<a href=\"rel?_action=%2Fperson%2Fedit&_related_prop=best&_class=ipsk.jsp.Beans%24Person&_id=7&_cmd=";
		has(out, "<a href=\"rel" + items + "list_related\">#2</a><a href=\"rel" + items + "select_to_remove\">[remove]</a>"
				+ "<a href=\"new" + items + "new_to_add\">[add new]</a><a href=\"rel" + items + "select_to_add\">[add]</a>"
				+ "<a href=\"rel" + items + "select_to_remove\">[remove]</a><tr><td>notes",
				"</td></tr>" + best + "select_to_set&_sel_id=3\">[select]</a>" + best + "select_to_reset&_sel_id=3\">[remove]</a><tr><td>born");
		// With link tags present, no plain items label cell is written.
		assertFalse(out.contains("<td>items</td>"));

		page = new Page();
		Beans.Person p = Beans.person();
		p.getItems().clear();
		out = form(p, "store", () -> {
			// Items is emptied, so the remove tag placed directly under the iterator writes
			// "[remove]" as plain text and no anchor at all.
			BeanRemoveRelatedTag t = page.tag(new BeanRemoveRelatedTag(), it);
			t.setName("items");
			t.setHref("rel");
			page.run(t, null);
		});
		has(out, "[remove]<tr><td>items</td><td>#0</td></tr>");
		assertFalse(out, out.contains("</a>"));

		// a new bean without id, and a null collection counted as an empty one
		page = new Page();
		p = Beans.person();
		// Without an id the links drop _class and _id.
		p.setId(null);
		// A null items collection counts as #0, and remove again stays plain text.
		p.setItems(null);
		out = form(p, "add", () -> links("items", new BeanShowRelatedTag(), new BeanRemoveRelatedTag()));
		has(out, "<a href=\"rel?_action=%2Fperson%2Fedit&_related_mappedby=owner&_related_prop=items&_cmd=list_related\">#0</a>[remove]");
		assertFalse(out, out.contains("select_to_remove"));
	}

	@Test
	public void emptyIteratorEmbeddedIdAndPageLocale() throws Exception {
		// The JSTL locale setting switches the date layout to "." separators and the
		// "(TT.MM.JJJJ)" hint.
		Config.set(page.req, Config.FMT_LOCALE, Locale.GERMAN);
		// Without the cm edit tag, height renders in metres as 1.75 m.
		String out = form(Beans.person(), "store", null);
		assertEquals(12, out.split("<tr>").length - 1);
		has(out, "value=\"4\"/>.<input name=\"born._month\"", "(TT.MM.JJJJ)", "<input name=\"height\" value=\"1.75\"> m</td>");

		page = new Page();
		// The fields of the embedded key are named key.a and key.b, and in store mode both are
		// readonly.
		out = form(new Beans.Keyed(), "store", null);
		assertEquals("<table><tr><td>a</td><td><input name=\"key.a\" value=\"1\" readonly></td></tr>"
				+ "<tr><td>b</td><td><input name=\"key.b\" value=\"2\" readonly></td></tr></table>", out);
	}
}
