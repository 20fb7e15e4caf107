package privaza.xml.tags;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This allows you to associate a stylesheet with an xml based on media tag.
 * Note that this tag will only work inside an xslt tag.  It has two
 * attributes, "media" and "uri".  Without a media attribute the stylesheet
 * becomes the default one.  URI is the location of the
 * stylesheet, or this tag can have the body contain the stylesheet itself.
 * e.g.,
 * <pre>
 *    &lt;jsp:xslt&gt;
 *      &lt;jsp:xsltStylesheet media="screen" uri="screen.xsl"/&gt;
 *      &lt;jsp:xsltStylesheet media="print" uri="print.xsl"/&gt;
 *      &lt;jsp:xsltXml&gt;&lt;/jsp:xsltXml&gt;
 *    &lt;/jsp:xslt&gt;
 * </pre>
 *
 * - or -
 *
 * <pre>
 * &lt;jsp:xslt&gt;
 *   &lt;jsp:xsltStylesheet media="screen"&gt;
 *       ...an identity transform...
 *   &lt;/jsp:xsltStylesheet&gt;
 *   &lt;jsp:xsltStylesheet media="print"&gt;
 *       ...another transform...
 *   &lt;/jsp:xsltStylesheet&gt;
 *       &lt;jsp:xsltXml&gt;&lt;/jsp:xsltXml&gt;
 * &lt;/jsp:xslt&gt;
 * </pre>
 *
 */
public class XsltStylesheetTag extends BodyTagSupport {

  private String media;

  private String uri;
  private static final boolean verbose = false;

  public String getMedia() {
    return this.media;
  }

  public void setMedia(String media) {
    this.media = media;
  }

  public String getUri() {
    return this.uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  /**
   * A uri attribute wins over the body. Without a media attribute it becomes the parent's default
   * page, which an xml-stylesheet instruction without media in the document later replaces.
   */
  public int doEndTag() throws JspException {
    XsltTag parent = (XsltTag) findAncestorWithClass(this, XsltTag.class);
    if (parent == null) {
      throw new JspException("This tag can only be used inside an xslt tag");
    }

    if (uri != null) {
      if (getMedia() == null) {
        parent.setDefault(uri);
      } else {
        parent.putXslURI(getMedia(), uri);
      }
    } else {
      // Then get my enclosed text
      String text = getBodyContent().getString().trim();
      // The body is handed over as UTF-8 bytes and, unlike a uri, gives the parent no path to use
      // as the stylesheet's system id.
      InputStream is = new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
      if (getMedia() == null)
        parent.setDefaultXslIs(is);
      else
        parent.putXslIs(getMedia(), is);
    }
    return EVAL_PAGE;
  }

  public void release() {
    // Only release clears these; between pooled uses they keep whatever the container last set.
    media = null;
    uri = null;
  }

}
