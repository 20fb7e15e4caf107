package privaza.xml.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag stores a named output parameter on the enclosing xslt tag.
 * The value is taken from the trimmed body:
 * <pre>
 *  &lt;jsp:setOutputParameter name="someName"&gt;value...&lt;/jsp:setOutputParameter&gt;
 * </pre>
 * or you can specify name and value statically, like this:
 *
 * <pre>
 *  &lt;jsp:setOutputParameter name="someName" value="someValue"/&gt;
 * </pre>
 *
 * If you specify a value, then the body must be empty.
 *
 */
public class SetOutputParameterTag extends BodyTagSupport {
  private String name;
  private String value;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Runs only when the tag has a body. A value attribute given as well is refused; otherwise the
   * trimmed body text becomes the value.
   */
  public int doAfterBody() throws JspException {
    if (value != null) {
      throw new JspException("You cannot specify a value and have a body");
    } else {
      this.value = getBodyContent().getString().trim();
    }
    return EVAL_PAGE;
  }

  public int doEndTag() throws JspException {
    XsltTag parent = (XsltTag) findAncestorWithClass(this, XsltTag.class);
    if (parent == null) {
      throw new JspException("Cannot set values outside of an xslt tag");
    }
    // The parent sets these as output properties and casts each value to String; a later tag with
    // the same name replaces the earlier value.
    parent.setOutputParameter(name, value);
    if (getBodyContent() != null) {
      // a value read from the body is not kept for the handler's next use
      value = null;
    }
    return EVAL_PAGE;
  }
}
