/*
 * Renders the condition form that DynamicBoolExprTag writes inside a ControllerTag. form() gives
 * the tag a proxy controller that answers only with the person bean info, the named query and the
 * condition. The forward URI stored on the request becomes the form's action. Inputs are named by
 * position: _ec, _eo, _ev and _eci for the n-th comparison, and _c for the n-th composite. One
 * blank comparison is always appended after the given condition.
 */
package ipsk.jsp.taglib.beans.table;

import static ipsk.jsp.Page.has;
import static org.junit.Assert.*;

import ips.beans.PersistenceIntrospector;
import ipsk.jsp.BeanTableController;
import ipsk.jsp.Beans;
import ipsk.jsp.Page;
import ipsk.jsp.taglib.ControllerTag;
import ipsk.math.bool.ExtBoolExpr;
import java.lang.reflect.Proxy;
import javax.servlet.RequestDispatcher;
import org.junit.Test;

public class DynamicBoolExprTagTest {

	/** Renders the condition form of a controller listing persons; its other methods are stubs. */
	private static String form(String namedQuery, ExtBoolExpr cond) throws Exception {
		Page page = new Page();
		// The tag posts back to this forwarded URI, which shows up as action="/ctx/person/list".
		page.req.setAttribute(RequestDispatcher.FORWARD_REQUEST_URI, "/ctx/person/list");
		ControllerTag ct = page.tag(new ControllerTag(), null);
		ct.setController((BeanTableController) Proxy.newProxyInstance(BeanTableController.class.getClassLoader(),
				new Class<?>[] { BeanTableController.class }, (o, m, a) -> {
					switch (m.getName()) {
					case "getBeanInfo": return PersistenceIntrospector.getPersistenceBeanInfo(Beans.Person.class, true);
					case "getNamedQuery": return namedQuery;
					case "getBoolCondition": return cond;
					default: return null;
					}
				}));
		// The expression tag is the controller tag's body and has the controller tag as its
		// parent.
		page.run(ct, () -> page.run(page.tag(new DynamicBoolExprTag(), ct), null));
		return page.out();
	}

	@Test
	public void writesARowPerComparisonAndAnEmptyRow() throws Exception {
		// The condition is name contains "a" (case-insensitive) AND age > 3.
		String out = form(null, new ExtBoolExpr(new ExtBoolExpr("name", ExtBoolExpr.CONTAINS, "a", true), ExtBoolExpr.AND,
				new ExtBoolExpr("age", ">", 3, false)));
		assertTrue(out, out.startsWith("<form method=\"POST\" action=\"/ctx/person/list\" accept-charset=\"UTF-8\" "
				+ "enctype=\"application/x-www-form-urlencoded;charset=utf-8\"><fieldset><legend>Conditions</legend><fieldset><legend>Condition</legend>"
				+ "<select name=\"_ec0\"><option value=\"\">-- reset --</option><option value=\"name\" selected >name</option>"
				+ "<option value=\"age\">Age &lt;years&gt;</option><option value=\"active\">active</option><option value=\"born\">born</option>"));
		// Trace: e0 is the name comparison and e1 the age one; composite c1 = e0_AND_e1; the root
		// c0 = c1_AND_e2 joins the blank row e2.
		has(out, "<option value=\"verified\">verified</option></select><select name=\"_eo0\"><option value=\"\">-- reset --</option><option value=\"eq\">=</option>",
				"<option value=\"contains\" selected >contains</option>", "<input name=\"_ev0\" type=\"text\" value=\"a\" /><span style=\"white-space: nowrap\">case insensitive</span><input type=\"checkbox\" name=\"_eci0\" value=\"insensitive\" checked >",
				"<option value=\"age\" selected >Age &lt;years&gt;</option>", "<option value=\"gt\" selected >&gt;</option>",
				"<input name=\"_ev1\" type=\"text\" value=\"3\" />", "name=\"_eci1\" value=\"insensitive\">",
				"<input type=\"hidden\" name=\"_c1\" value=\"e0_AND_e1\"><fieldset><legend>Condition</legend><select name=\"_ec2\"><option value=\"\" selected >-- select field --</option>",
				"<select name=\"_eo2\"><option value=\"\" selected >-- select operator --</option>", "<input name=\"_ev2\" type=\"text\" value=\"\" />");
		assertTrue(out, out.endsWith("<input type=\"hidden\" name=\"_c0\" value=\"c1_AND_e2\"><input type=\"hidden\" name=\"_locale\" value=\"en\" />"
				+ "<input type=\"hidden\" name=\"_cmd\" value=\"list_apply_cond\" /><input type=\"submit\" name=\"_submit\" value=\"Apply\" /></fieldset></form>"));
		// Only comparisons 0 to 2 exist, and the relationship properties items and best are not
		// offered as fields here.
		assertFalse(out.contains("_ec3") || out.contains("\"items\"") || out.contains("\"best\""));
		// When the controller reports a named query, nothing at all is written.
		assertEquals("", form("byName", null));
	}

	@Test
	public void relationshipUnaryAndNoCondition() throws Exception {
		// The relationship comparison offers only best and the operator "equals" (id_eq), with a
		// readonly value. The unary "is set" comparison gets an empty readonly value.
		String out = form(null, new ExtBoolExpr(new ExtBoolExpr("best", ExtBoolExpr.EQUALS, 3L, false), ExtBoolExpr.OR,
				new ExtBoolExpr("verified", ExtBoolExpr.BOUND, true, false)));
		has(out, "<select name=\"_ec0\"><option value=\"\">-- reset --</option><option value=\"best\" selected >best</option></select>"
				+ "<select name=\"_eo0\"><option value=\"\">-- reset --</option><option value=\"id_eq\" selected >equals</option></select>"
				+ "<input name=\"_ev0\" type=\"text\" value=\"3\" readonly  />",
				"<option value=\"bound\" selected >is set</option>", "<input name=\"_ev1\" type=\"text\" value=\"\" readonly  />",
				"<input type=\"hidden\" name=\"_c1\" value=\"e0_OR_e1\">", "<input type=\"hidden\" name=\"_c0\" value=\"c1_AND_e2\">");
		// A null condition leaves just the blank row _ec0 and no composite.
		out = form(null, null);
		has(out, "<select name=\"_ec0\"><option value=\"\" selected >");
		assertFalse(out.contains("_ec1") || out.contains("_c0"));
	}
}
