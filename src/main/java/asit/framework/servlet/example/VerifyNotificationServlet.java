/*
 * Runs the notification-verification example. Factory.createSignature parses a fixed Bescheid and
 * signs it into its empty Signatur element, using the key, certificate and reference named in
 * WEB-INF/verify.properties, then returns the signed DOM. getNewSignatureValue gives the Base64
 * value that replaces the real one. The other hooks give titles from the verify.notification.*
 * keys and fixed HTML. sign, readPrivateKey and readCertificate are static and keep no state.
 */
package asit.framework.servlet.example;

import asit.common.Utils;
import asit.framework.servlet.FrontEndServlet;
import asit.framework.servlet.content.ContentFactory;
import asit.framework.servlet.notification.VerifyNotificationFactory;
import asit.moa.client.exception.ClientException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Example servlet: signs a small Bescheid with the demo key of WEB-INF/verify.properties, lets
 * VerifyNotificationFactory exchange its signature value and shows the verification result.
 */
public class VerifyNotificationServlet extends FrontEndServlet
{
  protected ContentFactory getContentFactory() throws Exception
  {
    return new Factory(new File(getRealPath("/WEB-INF/verify.properties")));
  }

  /**
   * Signs the document of parent enveloped (RSA-SHA256, the certificate in KeyInfo) and puts the
   * signature into parent.
   */
  public static void sign(Node parent, PrivateKey key, X509Certificate certificate, String reference)
      throws GeneralSecurityException, MarshalException, XMLSignatureException
  {
    // DOM is the standard XML signature mechanism shipped with the JDK.
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    // The URI comes from the verify.reference property. An empty URI covers the whole document.
    // The enveloped transform drops the Signature element before digesting, so inserting the
    // signature does not change the digest.
    Reference ref = factory.newReference(reference, factory.newDigestMethod(DigestMethod.SHA256, null),
        List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    // SignedInfo is canonicalized with inclusive C14N without comments before it is signed with
    // RSA-SHA256.
    SignedInfo signedInfo = factory.newSignedInfo(
        factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
    KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
    // DOMSignContext with parent appends the ds:Signature element as the last child of parent. The
    // certificate in X509Data lets a verifier take the public key from the signature itself.
    factory.newXMLSignature(signedInfo,
        keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate)))))
        .sign(new DOMSignContext(key, parent));
  }

  /**
   * Reads an unencrypted PKCS#8 RSA key in PEM.
   */
  public static PrivateKey readPrivateKey(Path pem) throws IOException, GeneralSecurityException
  {
    // The regex removes the BEGIN and END armor lines. The MIME decoder then skips line breaks and
    // any other characters outside the Base64 alphabet. A PKCS#1 RSA PRIVATE KEY body also gets
    // past the regex, but generatePrivate then throws InvalidKeySpecException.
    String base64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----", "");
    return KeyFactory.getInstance("RSA").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
  }

  public static X509Certificate readCertificate(Path pem) throws IOException, GeneralSecurityException
  {
    try (InputStream in = Files.newInputStream(pem))
    {
      // The X.509 factory accepts DER or PEM input and reads only the first certificate in the
      // file.
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  static class Factory extends VerifyNotificationFactory
  {
    // As long as the signature value of a 2048-bit RSA key, so the server can compare it.
    private static final String NEW_SIGNATURE_VALUE = Base64.getEncoder().encodeToString(new byte[256]);

    private static final String BESCHEID = "<Bescheid><Spruch>Dem Antrag wird stattgegeben.</Spruch>"
        + "<Signatur/></Bescheid>";

    protected Path folder_;
    protected HttpServletResponse httpServletResponse_;

    Factory(File messagepropertiesfile) throws ClientException, IOException
    {
      super(messagepropertiesfile);
      // Taking the absolute file first guarantees a parent folder even for a relative path. The
      // key and certificate names from the properties resolve against this folder.
      folder_ = messagepropertiesfile.getAbsoluteFile().getParentFile().toPath();
    }

    protected Document createSignature() throws ClientException
    {
      try
      {
        DocumentBuilderFactory factory = Utils.getDocumentBuilderFactory();
        // The XML signature DOM API needs namespace-aware nodes, and the shared factory is not
        // namespace aware.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(BESCHEID)));
        // Signatur is empty in BESCHEID, so the signature becomes its only child.
        sign(doc.getElementsByTagName("Signatur").item(0),
            readPrivateKey(folder_.resolve(getPropertyValue("verify.privateKey"))),
            readCertificate(folder_.resolve(getPropertyValue("verify.certificate"))),
            getPropertyValue("verify.reference"));
        return doc;
      }
      catch (Exception e)
      {
        // Any parse, file or crypto failure reaches the caller as a ClientException.
        throw new ClientException(e);
      }
    }

    protected String getNewSignatureValue()
    {
      return NEW_SIGNATURE_VALUE;
    }

    public String getPageTitle()
    {
      return getPropertyValue("verify.notification.pageTitle");
    }

    public String getDispatchTitle()
    {
      return getPropertyValue("verify.notification.dispatchTitle");
    }

    public String getContentTitle()
    {
      return getPropertyValue("verify.notification.contentTitle");
    }

    public String setHttpServletResponse(HttpServletResponse response)
    {
      // Must come before getResponseString, which dereferences the stored response.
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
      return "<p>Der Bescheid konnte nicht gepr&uuml;ft werden: " + e.getMessage() + "</p>";
    }

    protected String successHTMLCode()
    {
      return "<p>Der Bescheid wurde mit ausgetauschtem Signaturwert gepr&uuml;ft.</p>";
    }
  }
}
