/*
 * Stand-in for WebLogic's weblogic.servlet.utils.BufferredResponseWrapper,
 * which can't be had here: only what XsltTag and an include call.  What is
 * included is kept in Spring's mock response, with its status.
 */
package weblogic.servlet.utils;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.mock.web.MockHttpServletResponse;

public class BufferredResponseWrapper extends HttpServletResponseWrapper {

  private MockHttpServletResponse buffer = new MockHttpServletResponse();

  public BufferredResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  public ServletOutputStream getOutputStream() {
    return buffer.getOutputStream();
  }

  public void sendError(int status) throws IOException {
    buffer.sendError(status);
  }

  public int getStatus() {
    return buffer.getStatus();
  }

  public byte [] getContent() {
    return buffer.getContentAsByteArray();
  }
}
