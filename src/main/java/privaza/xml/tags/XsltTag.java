package privaza.xml.tags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.utils.BufferredResponseWrapper;
import weblogic.xml.jaxp.WebLogicDocumentBuilderFactory;

/**
 * <p>
 * You can use this tag in your jsp pages to get transformed XML.  It supports
 * the transformations needed for different types of media, where "media"
 * is the "media=whatever" in xml-stylesheet instructions. You can specify the
 * desired media type here, and when it parses it pulls out all of the xsl
 * transforms and then chooses the one associated with the given media.
 * <pre>
 * &lt;xslt media="tv"/&gt;
 * &lt;xslt xml="books.xml" stylesheet="books.xsl"/&gt;
 *
 * </pre>
 * </p>
 *
 * <p>
 * If no media attribute is specified then the stylesheet attribute, a
 * default stylesheet from a nested tag, or the document's default
 * xml-stylesheet instruction is used for the transformation.
 * </p>
 *
 *
 */

public class XsltTag extends BodyTagSupport implements EntityResolver {
  private static final boolean verbose = false;
  private static final boolean debug = false;
  private static final String PROCESSOR =
  "weblogic.apache.xalan.xslt.XSLTProcessor";
  private static final String LIAISON =
  "weblogic.apache.xalan.xpath.xdom.XercesLiaison";

  /**
   * True until doAfterBody runs; an xslt tag with no body never gets that call, so doEndTag makes
   * it itself.
   */
  private boolean bIsEmptyBody = true;

  private String xml;

  /**
   * @jsp:attribute required="false"
   */
  public String getXml() {
    return this.xml;
  }

  public void setXml(String xml) {
    this.xml = xml;
  }

  private String media;

  /**
   * This should be the name of the media desired.  If this is null when
   * the page is executed, then it assumes we have a default page to go with.
   *
   * @jsp:attribute required="false"
   */
  public String getMedia() {
    return this.media;
  }

  public void setMedia(String media) {
    this.media = media;
  }

  private String stylesheet;

  /**
   * Here you can specify the stylesheet URI if you aren't using a media
   * attribute
   *
   * @jsp:attribute required="false"
   */
  public String getStylesheet() {
    return this.stylesheet;
  }

  public void setStylesheet(String stylesheet) {
    this.stylesheet = stylesheet;
  }

  private String stylesheetUri = null;

  /**
   * Set by a nested xsltXml tag or setXmlInputStream; when set before the body ends, the xml
   * attribute and path info are not read.
   */
  private InputStream xmlis;

  private InputStream xslis;

  private Map outputParameters;

  private Map parameters;

  private Map attributes;

  private String defaultXslPage;

  private InputStream defaultXslIs;

  public void setXmlInputStream(InputStream is) {
    this.xmlis = is;
  }

  public void setXslInputStream(InputStream is) {
    this.xslis = is;
  }

  /* Values collected from the nested set tags.
   */
  void setOutputParameter(String key, Object val) {
    // The three maps are created on first put and set back to null by clearUse, so the getters and
    // doEndTag check for null.
    if (outputParameters == null) {
      outputParameters = new HashMap();
    }
    outputParameters.put(key, val);
  }

  Object getOutputParameter(String key) {
    if (outputParameters == null) {
      return null;
    } else {
      return outputParameters.get(key);
    }
  }

  void setParameter(String key, Object val) {
    if (parameters == null) {
      parameters = new HashMap();
    }
    parameters.put(key, val);
  }

  Object getParameter(String key) {
    if (parameters == null) {
      return null;
    } else {
      return parameters.get(key);
    }
  }

  void setAttribute(String key, Object val) {
    if (attributes == null) {
      attributes = new HashMap();
    }
    attributes.put(key, val);
  }

  Object getAttribute(String key) {
    if (attributes == null) {
      return null;
    } else {
      return attributes.get(key);
    }
  }

