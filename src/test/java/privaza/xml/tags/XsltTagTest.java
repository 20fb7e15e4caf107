/*
 * Drives XsltTag and its nested tags by calling their lifecycle methods in the container's order,
 * with Spring mock page contexts rooted at src/test/webroot. The helpers build a page whose
 * request URI is /books/page.jsp, so relative names resolve under /books. They run a tag with an
 * empty body, nest a child with an optional body, and close a parent whose body held children.
 * Output accumulates in the shared response, so a test that produces output twice either expects
 * it concatenated or replaces the response first. The failure helpers return a JspException's
 * message and fail the test when none is thrown.
 */
package privaza.xml.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Drives the tags as the JSP container does, over the example's web root:
 * a page at /books/page.jsp, or a request for a document in books/.
 */
public class XsltTagTest {

  /**
   * Expected output of books.xml through books.xsl; the newlines and four-space indent must match
   * what that stylesheet writes.
   */
  private static final String BOOKS = "<h1>Books</h1><ul>\n"
    + "    <li>The Hobbit, Privaza Press</li>\n"
    + "    <li>Dune, Privaza Press</li>\n"
    + "</ul>\n";

  /**
   * Identity stylesheet copying the whole input; String.format fills %s with the indent value,
   * "no" for compact output or "yes" for indented output.
   */
  private static final String COPY = "<xsl:stylesheet version='1.0'"
    + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
    + "<xsl:output omit-xml-declaration='yes' indent='%s'/>"
    + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>"
    + "</xsl:stylesheet>";

  private static final String DUNE = "<books><book>Dune</book></books>";

  /**
   * Each test instance starts with a new response; tests that build a second parent tag reassign
   * this field first so earlier output does not prefix the new result.
   */
  private MockHttpServletResponse response = new MockHttpServletResponse();
  private PageContext page;

  private XsltTag xslt(String pathInfo) {
    // Each call makes a new page and stores it, so later nest() calls use the page of the most
    // recent parent.
    page = Example.pageContext("src/test/webroot", pathInfo, response);
    ((MockHttpServletRequest)page.getRequest()).setRequestURI("/books/page.jsp");
    XsltTag tag = new XsltTag();
    tag.setPageContext(page);
    return tag;
  }

  /** An xslt tag with an empty body. */
  private String run(XsltTag tag) throws Exception {
    tag.doStartTag();
    tag.doEndTag();
    // Returns everything written to the response so far, not only this run's output.
    return response.getContentAsString();
  }

  /** A tag nested in the parent, with the body when it has one. */
  private void nest(XsltTag parent, BodyTagSupport tag, String body)
    throws Exception {
    // Page and parent come before doStartTag; body content is set only after start, then
    // doInitBody and doAfterBody run before doEndTag. A null body skips those three calls, as for
    // a tag with no body.
    tag.setPageContext(page);
    tag.setParent(parent);
    tag.doStartTag();
    if (body != null) {
      tag.setBodyContent(new MockBodyContent(body, response));
      tag.doInitBody();
      tag.doAfterBody();
    }
    tag.doEndTag();
  }

  /** The end of an xslt tag whose body held nested tags. */
  private String close(XsltTag tag) throws Exception {
    // The parent's own body is empty because its nested tags wrote nothing into it; the parent is
    // then finished as the container would.
    tag.setBodyContent(new MockBodyContent("", response));
    tag.doInitBody();
    tag.doAfterBody();
    tag.doEndTag();
    return response.getContentAsString();
  }

  /**
   * Returns a parent that is started but not ended, holding an inline document and, when xsl is
   * non-null, an inline stylesheet, so callers can add further children before close().
   */
  private XsltTag inline(String xml, String xsl) throws Exception {
    XsltTag tag = xslt(null);
    tag.doStartTag();
    nest(tag, new XsltXmlTag(), xml);
    if (xsl != null) {
      nest(tag, new XsltStylesheetTag(), xsl);
    }
    return tag;
  }

  /** The end of an xslt tag: inline() started it, or it is new. */
  private String failure(XsltTag tag) throws Exception {
    try {
      // Only doEndTag is called, so a parent already started by inline() is not started a second
      // time.
      tag.doEndTag();
    } catch (JspException e) {
      return e.getMessage();
    }
    fail("no JspException");
    return null;
  }

  private String failure(XsltTag parent, BodyTagSupport tag, String body)
    throws Exception {
    try {
      // Catches a JspException thrown at any step of nest().
      nest(parent, tag, body);
    } catch (JspException e) {
      return e.getMessage();
    }
    fail("no JspException");
    return null;
  }

