/*
 * Content factory that has its subclass build a signed document, replaces that document's
 * signature value with one the subclass supplies, and has the result checked by a verification
 * service. getContent runs handleXMLNotification, which stores the edited DOM in the session for
 * ShowData and copies signer, issuer and check results into request attributes for the forwarded
 * JSP. The constructor loads the properties, rejects a configuration lacking any of eight keys and
 * initialises IXSIL. Any failure during handling is turned into the subclass's error HTML rather
 * than thrown.
 */
package asit.framework.servlet.notification;

import asit.common.Utils;
import asit.framework.servlet.content.ContentFactory;
import asit.moa.client.ClientFactory;
import asit.moa.client.exception.ClientException;
import asit.moa.client.verify.VerifyResult;
import asit.moa.client.verify.VerifySignatureClient;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class VerifyNotificationFactory extends ContentFactory {

	/**
	 * @param messagepropertiesfile
	 * @throws ClientException 
	 * @throws IOException 
	 */
	public VerifyNotificationFactory(File messagepropertiesfile) throws ClientException, IOException {
		// Properties are loaded first, so the checks below see the file's contents; an unreadable
		// file fails construction with IOException.
		super(messagepropertiesfile);
	    // The first missing key aborts construction with a NullPointerException naming it. Through
	    // FrontEndServlet.init this stops the servlet from starting.
	    if(messageProperties_.getProperty("verify.connectionUrl") == null){
	        throw new NullPointerException("Property \"verify.connectionUrl\" is not set.");
	    }
		if(messageProperties_.getProperty("verify.location") == null){
			throw new NullPointerException("Property \"verify.location\" is not set.");
		}
		if(messageProperties_.getProperty("verify.trustprofile") == null){
			throw new NullPointerException("Property \"verify.trustprofile\" is not set.");
		}
		if(messageProperties_.getProperty("verify.authority") == null){
			throw new NullPointerException("Property \"verify.authority\" is not set.");
		}
		if(messageProperties_.getProperty("verify.privateKey") == null){
			throw new NullPointerException("Property \"verify.privateKey\" is not set.");
		}
		if(messageProperties_.getProperty("verify.certificate") == null){
			throw new NullPointerException("Property \"verify.certificate\" is not set.");
		}
		if(messageProperties_.getProperty("verify.reference") == null){
			throw new NullPointerException("Property \"verify.reference\" is not set.");
		}
        if(messageProperties_.getProperty("ixsil.initFile") == null){
            throw new NullPointerException("Property \"ixsil.initFile\" is not set.");
        }

        try
        {
            // Both IXSIL failure kinds are printed and rethrown as ClientException, so
            // construction fails.
            IXSILInit.init(new URI(messageProperties_.getProperty("ixsil.initFile")));
        }
        catch (InitException e)
        {
            e.printStackTrace();
            throw new ClientException(e);
        }
        catch (URIException e)
        {
            e.printStackTrace();
            throw new ClientException(e);
        }
        
    }

    /**
     * Called three times per handling: once to check the value, once to log it and once to set it.
     * It must return the same Base64 text on each call, or the value set may differ from the value
     * checked.
     */
    protected abstract String getNewSignatureValue();
    /**
     * The returned document must hold a text node at /Bescheid/Signatur/Signature/SignatureValue,
     * or the selection in handleXMLNotification finds nothing.
     */
    protected abstract Document createSignature() throws ClientException;
    protected File xmlNotification_ = null;
    protected static Logger logger_ = Logger.getLogger(VerifyNotificationFactory.class.getName());
    /**
     * Replaced on each call. The shared factory is not entered concurrently through
     * FrontEndServlet, because its doPost is synchronized.
     */
    protected VerifySignatureClient verifyClient_ = null;
    protected String handleXMLNotification()
    {

        try
        {            
            logger_.debug("Verify process: creating signature");
            Document response = createSignature();
            // The created document is serialized to bytes and parsed again with the common builder
            // factory, so the steps below work on a DOM rebuilt from its serialized form. Any
            // failure in this round trip is wrapped in ClientException.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                Utils.serializeDocument(response,out);
                DocumentBuilderFactory factory = Utils.getDocumentBuilderFactory();
                DocumentBuilder builder = factory.newDocumentBuilder();
                response = builder.parse(new ByteArrayInputStream(out.toByteArray()));

            } catch(Exception e){
                e.printStackTrace();
                throw new ClientException(e);
            }
            // The replacement value is checked before the document is changed. If the check
            // throws, the catch below returns the error HTML and nothing is stored in the session.
            Utils.checkBase64Signature(getNewSignatureValue());
            // The path uses no namespace prefixes. When it matches nothing, selectSingleNode
            // returns null and getNodeValue throws, which also ends in the error HTML.
            Node signatureValue = XPathAPI.selectSingleNode(response,"/Bescheid/Signatur/Signature/SignatureValue/text()");
            logger_.debug("SIGNATURE VALUE: " + signatureValue.getNodeValue());
            logger_.debug("NEW VALUE: " + getNewSignatureValue());
            // Only the text of SignatureValue changes; the service then verifies this edited
            // document.
            signatureValue.setNodeValue(getNewSignatureValue());
            logger_.debug("Exchanged Signature Value");
            // Stored before the service call, so ShowData can serve it even when the call fails or
            // the checks report failure.
            httpServletRequest_.getSession().setAttribute("xmldata", response);
            verifyClient_ = ClientFactory.getVerifySignatureClient();
            verifyClient_.setContent(response.getDocumentElement());
            // The dsig prefix is registered with the client before the signature location from
            // verify.location is set.
            verifyClient_.addAdditionalNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
            verifyClient_.setSignatureLocation(messageProperties_.getProperty("verify.location"));
            verifyClient_.setTrustProfileID(messageProperties_.getProperty("verify.trustprofile"));
            VerifyResult result  = verifyClient_.sendVerifyRequest(messageProperties_.getProperty("verify.connectionUrl"));
            Name signer = result.getSubjectName();
            // Signer and issuer names are split into common name, unit, organization and country.
            // They reach the JSP because the forward shares the request.
            httpServletRequest_.setAttribute("SIGNER_NAME",signer.getRDNValue(ObjectID.commonName));
            httpServletRequest_.setAttribute("SIGNER_ORGANIZATIONAL_UNIT",signer.getRDNValue(ObjectID.organizationalUnit));
            httpServletRequest_.setAttribute("SIGNER_ORGANIZATION",signer.getRDNValue(ObjectID.organization));
            httpServletRequest_.setAttribute("SIGNER_COUNTRY",signer.getRDNValue(ObjectID.country));
            Name issuer = result.getIssuerName();
            httpServletRequest_.setAttribute("ISSUER_NAME",issuer.getRDNValue(ObjectID.commonName));
            httpServletRequest_.setAttribute("ISSUER_ORGANIZATIONAL_UNIT",issuer.getRDNValue(ObjectID.organizationalUnit));
            httpServletRequest_.setAttribute("ISSUER_ORGANIZATION",issuer.getRDNValue(ObjectID.organization));
            httpServletRequest_.setAttribute("ISSUER_COUNTRY",issuer.getRDNValue(ObjectID.country));
            httpServletRequest_.setAttribute("CERT_SERIAL_NUMBER",result.getIssuerSerial().toString());
            if(result.isQualifiedCertificate())
                httpServletRequest_.setAttribute("CERT_QUALITY","Qualifiziertes Zertifikat");
            else
                httpServletRequest_.setAttribute("CERT_QUALITY","Gew&ouml;hnliches Zertifikat");
            // A check code of 0 counts as success and sets SC to "true"; any other code sets it to
            // "false". CC below applies the same rule to the certificate chain.
            if(result.getSignatureCheckCode() == 0){
                httpServletRequest_.setAttribute("SC","true");
                httpServletRequest_.setAttribute("CHECK_SIGNATURE","Die \ufffd\ufffdberpr\ufffd\ufffdfung der Hash-Werte und des Werts der Signatur konnte erfolgreich durchgef\ufffd\ufffdhrt werden.");
            }else{
                httpServletRequest_.setAttribute("SC","false");
                httpServletRequest_.setAttribute("CHECK_SIGNATURE","Die \ufffd\ufffdberpr\ufffd\ufffdfung der Hash-Werte und des Werts der Signatur konnte NICHT erfolgreich durchgef\ufffd\ufffdhrt werden.");
            }
            if(result.getCertificateCheckCode() == 0){
                httpServletRequest_.setAttribute("CC","true");
                httpServletRequest_.setAttribute("CHECK_CERTIFICATE","Eine formal korrekte Zertifikatskette vom Signatorzertifikat zu einem vertrauensw\ufffd\ufffdrdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat dieser Kette ist zum in der Anfrage angegebenen Pr\ufffd\ufffd\ufffdfzeitpunkt g\ufffd\ufffd\ufffdltig.");
            }else{
                httpServletRequest_.setAttribute("CC","false");
                httpServletRequest_.setAttribute("CHECK_CERTIFICATE","Eine formal korrekte Zertifikatskette vom Signatorzertifikat zu einem vertrauensw\ufffd\ufffdrdigen Wurzelzertifikat konnte NICHT konstruiert werden.");
            }
            // Link to ShowData with this session's id, which ShowData compares against the session
            // of the follow-up request.
            httpServletRequest_.setAttribute("SIGNED_DATA","showData?sessionid=" + httpServletRequest_.getSession().getId());
            // "true" here, unlike VerifyFileFactory, which sets it to "false".
            httpServletRequest_.setAttribute("SHOW_NOTIFICATION","true");
        } catch (Exception e)
        {
            // Returns the subclass's error HTML instead of throwing, so FrontEndServlet still sets
            // its session attributes and forwards.
            e.printStackTrace();
            return getErrorHTMLCode(e);
        }
        return successHTMLCode();
    }
    protected abstract String getErrorHTMLCode(Exception e);
    protected abstract String successHTMLCode();

    @Override
	public String getContent() {
        
        // FrontEndServlet calls this right after setting the request and before reading the
        // titles.
        return handleXMLNotification();        
	}
}