  public int doStartTag() throws JspException {
    // A pooled handler is used again without release(): drop what the last
    // use read and collected, and keep the attributes the container set.
    clearUse();
    return EVAL_BODY_BUFFERED;
  }

  /* What one use of the tag reads and collects.
   */
  private void clearUse() {
    xmlis = null;
    xslis = null;
    stylesheetUri = null;
    defaultXslPage = null;
    defaultXslIs = null;
    pages = new HashMap();
    stylesheets = new HashMap();
    stylesheetURIs = new HashMap();
    parameters = null;
    outputParameters = null;
    attributes = null;
    bIsEmptyBody = true;
  }

  public int doAfterBody() throws JspException {

    // Nested tags end before this runs, so whatever they registered is already visible here.
    bIsEmptyBody = false;

    ServletRequestImpl req = getRequestImpl();
    try {

      if (this.xmlis == null) {
        // if the xml isn't specified statically, fall back to the path info.
        String resolvedxml = getXml() != null? getXml() : req.getPathInfo();
        // the client names the path info: keep it out of the protected folders
        if (getXml() == null && resolvedxml != null
            && resolvedxml.matches("(?i)(.*/)?(WEB|META)-INF(/.*)?")) {
          // E.g. /a/WEB-INF/x.xml and /meta-inf both match, while /WEB-INFO/x does not, since INF
          // must be followed by a slash or the end.
          throw new FileNotFoundException(resolvedxml);
        }
        // With neither an xml attribute nor path info, xmlis stays null and doEndTag reports that
        // no xml file was found.
        if (resolvedxml != null) {
          xmlis = new ByteArrayInputStream(getContent(req, resolvedxml));
        }
      }

      /* If no default stylesheet stream and no media stylesheets were
       * given by nested tags, load the stylesheet attribute.
       */
      if ((this.defaultXslIs == null) && (stylesheets.isEmpty())) {
        String resolvedStylesheet = getStylesheet();
        if (resolvedStylesheet != null) {
          xslis = new ByteArrayInputStream(getContent(req, resolvedStylesheet));
          // Keeping the path lets doEndTag give the stylesheet a system id, against which its
          // relative imports and includes resolve.
          this.stylesheetUri = resolvedStylesheet;
        }
      }
      return EVAL_PAGE;
    } catch (ServletException se) {
      throw new JspException("Problems chaining: " + se);
    } catch (IOException ioe) {
      throw new JspException("Problems chaining: " + ioe);
    }
  }

