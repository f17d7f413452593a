package ipsk.webapps.actionmap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A forward parameter with a fixed value, or with a controller value: a dotted getter path on
 * the controller such as "person.id".
 */
@XmlType
public class Param {

	private String name;

	private String value;

	private String controllerValue;

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute
	public String getControllerValue() {
		return controllerValue;
	}

	public void setControllerValue(String controllerValue) {
		this.controllerValue = controllerValue;
	}
}
