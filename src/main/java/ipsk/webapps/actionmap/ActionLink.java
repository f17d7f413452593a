package ipsk.webapps.actionmap;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Links an URL (the servlet path) to the controller that processes it and the forwards that may
 * follow.
 */
@XmlType(propOrder = { "controller", "forwards" })
public class ActionLink {

	private String url;

	private Controller controller;

	private List<Forward> forwards;

	@XmlAttribute
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	@XmlElement(name = "forward")
	public List<Forward> getForwards() {
		return forwards;
	}

	public void setForwards(List<Forward> forwards) {
		this.forwards = forwards;
	}
}
