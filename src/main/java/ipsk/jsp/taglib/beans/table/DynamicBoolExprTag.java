/*
 * Builds an HTML form for editing a bean table's boolean filter condition, taking the fields and
 * the current condition from the BeanTableController of the enclosing tag. setParent picks the
 * filterable properties and their order. doStartTag opens the form and its outer fieldset, and
 * doEndTag writes the condition tree, the hidden command fields and the submit button, then closes
 * both. resolveBoolExpr numbers compound nodes and leaf conditions through the ci and ei counters,
 * so the hidden _c fields can refer to each leaf's _ec, _eo, _ev and _eci fields. When the
 * controller has a named query, neither tag method writes anything.
 */
package ipsk.jsp.taglib.beans.table;

import ips.beans.ExtBeanInfo;

import ipsk.beans.PropertyNameOrder;
import ipsk.jsp.BeanTableController;
import ipsk.jsp.Controller;
import ipsk.jsp.taglib.ControllerProvider;
import ipsk.jsp.taglib.ExtBodyTagSupport;
import ipsk.jsp.taglib.beans.BeanPropertyValueText;
import ipsk.math.bool.ExtBoolExpr;
import ipsk.net.BoolExprQueryParser;
import ipsk.text.html.HTMLTextEncoder;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Dynamic boolean expression JSP tag
 */
public class DynamicBoolExprTag extends ExtBodyTagSupport {

	/**
	 * Properties offered in the field select of non-relationship conditions, in display order;
	 * setParent fills it.
	 */
	private ArrayList<PropertyDescriptor> displayedProps;
	
	private String CSSclass=null;

	private BeanTableController controller;
	
	private ExtBeanInfo beanInfo;
	
	/**
	 * Number for the next compound node's hidden _c field; resolveBoolExpr advances it in
	 * pre-order and doEndTag resets it.
	 */
	private int ci=0;

	/**
	 * Number for the next leaf condition's fields; it is advanced after each printBoolExpression
	 * call.
	 */
	private int ei=0;

	@Override
	public void setParent(Tag parent) {
		// doStartTag and doEndTag read controller, beanInfo and displayedProps, so the container
		// must call setParent before them.
		if (parent instanceof ControllerProvider){

			//Controller
			Controller scontroller=((ControllerProvider)parent).getController();
			if (scontroller instanceof BeanTableController){
				controller=(BeanTableController)scontroller;
			}

			beanInfo = controller.getBeanInfo();
			PropertyDescriptor[] pds=beanInfo.getPersistencePropertyDescriptors();
			displayedProps=new ArrayList<PropertyDescriptor>();

			ArrayList<String> displayablePropNames=new ArrayList<String>();
			for (PropertyDescriptor pd : pds) {
				Class<?> type = pd.getPropertyType();
				
				// Only persistence properties of simple types are kept: primitives, Boolean,
				// enums, Number subtypes, String and Date. Any other type, such as a collection or
				// another bean, fails every check and is left out.
				if ((type.isPrimitive())||
						(type.equals(Boolean.class))||
						(type.isEnum())||
						(Number.class.isAssignableFrom(type))||
						(type.equals(String.class))||
						(type.equals(Date.class))){
					displayablePropNames.add(pd.getName());
				}				
			}

			// The kept names are rearranged by the bean's preferred display order, and the loop
			// below maps the result back to descriptors by name.
			PropertyNameOrder pnOrder=new PropertyNameOrder(displayablePropNames.toArray(new String[0]));
			pnOrder.applyPreferredOrder(beanInfo.getPreferredDisplayOrder());
			String[] orderedPropNames = pnOrder.getOrder();

			// Each ordered name is matched against all persistence descriptors, so displayedProps
			// follows orderedPropNames rather than the order of pds.
			for (String pName : orderedPropNames) {
				for (PropertyDescriptor pd : pds) {
					if (pName.equals(pd.getName()))
						displayedProps.add(pd);
				}
			}			
		}
	}