  private static void assertStarts(String prefix, String message) {
    assertTrue(message, message.startsWith(prefix));
  }

  @Test
  public void namedDocumentAndStylesheetBesideThePage() throws Exception {
    XsltTag tag = xslt(null);
    tag.setXml("books.xml");
    tag.setStylesheet("books.xsl");
    assertEquals(BOOKS, run(tag));
    // The same handler runs again into the same response, so the output doubles; equal halves show
    // the first run left nothing that changes the second.
    assertEquals(BOOKS + BOOKS, run(tag)); // the handler again, as a pool hands it on
  }

  @Test
  public void mediaPicksTheDocumentsStylesheetForIt() throws Exception {
    XsltTag tag = xslt(null);
    tag.setXml("books.xml");
    // No stylesheet is named, so the media chooses one among the document's stylesheets; the
    // expected text is the print one.
    tag.setMedia("print");
    assertEquals("BOOKS (print)\n* The Hobbit, Privaza Press\n"
      + "* Dune, Privaza Press\n", run(tag));
  }

  @Test
  public void requestedDocumentInASubfolderWithItsDefaultStylesheet()
    throws Exception {
    // No xml attribute, so the request's path info names the document, and its default stylesheet
    // applies.
    assertEquals(BOOKS, run(xslt("/books/books.xml")));
    XsltTag tag = xslt("/WEB-INF/web.xml");
    tag.setStylesheet("/books/books.xsl");
    // The path info is expected to be looked up as given, failing with FileNotFoundException
    // naming it.
    assertEquals("Problems chaining: java.io.FileNotFoundException: "
      + "/WEB-INF/web.xml", failure(tag));
  }

  @Test
  public void entitiesOfAnInlineDocumentComeBesideThePage() throws Exception {
    // The DTD named in the DOCTYPE is found beside the page, so the entity expands and the copy
    // holds its text.
    XsltTag tag = inline("<!DOCTYPE book SYSTEM 'books.dtd'><book>&publisher;</book>",
      String.format(COPY, "no"));
    assertEquals("<book>Privaza Press</book>", close(tag));
  }

  @Test
  public void inlineDocument() throws Exception {
    XsltTag tag = xslt(null);
    tag.setStylesheet("books.xsl");
    tag.doStartTag();
    nest(tag, new XsltXmlTag(), DUNE);
    // books.xsl applied to the one-book inline document lists only Dune.
    assertEquals("<h1>Books</h1><ul>\n    <li>Dune</li>\n</ul>\n", close(tag));
  }

  @Test
  public void nestedStylesheetByUri() throws Exception {
    XsltTag tag = inline(DUNE, null);
    XsltStylesheetTag stylesheet = new XsltStylesheetTag();
    stylesheet.setUri("books.xsl");
    // A uri with no body, so nest() skips the body calls.
    nest(tag, stylesheet, null);
    assertTrue(close(tag).startsWith("<h1>Books</h1>"));

    // A fresh response, so the second case's output is checked alone.
    response = new MockHttpServletResponse();
    tag = inline(DUNE, null);
    tag.setMedia("print");
    stylesheet = new XsltStylesheetTag();
    // Parent and nested stylesheet both carry media print; the expected output is that of
    // print.xsl.
    stylesheet.setMedia("print");
    stylesheet.setUri("print.xsl");
    nest(tag, stylesheet, null);
    assertEquals("BOOKS (print)\n* Dune\n", close(tag));
  }

  @Test
  public void nestedInlineStylesheet() throws Exception {
    assertEquals(DUNE, close(inline(DUNE, String.format(COPY, "no"))));

    response = new MockHttpServletResponse();
    XsltTag tag = inline(DUNE, null);
    tag.setMedia("tv");
    XsltStylesheetTag stylesheet = new XsltStylesheetTag();
    // The same media on parent and child, here with an inline stylesheet body, copies the document
    // unchanged.
    stylesheet.setMedia("tv");
    nest(tag, stylesheet, String.format(COPY, "no"));
    assertEquals(DUNE, close(tag));
  }

  @Test
  public void parameterFromTheBodyReachesTheStylesheet() throws Exception {
    XsltTag tag = xslt(null);
    tag.setXml("books.xml");
    tag.setStylesheet("books.xsl");
    tag.doStartTag();
    SetParameterTag parameter = new SetParameterTag();
    parameter.setName("title");
    nest(tag, parameter, " Old books ");
    // Reused handler with a second body: the expected heading shows the later value replaces the
    // first and that spaces around the body are trimmed.
    nest(tag, parameter, " My books "); // the handler again, with another body
    assertTrue(close(tag).startsWith("<h1>My books</h1>"));
  }

