package asit.framework.servlet;

import asit.framework.servlet.content.ContentFactory;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base servlet that lets a subclass-supplied ContentFactory build each page, stores the results in
 * the session and forwards to a JSP. One factory instance and one dispatcher field serve every
 * request, one request at a time.
 */
public abstract class FrontEndServlet extends HttpServlet
{
  protected String dispatchJSP_ = "dispatch.jsp";
  protected String serverAddress_;
  protected boolean debugMode_ = true;
  protected RequestDispatcher jspDispatcher_;
  protected ContentFactory contentFactoryImpl_;
  protected ServletConfig globalServletConfig_;
  static Logger logger_ = Logger.getLogger(FrontEndServlet.class.getName()); 

  /**
   * Reads the servlet context parameters and creates the content factory.
   * 
   *@param config
   *            servlet configuration.
   *@exception ServletException
   */
  public void init(ServletConfig config) throws ServletException
  {
    System.setProperty("file.encoding", "UTF-8");
    globalServletConfig_ = config;
    try
    {
      serverAddress_ = config.getServletContext().getInitParameter(
          "serveraddress");
      // Only the value "true", in any case, enables debug mode. A missing parameter turns it off,
      // overriding the field default of true.
      debugMode_ = "true".equalsIgnoreCase(config.getServletContext()
          .getInitParameter("debugMode"));
      // If getContentFactory throws, the servlet does not start.
      contentFactoryImpl_ = getContentFactory();
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }

  /**
   * Method doGet.
   * 
   *@param request
   *            the http-request
   *@param response
   *            the http-response
   *@throws IOException
   *@throws ServletException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    // GET and POST are handled identically.
    doPost(request, response);
  }

  /**
   * Method doPost.
   * 
   *@param request
   *            the http-request
   *@param response
   *            the http-response
   *@exception ServletException
   *@exception IOException
   */
  public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    logger_.debug("Entering doPost.");
    // getSession(true) creates the session if needed, so the later getSession() calls always find
    // one.
    logger_.debug("Session: " + request.getSession(true).getId());
    
    request.setCharacterEncoding("UTF-8");
    response.setContentType("text/html; charset=UTF-8");
    // Request and response must be handed to the factory before getContent and the title getters,
    // which read them.
    contentFactoryImpl_.setHttpServletRequest(request);
    contentFactoryImpl_.setHttpServletResponse(response);
    logger_.debug("Setting default attributes.");
    // getContent does the factory's main work. Its result goes into the session, not the request.
    request.getSession().setAttribute("DISPATCH_CONTENT",
        contentFactoryImpl_.getContent());
    // With no serveraddress parameter this stores "null/".
    request.getSession().setAttribute("DISPATCH_BASE_URI",
        serverAddress_ + "/");
    request.getSession().setAttribute("PAGE_TITLE",
        contentFactoryImpl_.getPageTitle());
    request.getSession().setAttribute("DISPATCH_TITLE",
    	contentFactoryImpl_.getDispatchTitle());
    request.getSession().setAttribute("FORM_TITLE",
    	contentFactoryImpl_.getContentTitle());
    logger_.debug("Setting additional attributes.");
    // Checked after getContent, so content generation can still choose the forward target.
    if (contentFactoryImpl_.getRedirector() == null)
    {
      jspDispatcher_ = request.getRequestDispatcher(dispatchJSP_);
    }
    else
    {
      jspDispatcher_ = request.getRequestDispatcher(contentFactoryImpl_
          .getRedirector());
    }
    jspDispatcher_.forward(request, response);
  }

  /**
   * Replaces the default dispatch.jsp, which is used whenever the factory reports no redirector.
   */
  protected void setResponseJSP(String responseJSP)
  {
    this.dispatchJSP_ = responseJSP;
  }

  protected void setServerAddress(String serverAddress)
  {
    this.serverAddress_ = serverAddress;
  }

  /**
   * Called once from init, where any exception fails the servlet's start.
   */
  protected abstract ContentFactory getContentFactory() throws Exception;

  public String getRealPath(String filename)
  {
    return globalServletConfig_.getServletContext().getRealPath(filename);
  }
}