	/**
	 * Start query HTML document tag.
	 */
	@Override
	public int doStartTag() throws JspException {
		// With a named query set, no condition form is written: the body is skipped and doEndTag
		// writes nothing either.
		if (controller.getNamedQuery()!=null)
			return SKIP_BODY;

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
				
		// The form posts back to the URL the browser asked for: in a page that was forwarded to,
		// the forward's original request URI. Both hold the context path.
		String requestURI = (String) req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
		if (requestURI == null)
			requestURI = req.getRequestURI();
		String encodedPath=encodeURL(requestURI);
		
		JspWriter ow = pageContext.getOut();

		try {
			// encodeURL adds the session id where needed; the URL is then HTML-escaped, because
			// it is placed inside an attribute value.
			ow.println("<form method=\"POST\" action=\"" + HTMLTextEncoder.encode(encodedPath) + "\" accept-charset=\"UTF-8\" enctype=\"application/x-www-form-urlencoded;charset=utf-8\">");
			ow.println("<fieldset>");
			ow.println("<legend>" + HTMLTextEncoder.encode(getLocalizedMessage("conditions")) + "</legend>");
			// The body is included after the legend, inside the open form and fieldset and before
			// the conditions that doEndTag writes.
			return EVAL_BODY_INCLUDE;
		} catch (IOException ioe) {
			throw new JspException("Error: IOException while writing conditition query");
		}
	}

	private void printColumnSelectOption(JspWriter ow, PropertyDescriptor pd, boolean selected) throws IOException {
		String selectAttr="";
		if (selected)
			selectAttr=" selected ";
		String pDescr=pd.getShortDescription();
		// A resource key on the descriptor replaces the short description with a message from the
		// bean's resource bundle, localized for the page.
		String resKey=(String)pd.getValue("ipsk.util.ResourceKey");
		if (resKey!=null){
			pDescr = LocaleSupport.getLocalizedMessage(pageContext, resKey,controller.getBeanInfo().getResourceBundleName());
		}

		// The option value is the raw property name, which the posted _ec field carries back.
		ow.println("<option value=\""+pd.getName()+"\""+selectAttr+">"+
				HTMLTextEncoder.encode(pDescr)+"</option>");
	}
	
