/*
 * Serves the XML document that a verification step left in the session under "xmldata", but only
 * to a request whose "sessionid" parameter matches the current session id; otherwise it returns a
 * German HTML not-found page. init reads context parameters into fields, doGet hands off to
 * doPost, and doPost writes straight to the response stream without forwarding to a JSP.
 */
package asit.framework.servlet;

import asit.framework.servlet.content.ContentFactory;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.util.DOMUtilsImpl;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * ShowData
 */
public class ShowData extends HttpServlet
{
  protected String dispatchJSP_ = "dispatch.jsp";
  protected String serverAddress_;
  protected boolean debugMode_ = true;
  protected RequestDispatcher jspDispatcher_;
  protected ContentFactory contentFactoryImpl_;
  protected ServletConfig globalServletConfig_;
  static Logger logger_ = Logger.getLogger(ShowData.class.getName()); 

  /**
   * Reads the servlet context parameters.
   * 
   *@param config
   *            servlet configuration.
   *@exception ServletException
   */
  public void init(ServletConfig config) throws ServletException
  {
    System.setProperty("file.encoding", "UTF8");
    globalServletConfig_ = config;
    try
    {
      serverAddress_ = config.getServletContext().getInitParameter(
          "serveraddress");
      // debugMode_ is true only when the parameter equals "true", ignoring case; a missing
      // parameter yields false, because equalsIgnoreCase(null) returns false.
      debugMode_ = "true".equalsIgnoreCase(config.getServletContext()
          .getInitParameter("debugMode"));
    }
    catch (Exception e)
    {
      // A failure reading the parameters is printed and init still returns, so the servlet starts
      // with whatever fields were already set.
      e.printStackTrace();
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
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    logger_.debug("Entering doPost.");
    logger_.debug("Session: " + request.getSession(true).getId());
    request.setCharacterEncoding("UTF-8");
    response.setContentType("text/html; charset=UTF-8");
    // The stream is taken before the branch and both branches write to it; the content type is set
    // again in each branch before any bytes are written.
    OutputStream out = response.getOutputStream();

    // getSession(true) creates a session if none exists, and a fresh session holds no "xmldata",
    // so such a request gets the not-found page. The id compared here is the one the factories put
    // into the SIGNED_DATA link.
    if (request.getSession(true).getId().equals(
        request.getParameter("sessionid"))
        && request.getSession().getAttribute("xmldata") != null)
    {
      response.setContentType("text/xml");
      Document resp = (Document) request.getSession().getAttribute("xmldata");
      try
      {
          DOMUtilsImpl.serializeDocument(resp, out);

      }
      catch (DOMUtilsException e)
      {
        
        // A serialization failure is only printed, and no not-found page is written in that case.
        e.printStackTrace();
      }

    } else {
        response.setContentType("text/html");
    	// The page writes its umlaut as an HTML entity, so the encoded bytes are plain ASCII.
    	out.write(getNotFoundText().getBytes("UTF-8"));
    }
  }

  protected String getNotFoundText()
  {
      return "<html><head><title>Nicht gefunden</title></head><body><h1>Fehler - Nicht gefunden</h1>"
          + "<p>Die angeforderte Ressource ist leider nicht verf&uuml;gbar.</p></body></html>";
  }

  protected void setServerAddress(String serverAddress)
  {
    this.serverAddress_ = serverAddress;
  }

  public String getRealPath(String filename)
  {
    return globalServletConfig_.getServletContext().getRealPath(filename);
  }
}
