/*
 * Holds the action links as a JAXB-bound bean. The main method builds one sample link, with a
 * controller class name and one forward carrying a URL, a status and three params, then marshals
 * the map as XML to standard output.
 */
package ipsk.webapps.actionmap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlType;

/**
 * Action map for mapping actions to the next controller
 */
@XmlType(propOrder = { "actionLink" })
public class ActionMap {

	// Array order is kept as the order of the link elements when marshalled.
	private ActionLink[] actionLink;

	public ActionLink[] getActionLink() {
		return actionLink;
	}

	public void setActionLink(ActionLink[] actionLink) {
		this.actionLink = actionLink;
	}
	

	public static void main(String[] args) {
		ActionMap am = new ActionMap();
		ActionLink al1 = new ActionLink();
		Controller c1 = new Controller();
		c1.setClassname("foo.bla");
		al1.setController(c1);
		Forward fw11 = new Forward();
		fw11.setUrl("/test/test");
		List<Forward> fws1 = new ArrayList<Forward>();
		fws1.add(fw11);
		List<Param> prms1 = new ArrayList<Param>();
		Param pr1 = new Param();
		pr1.setName("session");
		pr1.setControllerValue("speaker.speakerId");
		prms1.add(pr1);
		Param pr2 = new Param();
		pr2.setName("project");
		pr2.setControllerValue("selectedProject");
		prms1.add(pr2);
		Param pr3 = new Param();
		pr3.setName("_cmd");
		pr3.setValue("add");
		prms1.add(pr3);
		fw11.setParams(prms1);
		fw11.setStatus("success");
		al1.setForwards(fws1);

		am.setActionLink(new ActionLink[] { al1 });

		// Writes the whole graph as XML to the console, so each setter above only shows up in the
		// printed output.
		JAXB.marshal(am, System.out);

	}

}
