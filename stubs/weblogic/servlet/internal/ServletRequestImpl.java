/*
 * Stand-in for WebLogic's weblogic.servlet.internal.ServletRequestImpl,
 * which can't be had here: only what XsltTag calls.  The request is Spring's
 * mock request; its dispatcher serves the context's files, as the server would.
 */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.FileCopyUtils;

public class ServletRequestImpl extends MockHttpServletRequest {

  public ServletRequestImpl(ServletContext context) {
    super(context);
  }

  public ServletContext getContext() {
    return getServletContext();
  }

  /**
   * The include copies the context's resource at the path into the
   * response, or sends 404 when there is none.
   */
  public RequestDispatcher getRequestDispatcher(final String path) {
    return new RequestDispatcher() {
      public void forward(ServletRequest request, ServletResponse response)
        throws IOException {
        include(request, response);
      }

      public void include(ServletRequest request, ServletResponse response)
        throws IOException {
        InputStream in = getServletContext().getResourceAsStream(path);
        if (in == null) {
          ((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
          FileCopyUtils.copy(in, response.getOutputStream());
        }
      }
    };
  }
}