  @Test
  public void outputParameterBecomesAnOutputProperty() throws Exception {
    XsltTag tag = inline(DUNE, String.format(COPY, "no"));
    SetOutputParameterTag output = new SetOutputParameterTag();
    output.setName("indent");
    output.setValue("yes");
    nest(tag, output, null);
    SetOutputParameterTag pooled = new SetOutputParameterTag();
    pooled.setName("method");
    // pooled is reused; its second body, xml, must replace html, leaving XML output that the
    // indent parameter breaks after <books>.
    nest(tag, pooled, "html");
    nest(tag, pooled, "xml");
    assertTrue(close(tag).startsWith("<books>\n"));
  }

  @Test
  public void attributeReachesTheTransformerFactory() throws Exception {
    XsltTag tag = inline(DUNE, String.format(COPY, "yes"));
    SetAttributeTag pooled = new SetAttributeTag();
    pooled.setName("indent-number");
    nest(tag, pooled, "4");
    // Later values for indent-number replace earlier ones; the last, 2, gives the two-space indent
    // in the expected output.
    nest(tag, pooled, "8");
    SetAttributeTag attribute = new SetAttributeTag();
    attribute.setName("indent-number");
    attribute.setValue("2");
    nest(tag, attribute, null);
    assertTrue(close(tag).startsWith("<books>\n  <book>"));
  }

  @Test
  public void documentMistakes() throws Exception {
    // Neither an xml attribute nor path info, so no document can be found.
    assertStarts("Could not find file: java.io.FileNotFoundException: "
      + "Could not find appropriate xml file", failure(xslt(null)));
    XsltTag tag = xslt(null);
    tag.setXml("missing.xml");
    assertEquals("Problems chaining: java.io.FileNotFoundException: "
      + "/books/missing.xml", failure(tag));
    // The href of the document's stylesheet processing instruction resolves under /books.
    assertEquals("Could not find file: java.io.FileNotFoundException: "
      + "/books/missing.xsl", failure(inline(
      "<?xml-stylesheet type='text/xsl' href='missing.xsl'?><books/>", null)));
    // An unclosed root element fails parsing.
    assertStarts("Could not parse XML properly: ", failure(inline("<books>", null)));
    String message = failure(inline("<!DOCTYPE b SYSTEM 'missing.dtd'><b/>", null));
    assertStarts("Could not parse XML properly: org.xml.sax.SAXException: "
      + "Problem resolving entity: ", message);
    // Both ends are checked; the text between them is left unchecked.
    assertTrue(message, message.endsWith("FileNotFoundException: /books/missing.dtd"));
    // A stylesheet processing instruction of type text/css is expected to be rejected as invalid
    // data.
    assertEquals("Could not parse XML properly: org.xml.sax.SAXException: "
      + "Invalid data: type=\"text/css\" href=\"books.css\"", failure(inline(
      "<?xml-stylesheet type=\"text/css\" href=\"books.css\"?><books/>", null)));
    // A text/xsl instruction without href is likewise rejected.
    assertEquals("Could not parse XML properly: org.xml.sax.SAXException: "
      + "Invalid data: type=\"text/xsl\"", failure(inline(
      "<?xml-stylesheet type=\"text/xsl\"?><books/>", null)));
  }

  @Test
  public void stylesheetChoiceMistakes() throws Exception {
    XsltTag tag = xslt(null);
    tag.setXml("books.xml");
    tag.setMedia("tv");
    // The document is expected to offer no stylesheet for media tv.
    assertEquals("Could not find file: java.io.FileNotFoundException: "
      + "Could not find appropriate xsl file", failure(tag));
    tag = xslt(null);
    tag.setXml("books.xml");
    tag.setStylesheet("books.xsl");
    tag.setMedia("print");
    // Naming a stylesheet and a media together is rejected at the end of the tag.
    assertEquals("Can not specify both stylesheet and media type", failure(tag));
  }

  @Test
  public void nestedTagMistakes() throws Exception {
    // Only sets the page; the nested tags below get a null parent.
    xslt(null); // the page, with no xslt tag around the nested ones
    assertEquals("This tag can only be used inside an xslt tag",
      failure(null, new XsltXmlTag(), DUNE));
    assertEquals("This tag can only be used inside an xslt tag",
      failure(null, new XsltStylesheetTag(), DUNE));
    assertEquals("Cannot set values outside of an xslt tag",
      failure(null, new SetAttributeTag(), null));
    SetParameterTag parameter = new SetParameterTag();
    parameter.setValue("My books");
    // A value attribute and a body together are rejected.
    assertEquals("You cannot specify a value and have a body",
      failure(xslt(null), parameter, "Your books"));
  }
}