  public int doEndTag() throws JspException {

    // Without a body the container skips doAfterBody, so it runs here to load the xml and
    // stylesheet attributes; the flag is then restored.
    if (bIsEmptyBody) {
      doAfterBody();
      bIsEmptyBody = true;
    }

    ServletRequestImpl req = getRequestImpl();
    try {

      // First create an XML Document Model from the specified XML
      if ( this.xmlis == null )
        throw new FileNotFoundException( "Could not find appropriate xml file" );
      DocumentBuilderFactory dbf = new WebLogicDocumentBuilderFactory();
      dbf.setNamespaceAware( true );
      DocumentBuilder builder = dbf.newDocumentBuilder();
      // External entities in the xml are fetched through the request dispatcher like every other
      // resource here.
      builder.setEntityResolver(this);
      Document doc = builder.parse(this.xmlis);
      // Now that I've parsed the document, parse out any
      // xml-stylesheet data.
      getPIs(doc);

      // Second, pick the stylesheet.  Without a media type the default
      // stylesheet is used; otherwise the one registered for the media.
      // A stylesheet that is already set can't be combined with a media type.

      String targetMedia = this.getMedia();

      // Order of choice: the stylesheet attribute or stream first; without media, the nested
      // default stream, then the default page; with media, the page from the document, then the
      // nested stream, then the nested uri.
      if (this.xslis == null) {
        if (targetMedia == null) {
          if (this.defaultXslIs != null) {
            xslis = this.defaultXslIs;
          } else {
            // Null when no default was given anywhere; getContent then fails and the page gets a
            // "Problems chaining" JspException.
            String xslPage = getDefault();
            this.xslis = new ByteArrayInputStream(getContent(req, xslPage));
            this.stylesheetUri = xslPage;
          }
        } else {
          String xslPage = getXslPage(targetMedia);
          InputStream mediaXslIs = null;

          if (xslPage != null) {
            xslis = new ByteArrayInputStream(getContent(req, xslPage));
            this.stylesheetUri = xslPage;
          } else {
            //check to see if an inputstream is associated to this media type
            mediaXslIs = (InputStream)stylesheets.get(targetMedia);

            if (mediaXslIs == null) {
              String sURI = (String)this.stylesheetURIs.get( targetMedia);
              if (sURI != null) {
                mediaXslIs = new ByteArrayInputStream(getContent( req, sURI ));
                this.stylesheetUri = sURI;
              }
            }
            xslis = mediaXslIs;
          }
        }
        if ( xslis == null )
          throw new FileNotFoundException( "Could not find appropriate xsl file" );
      } else if (targetMedia != null) {
        throw new JspException("Can not specify both stylesheet and media type");
      }

      //If the stylesheet was loaded from a URI, resolve it as the system id
      //of the Source; a stylesheet given as an InputStream has no system id.
      String sURI = null;
      if ( stylesheetUri != null ) {
        // The system id is the URL of the adjusted path as a resource of the web application.
        sURI = pageContext.getServletContext().getResource(adjustUri(req, this.stylesheetUri)).toString();
      }
      Source stylesheetSource = new StreamSource(xslis, sURI);
      TransformerFactory tf = TransformerFactory.newInstance();
      // Factory attributes take effect only for transformers created afterwards, so they go in
      // before newTransformer.
      if (attributes != null) {
        for (Iterator i = attributes.keySet().iterator(); i.hasNext(); ) {
          String key = (String)i.next();
          tf.setAttribute(key, attributes.get(key));
        }
      }
      Transformer t = tf.newTransformer(stylesheetSource);
      if ( t == null )
        throw new JspException( "Transformer factory failed to create transformer" );
      if (parameters != null) {
        for (Iterator i = parameters.keySet().iterator(); i.hasNext(); ) {
          String key = (String)i.next();
          t.setParameter(key, parameters.get(key));
        }
      }
      if (outputParameters != null) {
        for (Iterator i = outputParameters.keySet().iterator(); i.hasNext(); ) {
          String key = (String)i.next();
          // The set tags pass only strings, so this cast holds for values that came from them.
          t.setOutputProperty(key, (String)outputParameters.get(key));
        }
      }

      // We have the config, create the result
      t.transform(new DOMSource(doc), new StreamResult(pageContext.getOut()));

    } catch (ParserConfigurationException pce) {
      throw new JspException("JAXP incorrectly configured, check the registry: " + pce, pce);
    } catch (TransformerException e) {
      e.printStackTrace();
      throw new JspException("Error transforming document: " + e, e);
    } catch (FileNotFoundException fnfe) {
      throw new JspException("Could not find file: " + fnfe, fnfe);
    } catch (IOException e) {
      throw new JspException("Problems chaining: " + e, e);
    } catch (ServletException se) {
      throw new JspException("Problems chaining: " + se);
    } catch (SAXException se) {
      throw new JspException("Could not parse XML properly: " + se);
    }

    return EVAL_PAGE;
  }

  /**
   * Strips every request wrapper to reach the container's own request; the cast throws
   * ClassCastException if the innermost request is of another class.
   */
  private ServletRequestImpl getRequestImpl() {
    ServletRequest req = pageContext.getRequest();
    while (req instanceof ServletRequestWrapper) {
      req = ((ServletRequestWrapper)req).getRequest();
    }
    return ((ServletRequestImpl)req);
  }

