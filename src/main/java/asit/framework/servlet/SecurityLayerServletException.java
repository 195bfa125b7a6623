/*
 * A ServletException that also carries an HTML message. The message constructor copies its text
 * into that field, the no-argument constructor leaves it empty, and setHtmlMessage can replace it.
 */
package asit.framework.servlet;

import jakarta.servlet.ServletException;

public class SecurityLayerServletException extends ServletException
{
  private String htmlMessage_ = "";
  public SecurityLayerServletException()
  {
    super();
  }

  /**
   * @param message
   */
  public SecurityLayerServletException(String message)
  {
    super(message);
    htmlMessage_ = message;
  }

  /**
   * @return Returns the htmlMessage_.
   */
  public String getHtmlMessage()
  {
    return htmlMessage_;
  }
  /**
   * @param string
   */
  public void setHtmlMessage(String string)
  {
    htmlMessage_ = string;
  }
}
