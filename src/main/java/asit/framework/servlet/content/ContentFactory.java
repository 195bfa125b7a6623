package asit.framework.servlet.content;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Produces the content and titles for FrontEndServlet. The servlet sets the current request and
 * response on it before each use.
 */
public abstract class ContentFactory
{
  protected Properties messageProperties_;
  protected HttpServletRequest httpServletRequest_;
  protected String contentDefaultEncoding_ = "UTF-8";
  protected String redirector_ = null;

  /**
   * 
   * Once set, the {@link asit.framework.servlet.FrontEndServlet} will forward the request using the
   * redirection JSP String <code>redirector</code> as forward parameter.
   * Otherwise, or if redirector is set to <code>null</code> the
   * FrontEndServlet will use the jsp that was initially set (defaults to
   * "dispatch.jsp")
   */
  public String getRedirector()
  {
    return redirector_;
  }

  public ContentFactory(File messagepropertiesfile) throws IOException
  {
    try (FileInputStream fis = new FileInputStream(messagepropertiesfile))
    {
      messageProperties_ = new Properties();
      messageProperties_.load(fis);
    }
  }

  /**
   * Returns null when the key is absent.
   */
  public String getPropertyValue(String key)
  {
    return messageProperties_.getProperty(key);
  }

  public abstract String getPageTitle();
  public abstract String getDispatchTitle();
  public abstract String getContentTitle();

  public abstract String getContent();

  public abstract String setHttpServletResponse(HttpServletResponse response);

  public abstract String getResponseString();

  public void setHttpServletRequest(HttpServletRequest request)
  {
    httpServletRequest_ = request;
  }  
}