  /* pages is parsed from the Processing Instructions in the DOM
   * tree node; stylesheets and stylesheetURIs come from nested tags.
   */
  private Map pages = new HashMap();
  private Map stylesheets = new HashMap();
  private Map stylesheetURIs = new HashMap();

  public void setDefaultXslIs(InputStream is) {
    this.defaultXslIs = is;
  }

  public Object putXslIs(String media, InputStream xslIs) {
    return this.stylesheets.put(media, xslIs);
  }

  public Object putXslURI(String media, String xslURI) {
    return this.stylesheetURIs.put(media, xslURI);
  }

  protected String getDefault() {
    return this.defaultXslPage;
  }

  protected void setDefault(String xslPage) {
    this.defaultXslPage = xslPage;
  }

  protected String getXslPage(String media) {
    return (String)this.pages.get(media);
  }

  /**
   * This helper method will parse out whatever was handed in
   * represented by the attribute.  It has the form atr1="blah blah" atr2='bah dah'
   * and so on and so forth, with all the attributes parsed out.
   */
  protected Map parse(String data) {
    // E.g. href="a.xsl" type='text/xsl' splits on =, " and ' into href, a.xsl, type, text/xsl,
    // giving two pairs. A value holding one of those characters, or an empty value, shifts the
    // pairs; an odd token count throws NoSuchElementException.
    Map values = new HashMap();

    StringTokenizer st = new StringTokenizer(data.trim(), "=\"'");

    while (st.hasMoreTokens()) {
      values.put(st.nextToken().trim(),
        st.nextToken().trim());
    }
    // Now that I have everything
    return values;
  }