	private void printOperatorSelectOption(JspWriter ow, Object exprOp, boolean selected) throws IOException {
		String selectAttr="";
		if (selected)
			selectAttr=" selected ";

		// The option value uses the query syntax from BoolExprQueryParser, while the label is
		// localized below.
		String queryOp= BoolExprQueryParser.getQueryOperator(exprOp);

		// The label stays the operator itself when it is a String not matched below; an unmatched
		// non-String operator gets an empty label.
		String localizedExprOp="";
		if (exprOp instanceof String)
			localizedExprOp=(String)exprOp;

		if (exprOp.equals("(starts with)")){
			localizedExprOp=getLocalizedMessage("starts_with"); 
		}else if (exprOp.equals("(ends with)")){
			localizedExprOp=getLocalizedMessage("ends_with"); 
		}else if (exprOp.equals(ExtBoolExpr.CONTAINS)){
			localizedExprOp=getLocalizedMessage("contains"); 
		}else if (exprOp.equals(ExtBoolExpr.EQUALS)){
			localizedExprOp=getLocalizedMessage("id.equals"); 
		}else if (exprOp.equals(ExtBoolExpr.BOUND)){
			localizedExprOp=getLocalizedMessage("is.bound");
		}else if (exprOp.equals(ExtBoolExpr.MEMBER)){
			localizedExprOp=getLocalizedMessage("id.has_member");
		}else if (exprOp.equals(ExtBoolExpr.EQUALS_NOT)){
			localizedExprOp=getLocalizedMessage("id.equals_not");
		}else if (exprOp.equals(ExtBoolExpr.NOT_MEMBER)){
			localizedExprOp=getLocalizedMessage("id.has_not_member");
		}else if (exprOp.equals(ExtBoolExpr.NOT_BOUND)){
			localizedExprOp=getLocalizedMessage("is.not_bound");
		}
		
		ow.println("<option value=\""+queryOp+"\""+selectAttr+">"+
				HTMLTextEncoder.encode(localizedExprOp)+"</option>");
	}

	
	/**
	 * Writes one leaf condition as a fieldset with four controls, each suffixed with ei: field
	 * select _ec, operator select _eo, value text _ev and case checkbox _eci. The parameter ei
	 * gives the suffix, and resolveBoolExpr passes the field value and advances it afterwards.
	 */
	public void printBoolExpression(ExtBoolExpr be, int ei, JspWriter ow) throws IOException {
		PropertyDescriptor[] ppds=beanInfo.getPersistencePropertyDescriptors();


		String op0=(String)be.getOperand0();

		Object opStr=be.getOperator();
		ow.println("<fieldset>");
		ow.println("<legend>"+HTMLTextEncoder.encode(getLocalizedMessage("condition"))+"</legend>");
		ow.println("<select name=\"_ec"+ei+"\">");		
		// The empty-valued first option asks for a choice when no field is set; otherwise it
		// offers a reset by posting an empty field.
		if (op0==null){
			ow.println("<option value=\"\" selected >-- "+
					HTMLTextEncoder.encode(getLocalizedMessage("field.select"))+" --</option>");
		}else{
			ow.println("<option value=\"\">"+HTMLTextEncoder.encode("-- "+
					getLocalizedMessage("reset")+" --")+
					"</option>");
		}
		if (be.isObjectRelationShip()){
			// relationship expression: offer only the referenced property
			for (PropertyDescriptor pd : ppds) {
				if (pd.getName().equals(op0)){
					printColumnSelectOption(ow, pd, true);
				}
			}
		}else{
			for (PropertyDescriptor pd : displayedProps) {		
				boolean selected=(op0!=null) && (op0.equals(pd.getName()));
				printColumnSelectOption(ow, pd, selected);
			}
		}
		ow.println("</select>");		

		
		ow.println("<select name=\"_eo"+ei+"\">");		
		

		if (opStr==null){
			ow.println("<option value=\"\" selected >"+
					HTMLTextEncoder.encode(
							"-- "+
							LocaleSupport.getLocalizedMessage(pageContext,"operator.select", "ipsk.jsp.Messages") +
							" --")+
					"</option>");
		}else{
			ow.println("<option value=\"\">"+
					HTMLTextEncoder.encode(
					"-- "+
					LocaleSupport.getLocalizedMessage(pageContext,"reset", "ipsk.jsp.Messages") +
					" --")+"</option>");
		}
		if (be.isObjectRelationShip()){
			// relationship expression: offer only its own operator
			printOperatorSelectOption(ow, opStr, true);
		}else{
			// Non-relationship conditions get every operator except the relationship ones, and the
			// current operator, if any, is preselected.
			String[] exprOpsNoRelationship = ExtBoolExpr.getExprOperatorsWithoutRelationshipOperators();
			for (String exprOp : exprOpsNoRelationship) {
				boolean selected=(opStr!=null) && (opStr.equals(exprOp));
				printOperatorSelectOption(ow, exprOp, selected);
			}
		}
		
		
		ow.println("</select>");		
		
		String op1Str="";
		if (!be.unaryOperator()){
			Object op1=be.getOperand1();
			BeanPropertyValueText bpvt=new BeanPropertyValueText(beanInfo,pageContext);
			// When the chosen field's descriptor is found, BeanPropertyValueText formats the
			// second operand by its type; opPd stays null when op0 is null or matches no
			// persistence property.
			PropertyDescriptor opPd=null;
			for (PropertyDescriptor pd : ppds) {
				if ((op0!=null) && (op0.equals(pd.getName()))){
					opPd=pd;
					break;
				}
			}

			op1Str=bpvt.getValueTextRepresentation(opPd, op1);
		}
		String readOnlyStr="";
		// Unary and relationship conditions show the value read-only; for unary ones it stays the
		// empty string.
		if (be.unaryOperator()||be.isObjectRelationShip())
			readOnlyStr=" readonly ";
		ow.println("<input name=\"_ev"+ei+"\" type=\"text\" value=\""+
				HTMLTextEncoder.encode(op1Str)+"\""+readOnlyStr+" />");

		String caseInSensitiveSelStr="";
		if (be.isCaseInSensitive()){
			caseInSensitiveSelStr=" checked ";
		}
		ow.println("<span style=\"white-space: nowrap\">"+
		LocaleSupport.getLocalizedMessage(pageContext, "case_insensitive", "ipsk.jsp.Messages") +
		"</span><input type=\"checkbox\" name=\"_eci"+ei+"\" value=\"insensitive\""+caseInSensitiveSelStr+">");
		ow.println("</fieldset>");
	}

