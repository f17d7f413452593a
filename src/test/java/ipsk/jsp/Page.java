package ipsk.jsp;

import java.util.Locale;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import org.springframework.mock.web.*;

/** A page on which tags are rendered as a container calls them. */
public class Page {
	public interface Body {
		void run() throws Exception;
	}

	public final MockHttpServletRequest req;
	public final MockPageContext pc;

	public Page() {
		MockServletContext sc = new MockServletContext();
		req = new MockHttpServletRequest(sc);
		// English is the mock request's default locale (addPreferredLocale would need spring-web).
		assert Locale.ENGLISH.equals(req.getLocale());
		req.setServletPath("/person/edit");
		pc = new MockPageContext(sc, req, new MockHttpServletResponse());
	}

	/** Attaches the tag to the page and its parent; attributes are set after this. */
	public <T extends Tag> T tag(T t, Tag parent) {
		t.setPageContext(pc);
		t.setParent(parent);
		return t;
	}

	/** Runs a started tag; a null body is an empty element (no body, no doAfterBody). */
	public void run(Tag t, Body body) throws Exception {
		if (t.doStartTag() != Tag.SKIP_BODY && body != null)
			do
				body.run();
			while (t instanceof IterationTag && ((IterationTag) t).doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
		t.doEndTag();
	}

	/** Asserts that the output holds every part. */
	public static void has(String out, String... parts) {
		for (String p : parts)
			org.junit.Assert.assertTrue(p + " in " + out, out.contains(p));
	}

	/** The output so far, without line breaks. */
	public String out() throws Exception {
		pc.getOut().flush();
		return ((MockHttpServletResponse) pc.getResponse()).getContentAsString().replaceAll("\\R", "");
	}
}
