package privaza.xml.tags;

import java.io.File;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import weblogic.servlet.internal.ServletRequestImpl;

/**
 * The start.  It does the JSP container's part, WebLogic's, for one page
 * <code>&lt;x:xslt media="..."/&gt;</code> mapped over XML files, and prints
 * what the page wrote.  Arguments: the web root folder, the request path and,
 * optionally, the media type.
 */
public class Example {

  /**
   * The web root and the request path are required, and the media type is optional. With fewer
   * than two arguments this throws ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    XsltTag tag = new XsltTag();
    tag.setPageContext(pageContext(args[0], args[1], response));
    // With only two arguments, null is passed, the same as leaving the media attribute unset.
    tag.setMedia(args.length > 2 ? args[2] : null);
    tag.doStartTag();
    tag.doEndTag();
    System.out.println(response.getContentAsString());
  }

  /**
   * A page over the files of the web root, requested with the given path
   * info.
   */
  static MockPageContext pageContext(String webRoot, String pathInfo,
                                     MockHttpServletResponse response) {
    // Resource paths such as /books/books.xml are appended to this file: base, so they are read
    // from the web root folder on disk rather than from the classpath.
    MockServletContext context = new MockServletContext(
      "file:" + new File(webRoot).getAbsolutePath(), new FileSystemResourceLoader());
    ServletRequestImpl request = new ServletRequestImpl(context);
    request.setPathInfo(pathInfo);
    return new MockPageContext(context, request, response);
  }
}