  /**
   * This method will look through the direct children of the node
   * for xml-stylesheet PIs.  It will then
   * populate the stylesheet data structures which provide location
   * info.  Please note that it does NOT provide any caching info,
   * rather it makes the stuff available should the user need to have it
   */
  protected void getPIs(Node n) throws SAXException {
    // Now, loop through all the children, looking for relevent
    NodeList nl = n.getChildNodes();
    // Only direct children are searched, so only instructions at document level count, not ones
    // inside elements.
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      // First, make sure that it's a PI
      if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
        // Ok, it is, parse it out to get the info out.
        ProcessingInstruction pi = (ProcessingInstruction)node;
        String target = pi.getTarget();
        String data = pi.getData();
        // Ok, it's a stylesheet
        if (target.equals("xml-stylesheet")) {
          // Only text/xsl stylesheets with an href are accepted
          Map piAttributes = parse(data);
          // Any xml-stylesheet instruction that is not text/xsl with an href fails the whole parse
          // with a SAXException.
          if ("text/xsl".equals(piAttributes.get("type"))) {
            String href = (String)piAttributes.get("href");
            if (href != null) {
              String media = (String)piAttributes.get("media");
              if (media == null) {
                // A later instruction with the same media, or without media, replaces an earlier
                // one.
                this.defaultXslPage = href;
              } else {
                this.pages.put(media, href);
              }
              continue;
            }
          }
          throw new SAXException("Invalid data: " + data);
        }
      }
    }
  }

  /**
   * We have to resolve entities with the servlet requests
   * so we'll use the requestdispatcher
   */
  public InputSource resolveEntity(String publicID, String systemID)
    throws SAXException {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(getContent(getRequestImpl(),systemID));
      if (bais != null) {
        return new InputSource(bais);
      } else {
        throw new SAXException("Could not find resource: " + systemID);
      }
    }
    catch (IOException ioe) {
      throw new SAXException("Problem resolving entity: " + systemID + ", " + ioe);
    }
    catch ( ServletException se ) {
      throw new SAXException("Problem resolving entity: " + systemID + ", " + se);
    }
  }

  /**
   *  to allow tag handler reusability.
   * @see javax.servlet.jsp.tagext.Tag#release
   */
  public void release() {
    // Only release clears the attributes set from the page; per-use state is also cleared in
    // doStartTag.
    xml =  null;
    media = null;
    stylesheet = null;
    clearUse();
  }

  // ------------------------------------------------------------------
  // Fetching content of URIs through the request dispatcher
  // ------------------------------------------------------------------

  public byte [] getContent(ServletRequestImpl req,String uri) throws IOException,
                                        ServletException {
      if(uri == null || uri.length() == 0 )
          throw new ServletException( "requested URI string is null" );


      // This is ugly.  Problem is that, if we have a URI that
      // starts with a file path, then we can't call it
      // from this stuff because it only includes content that
      // starts with /, and then points to the context root.
      // We use the following as a test to see if we somehow can
      // get to a path we recognize
      uri = adjustUri(req, uri);

      // extract the content written to the
      // print writer inside the included page
      BufferredResponseWrapper bufferedResp = new BufferredResponseWrapper(
                                            (HttpServletResponse) pageContext.getResponse());
      // The dispatcher comes from the unwrapped request, but the include gets the page's own,
      // possibly wrapped, request; the output is captured instead of written.
      ServletRequest original = pageContext.getRequest();
      RequestDispatcher rd = req.getRequestDispatcher(uri);
      rd.include(original, bufferedResp);

      // Any status other than 200 from the included resource counts as not found.
      if(bufferedResp.getStatus() != HttpServletResponse.SC_OK)
          throw new FileNotFoundException(uri);

      return bufferedResp.getContent();
  }

  /**
   * E.g. with path info /docs/books.xml, books.xsl becomes /docs/books.xsl, and with path info x
   * it becomes /books.xsl. A file: URI to a file directly in user.dir is cut to its name and then
   * treated as relative.
   */
  private String adjustUri(ServletRequestImpl req, String uri) throws ServletException {
    // We're going to do a couple of things here to try and keep
    // us out of trouble.
    if (uri.startsWith("file:")) {
      // If the file lies directly in the server's working directory,
      // keep only its name
      try {
        File myfile = new File(new URI(uri));

        if (myfile.getParent().equals(new File(System.getProperty("user.dir"))+"")) {
          uri = uri.substring(uri.lastIndexOf('/')+1);
        }
      }
      catch (URISyntaxException ue) {
        // Ignore for now
      }
    }
    // Relative URIs are resolved against the directory of the pathInfo
    String pathInfo = req.getPathInfo();

    if (pathInfo != null && !uri.startsWith("/")) {
      // Ok, take it all sans the last bit
      int slash = pathInfo.lastIndexOf("/");
      uri = (slash != -1) ? pathInfo.substring(0, slash+1)+uri : "/" + uri;
    }
    // Path info starts with a slash, so when it is present the uri already starts with one and
    // this branch is taken only without path info.
    if (uri.charAt(0) != '/') {
      // Then it's a relative path, and we need to construct the path
      // from the request URI
      String path = (String)
        req.getAttribute("javax.servlet.include.request_uri");
      // Inside an include the included page's uri is used, so relative paths follow that page, not
      // the outer request.
      if (path == null)
        path = getRequestImpl().getRequestURI();

      int slash = path.lastIndexOf('/');
      if (slash == -1 ) {
        uri = '/' + uri;
      } else if (slash == (path.length() - 1)) {
        // It ends with a slash, so add it
        uri = path + uri;
      } else {
        // It doesn't end with a slash, so add everything but the last
        // bit
        uri = path.substring(0, slash + 1) + uri;
      }
      // Strip the context path for the dispatcher
      String myCtxPath = req.getContext().getContextPath();
      // E.g. request uri /ctx/docs/page.jsp and a.xsl give /ctx/docs/a.xsl, and context path /ctx
      // cuts it to /docs/a.xsl; a root context path, of length 0 or 1, is left alone.
      if ( myCtxPath.length() > 1 ) {
        // we are in a child context
        uri = uri.substring( myCtxPath.length() );
      }
    }
    return uri;
  }
}
