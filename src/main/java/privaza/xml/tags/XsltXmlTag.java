package privaza.xml.tags;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This allows you to set the xml of a document to be transformed.  Note
 * that this tag will only work inside an xslt tag and only if you don't
 * intend to have a body for the xslt tag
 * e.g.,
 * <pre>
 *    &lt;jsp:xslt&gt;
 *      &lt;jsp:xsltXml&gt;&lt;books&gt;&lt;book&gt;hmm&lt;/book&gt;&lt;/books&gt;&lt;/jsp:xsltXml&gt;
 *      ...
 *    &lt;/jsp:xslt&gt;
 * </pre>
 *
 */
public class XsltXmlTag extends BodyTagSupport {

  private static final boolean verbose = false;
  private static final String encoding = "UTF-8";

  /**
   * The trimmed body becomes the parent's xml as UTF-8 bytes. This tag closes before the parent's
   * body ends, so the parent then loads neither its xml attribute nor the path info.
   */
  public int doAfterBody() throws JspException {
    XsltTag parent = (XsltTag) findAncestorWithClass(this, XsltTag.class);
    if (parent == null) {
      throw new JspException("This tag can only be used inside an xslt tag");
    }

    // Get my enclosed XML
    String buffer = getBodyContent().getString().trim();
    try {
      parent.setXmlInputStream(new ByteArrayInputStream(buffer.getBytes(encoding)));
    } catch (UnsupportedEncodingException uee) {
      throw new JspException("Caught UnsupportedEncodingException: " + encoding);
    }

    return EVAL_PAGE;
  }
}
