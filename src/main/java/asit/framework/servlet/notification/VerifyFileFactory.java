/*
 * Content factory that verifies an uploaded signed XML file. getContent parses the first part of a
 * multipart request into a DOM, keeps it in the session for ShowData, sends it to a verification
 * service and copies the signer, issuer and check results into request attributes for the
 * forwarded JSP. The constructor loads the properties, rejects a configuration missing any of five
 * keys, then initialises IXSIL. Subclasses supply the HTML returned on success or failure. The
 * request must be set through setHttpServletRequest before getContent runs, as FrontEndServlet
 * does.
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

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract class VerifyFileFactory extends ContentFactory {

    protected File xmlNotification_ = null;
    /**
     * Replaced on each handleXMLNotification call. The factory instance is shared, and calls made
     * through FrontEndServlet do not overlap because its doPost is synchronized.
     */
    protected VerifySignatureClient verifyClient_ = null;
    static Logger logger_ = Logger.getLogger(VerifyFileFactory.class.getName()); 
	/**
	 * @param messagepropertiesfile
	 * @throws IOException 
	 * @throws ClientException 
	 */
	public VerifyFileFactory(File messagepropertiesfile) throws IOException, ClientException {
		// Loads messageProperties_ from the file; an unreadable file fails construction with
		// IOException before any of the checks below.
		super(messagepropertiesfile);
		// Each required key is checked in turn, and the first missing one aborts construction with
		// a NullPointerException naming it. Under FrontEndServlet.init this becomes a
		// ServletException, and the servlet does not start.
		if(messageProperties_.getProperty("verify.connectionUrl") == null){
		    throw new NullPointerException("Property \"verify.connectionUrl\" is not set.");
		}
		if(messageProperties_.getProperty("verify.trustprofile") == null){
			throw new NullPointerException("Property \"verify.trustprofile\" is not set.");
		}
		if(messageProperties_.getProperty("verify.authority") == null){
			throw new NullPointerException("Property \"verify.authority\" is not set.");
		}
		if(messageProperties_.getProperty("verify.location") == null){
			throw new NullPointerException("Property \"verify.location\" is not set.");
		}
		if(messageProperties_.getProperty("ixsil.initFile") == null){
		    throw new NullPointerException("Property \"ixsil.initFile\" is not set.");
		}
        try
        {
            // IXSIL is initialised from the configured file URI each time a factory is
            // constructed. Both failure kinds are printed and wrapped in ClientException, so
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
	protected String gP(String param){
	    // Returns null when the current request lacks the parameter, and throws
	    // NullPointerException if no request has been set yet.
	    return httpServletRequest_.getParameter(param);
	}
    protected String handleXMLNotification(){

        try
        {
            // Only the parameter names are logged; their values are not read here.
            Enumeration e = httpServletRequest_.getParameterNames();
            logger_.debug("Parameters: ");
            while(e.hasMoreElements())
                logger_.debug("Element: " + e.nextElement());

            
            // Uploaded parts are handled by a DiskFileItemFactory built with default settings, and
            // parsing consumes the request body.
            JakartaServletFileUpload upload = new JakartaServletFileUpload(DiskFileItemFactory.builder().get());
            List fileItems = upload.parseRequest(httpServletRequest_);
            // Only the first part is used. An empty upload makes get(0) throw, and the catch below
            // turns that into the error HTML.
            FileItem file = (FileItem) fileItems.get(0);
            logger_.debug(file.getName());
            DocumentBuilderFactory factory = Utils.getDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document response = builder.parse(file.getInputStream());
            // The item is deleted once the DOM is built, because later steps read only the parsed
            // Document.
            file.delete();
	        // ShowData serves this Document back when a request's sessionid parameter matches this
	        // session.
	        httpServletRequest_.getSession().setAttribute("xmldata", response);
	        verifyClient_ = ClientFactory.getVerifySignatureClient();
	        verifyClient_.setContent(response.getDocumentElement());
	        // The dsig prefix is registered with the client before the signature location from
	        // verify.location is set.
	        verifyClient_.addAdditionalNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
	        verifyClient_.setSignatureLocation(messageProperties_.getProperty("verify.location"));
	        verifyClient_.setTrustProfileID(messageProperties_.getProperty("verify.trustprofile"));
	        
	        VerifyResult result  = verifyClient_.sendVerifyRequest(messageProperties_.getProperty("verify.connectionUrl"));
	        // The subject and issuer names are split into common name, unit, organization and
	        // country. The JSP reads them as request attributes, which stay visible after the
	        // forward because the forward shares the request.
	        Name signer = result.getSubjectName();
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
	            httpServletRequest_.setAttribute("CHECK_SIGNATURE","Die \ufffd\ufffd\ufffdberpr\ufffd\ufffd\ufffdfung der Hash-Werte und des Werts der Signatur konnte erfolgreich durchgef\ufffd\ufffd\ufffdhrt werden.");
	        }else{
	            httpServletRequest_.setAttribute("SC","false");
	            httpServletRequest_.setAttribute("CHECK_SIGNATURE","Die \ufffd\ufffd\ufffdberpr\ufffd\ufffd\ufffdfung der Hash-Werte und des Werts der Signatur konnte NICHT erfolgreich durchgef\ufffd\ufffd\ufffdhrt werden.");
	        }
	        if(result.getCertificateCheckCode() == 0){
	            httpServletRequest_.setAttribute("CC","true");
	            httpServletRequest_.setAttribute("CHECK_CERTIFICATE","Eine formal korrekte Zertifikatskette vom Signatorzertifikat zu einem vertrauensw\ufffd\ufffd\ufffdrdigen Wurzelzertifikat konnte konstruiert werden. Jedes Zertifikat dieser Kette ist zum in der Anfrage angegebenen Pr\ufffd\ufffd\ufffdfzeitpunkt g\ufffd\ufffd\ufffdltig.");
	        }else{
	            httpServletRequest_.setAttribute("CC","false");
	            httpServletRequest_.setAttribute("CHECK_CERTIFICATE","Eine formal korrekte Zertifikatskette vom Signatorzertifikat zu einem vertrauensw\ufffd\ufffd\ufffdrdigen Wurzelzertifikat konnte NICHT konstruiert werden.");
	        }
	        // SHOW_NOTIFICATION is "false" here, while VerifyNotificationFactory sets it to
	        // "true".
	        httpServletRequest_.setAttribute("SHOW_NOTIFICATION","false");
	        // A relative link to ShowData carrying this session's id, which matches the check
	        // ShowData performs.
	        httpServletRequest_.setAttribute("SIGNED_DATA","showData?sessionid=" + httpServletRequest_.getSession().getId());
            
        } catch (Exception e){
	        // Every failure above, including upload, parse and service errors, ends here and
	        // returns the subclass's error HTML instead of throwing. FrontEndServlet therefore
	        // still sets its attributes and forwards.
	        e.printStackTrace();
			return getErrorHTMLCode(e);
		}
        return successHTMLCode();
    }

    protected abstract String getErrorHTMLCode(Exception e);
    protected abstract String successHTMLCode();

    @Override
	public String getContent() {
        
        // FrontEndServlet calls this right after setting the request and before the title getters,
        // so those getters run after verification.
        return handleXMLNotification();        
	}
}