	/**
	 * Writes the condition tree depth first. A node with an operator that isExpression rejects is
	 * compound: it takes the next _c number before its children are visited. Its value names the
	 * two children as c<n> or e<n>, joined by _<operator>_. Each child reference is built just
	 * before recursing into that child, because the recursion advances ci and ei, so the reference
	 * equals the number that child gets. Example from ci=ei=0 with two leaf children: the node is
	 * _c0, the leaves become e0 and e1, and the value is e0_<operator>_e1.
	 */
	public void resolveBoolExpr(ExtBoolExpr ebe, JspWriter out) throws IOException {
		if (ebe==null)
			return;
		if ((ebe.getOperator()!=null) && (!ebe.isExpression())){
			String condstr="<input type=\"hidden\" name=\"_c"+ci+"\" value=\"";
			ci++;
			ExtBoolExpr op0 = (ExtBoolExpr)ebe.getOperand0();
			if ((op0.getOperator()!=null) && (!op0.isExpression()))
				condstr=condstr.concat("c"+ci);
			else
				condstr=condstr.concat("e"+ei);
			resolveBoolExpr(op0,out);
			String opr=(String)ebe.getOperator();
			condstr=condstr.concat("_"+opr+"_");
			ExtBoolExpr op1 = (ExtBoolExpr)ebe.getOperand1();
			if ((op1.getOperator()!=null) && (!op1.isExpression()))
				condstr=condstr.concat("c"+ci);
			else
				condstr=condstr.concat("e"+ei);
			resolveBoolExpr(op1,out);
			condstr=condstr.concat("\">");
			// The hidden field is written after both subtrees, so it follows the fields it refers
			// to.
			out.println(condstr);
		}else{
			// Any node without an operator, like the empty expression from doEndTag, or one that
			// isExpression accepts, is written as a leaf.
			printBoolExpression(ebe,ei,out);
			ei++;
		}
	}

	
	
	/**
	 * Finish query HTML document tag.
	 */
	@Override
	public int doEndTag() throws JspException {
		if (controller.getNamedQuery()==null){
			JspWriter ow = pageContext.getOut();
			ExtBoolExpr boolCondition=controller.getBoolCondition();

			try {

				ExtBoolExpr dispBe=null;
				// With no condition yet, a new empty ExtBoolExpr gives one blank leaf to fill in.
				// Otherwise the expression from addEmptyExpression is shown, and the
				// CloneNotSupportedException handler covers its failure.
				if (boolCondition==null){
					dispBe=new ExtBoolExpr();				
				}else{
					dispBe=boolCondition.addEmptyExpression();
				}

				// The counters restart on every render, so numbering begins at _c0 and _ec0 even
				// when the tag handler instance is reused.
				ci=0;
				ei=0;

				resolveBoolExpr(dispBe, ow);
				Locale locale=ipsk.jsp.fmt.LocaleSupport.getLocale(pageContext);
				ow.println("<input type=\"hidden\" name=\"_locale\" value=\""+locale+"\" />");

				// The hidden locale and the list_apply_cond command are posted together with the
				// condition fields on submit.
				ow.println("<input type=\"hidden\" name=\"_cmd\" value=\"list_apply_cond\" />");

				ow.println("<input type=\"submit\" name=\"_submit\" value=\""+getLocalizedMessage("condition.apply")+"\" />");

				// Closes the fieldset and form opened in doStartTag.
				ow.println("</fieldset>");
				ow.println("</form>");
			} catch (IOException ioe) {
				throw new JspException("Error: IOException while writing condition query end tag");
			} catch (CloneNotSupportedException e) {
				throw new JspException("Error: Could not clone boolean expression object.");
			}
		}
		return EVAL_PAGE;
	}

	
	public String getCSSclass() {
		return CSSclass;
	}

	public void setCSSclass(String sclass) {
		this.CSSclass = sclass;
	}

}
