/*
 * Describes a controller as a class name, a scope, a process method and a variable name, each
 * bound as an XML attribute through its getter.
 */
package ipsk.webapps.actionmap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "classname", "scope", "var" })
public class Controller {

	



	private String classname;

	public static enum Scope {
		APPLICATION, SESSION, REQUEST
	};

	// Stays REQUEST unless a setter or the parsed XML supplies another scope.
	private Scope scope = Scope.REQUEST;
	// While null, JAXB leaves this attribute out of the marshalled output.
	private String processMethod = null;

	private String var;



	@XmlAttribute
	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	@XmlAttribute
	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	@XmlAttribute
	public String getProcessMethod() {
		return processMethod;
	}

	public void setProcessMethod(String processMethod) {
		this.processMethod = processMethod;
	}

	@XmlAttribute
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}

}
