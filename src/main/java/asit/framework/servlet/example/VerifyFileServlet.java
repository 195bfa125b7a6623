/*
 * Serves the file-verification example page. getContentFactory builds a Factory from
 * WEB-INF/verify.properties, resolved inside the web app. The Factory answers the
 * VerifyFileFactory hooks with titles read from the verify.file.* keys and with fixed German HTML
 * for success and failure.
 */
package asit.framework.servlet.example;

import asit.framework.servlet.FrontEndServlet;
import asit.framework.servlet.content.ContentFactory;
import asit.framework.servlet.notification.VerifyFileFactory;
import asit.moa.client.exception.ClientException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

/**
 * Example servlet: verifies the signature of an uploaded XML file with the settings and titles of
 * WEB-INF/verify.properties.
 */
public class VerifyFileServlet extends FrontEndServlet
{
  protected ContentFactory getContentFactory() throws Exception
  {
    // The path is resolved on every call, so a changed properties file is read when the next
    // factory is built.
    return new Factory(new File(getRealPath("/WEB-INF/verify.properties")));
  }

  static class Factory extends VerifyFileFactory
  {
    protected HttpServletResponse httpServletResponse_;

    Factory(File messagepropertiesfile) throws IOException, ClientException
    {
      super(messagepropertiesfile);
    }

    public String getPageTitle()
    {
      return getPropertyValue("verify.file.pageTitle");
    }

    public String getDispatchTitle()
    {
      return getPropertyValue("verify.file.dispatchTitle");
    }

    public String getContentTitle()
    {
      return getPropertyValue("verify.file.contentTitle");
    }

    /**
     * Must be called before getResponseString, which dereferences the stored response. The content
     * type returned is null while the response has none set.
     */
    public String setHttpServletResponse(HttpServletResponse response)
    {
      httpServletResponse_ = response;
      return getResponseString();
    }

    /**
     * The content type of the current response.
     */
    public String getResponseString()
    {
      return httpServletResponse_.getContentType();
    }

    protected String getErrorHTMLCode(Exception e)
    {
      // The exception message is put straight into the paragraph text.
      return "<p>Die Datei konnte nicht gepr&uuml;ft werden: " + e.getMessage() + "</p>";
    }

    protected String successHTMLCode()
    {
      return "<p>Die Signatur der Datei wurde gepr&uuml;ft.</p>";
    }
  }
}
