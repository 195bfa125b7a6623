/*
 * Exercises VerifySignatureClientImpl end to end against a small com.sun.net.httpserver endpoint
 * that each test starts on a free port. handler_ records the request body and the X-Test header,
 * then chooses its reply by the request path. A path ending in /ok gets a canned
 * VerifyXMLSignatureResponse with 200, /fault gets a SOAP fault with 500, and anything else gets
 * plain text with 404; a /plain/ path gets the same envelope without its prefix. Tests read back
 * what the handler captured to check the request the client built, and check how the client turned
 * each reply into a result or a ClientException. stop closes server_ after each test, so every
 * test must store its server there.
 */
package asit.moa.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asit.framework.servlet.example.VerifyNotificationServlet;
import asit.moa.client.exception.ClientException;
import asit.moa.client.verify.VerifyResult;
import asit.moa.client.verify.VerifySignatureClientImpl;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AbstractClient and the verify client against an HTTP endpoint started here.
 */
class AbstractClientTest {
    /**
     * Taken from the client, so the checks follow whatever namespace it writes.
     */
    static final String MOA = VerifySignatureClientImpl.MOA_NS;
    /**
     * String.format puts a response or a fault into the Body; the envelope uses the s prefix,
     * which the /plain/ branch removes.
     */
    static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";
    /**
     * The subject has CN, OU, O and C while the issuer has no OU, so the test can check both a
     * found and a missing attribute; the check codes are 0 for the signature and 1 for the
     * certificate.
     */
    static final String RESPONSE = "<VerifyXMLSignatureResponse xmlns=\"" + MOA + "\" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">"
            + "<SignerInfo><dsig:X509Data><dsig:X509SubjectName>CN=Max Muster,OU=Recht,O=Amt,C=AT</dsig:X509SubjectName>"
            + "<dsig:X509IssuerSerial><dsig:X509IssuerName>CN=Root,O=Trust Center,C=AT</dsig:X509IssuerName>"
            + "<dsig:X509SerialNumber>4711</dsig:X509SerialNumber></dsig:X509IssuerSerial><QualifiedCertificate/>"
            + "</dsig:X509Data></SignerInfo><SignatureCheck><Code>0</Code></SignatureCheck>"
            + "<CertificateCheck><Code>1</Code></CertificateCheck></VerifyXMLSignatureResponse>";
    /**
     * The client is expected to raise its faultstring as the ClientException message.
     */
    static final String FAULT = "<s:Fault><faultcode>s:Server</faultcode><faultstring>Unknown TrustProfileID: x</faultstring></s:Fault>";

    /**
     * Written by the handler on the server's thread, and read by the test after sendRequest has
     * returned.
     */
    String request_;
    String header_;
    HttpServer server_;
    HttpHandler handler_ = exchange -> {
        // The whole body is read before any reply is sent.
        request_ = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        header_ = exchange.getRequestHeaders().getFirst("X-Test");
        String path = exchange.getRequestURI().getPath();
        // "/plain/ok" and "/plain/fault" also end in /ok or /fault, so they get the same answers
        // before the prefix is removed below.
        String answer = path.endsWith("/ok") ? String.format(ENVELOPE, RESPONSE)
                : path.endsWith("/fault") ? String.format(ENVELOPE, FAULT) : "nothing here";
        if (path.startsWith("/plain/")) {
            // the envelope in the default namespace, without a prefix
            answer = answer.replace("<s:", "<").replace("</s:", "</").replace("xmlns:s=", "xmlns=");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is counted in bytes, not characters, so the whole UTF-8 body is sent.
        exchange.sendResponseHeaders(path.endsWith("/ok") ? 200 : path.endsWith("/fault") ? 500 : 404, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    };

    @AfterEach
    void stop() {
        // Zero means there is no wait for open exchanges.
        server_.stop(0);
    }

    String startHttp() throws Exception {
        // Port 0 picks a free port; the URL returned has no trailing slash, so callers add "/ok"
        // and the like.
        server_ = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server_.createContext("/", handler_);
        server_.start();
        return "http://localhost:" + server_.getAddress().getPort();
    }

    @Test
    void verifyRequestTravelsInAnEnvelopeAndTheResultIsRead() throws Exception {
        String url = startHttp();
        // Obtained through the factory and then cast, so the test also fails if the factory hands
        // out another class.
        VerifySignatureClientImpl client = (VerifySignatureClientImpl) ClientFactory.getVerifySignatureClient();
        client.addCustomHeader("X-Test", "yes");
        client.setContent(parse("<Antrag><Name>Maria</Name></Antrag>").getDocumentElement());
        // The dsig prefix is needed because the signature location below is an XPath that uses it.
        client.addAdditionalNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
        client.setSignatureLocation("//dsig:Signature");
        client.setTrustProfileID("demo");
        VerifyResult result = client.sendVerifyRequest(url + "/ok");

        assertEquals("yes", header_);
        // The envelope root's first child must be Body, so the client may write neither whitespace
        // nor a Header before it.
        Element body = (Element) parse(request_).getDocumentElement().getFirstChild();
        assertEquals("Body", body.getLocalName());
        Element request = (Element) body.getFirstChild();
        assertEquals("VerifyXMLSignatureRequest", request.getLocalName());
        assertEquals(MOA, request.getNamespaceURI());
        // Base64Content holds the serialized content; decoded as UTF-8, it must contain the
        // elements exactly as given.
        String content = new String(Base64.getDecoder().decode(text(request, "Base64Content")), StandardCharsets.UTF_8);
        assertTrue(content.contains("<Antrag><Name>Maria</Name></Antrag>"), content);
        Element location = (Element) request.getElementsByTagNameNS(MOA, "VerifySignatureLocation").item(0);
        assertEquals("//dsig:Signature", location.getTextContent());
        // The prefix must be declared where VerifySignatureLocation sits, because VerifyServlet
        // resolves the XPath's prefixes from that element.
        assertEquals("http://www.w3.org/2000/09/xmldsig#", location.lookupNamespaceURI("dsig"));
        assertEquals("demo", text(request, "TrustProfileID"));

        // Subject and issuer are read from X509SubjectName and X509IssuerName of the canned
        // response; the issuer has no OU, so that lookup gives null.
        assertEquals("Max Muster", result.getSubjectName().getRDNValue(ObjectID.commonName));
        assertEquals("Recht", result.getSubjectName().getRDNValue(ObjectID.organizationalUnit));
        assertEquals("Trust Center", result.getIssuerName().getRDNValue(ObjectID.organization));
        assertEquals(null, result.getIssuerName().getRDNValue(ObjectID.organizationalUnit));
        // Comes from X509SerialNumber.
        assertEquals("4711", result.getIssuerSerial().toString());
        // The empty QualifiedCertificate element alone makes this true.
        assertTrue(result.isQualifiedCertificate());
        // Both codes are read unchanged from the two Code elements.
        assertEquals(0, result.getSignatureCheckCode());
        assertEquals(1, result.getCertificateCheckCode());
    }

    @Test
    void faultsAndOtherErrorsBecomeClientExceptions() throws Exception {
        String url = startHttp();
        // Built directly; sendRequest takes any element, here a bare Ping, since the canned
        // answers ignore what is sent.
        VerifySignatureClientImpl client = new VerifySignatureClientImpl();
        Element request = parse("<Ping/>").getDocumentElement();
        // A 500 reply carrying a SOAP fault gives the faultstring as the message.
        assertEquals("Unknown TrustProfileID: x",
                assertThrows(ClientException.class, () -> client.sendRequest(url + "/fault", request)).getMessage());
        // A 404 reply whose body is not XML gives a message that starts with the status.
        String message = assertThrows(ClientException.class, () -> client.sendRequest(url + "/missing", request)).getMessage();
        assertTrue(message.startsWith("Server error: 404"), message);
    }

    @Test
    void envelopeWithoutPrefixIsRead() throws Exception {
        String url = startHttp();
        VerifySignatureClientImpl client = new VerifySignatureClientImpl();
        Element request = parse("<Ping/>").getDocumentElement();
        // The response element is still found in the Body when the envelope has no prefix.
        assertEquals("VerifyXMLSignatureResponse", client.sendRequest(url + "/plain/ok", request).getLocalName());
        assertEquals("Unknown TrustProfileID: x",
                assertThrows(ClientException.class, () -> client.sendRequest(url + "/plain/fault", request)).getMessage());
    }

    /**
     * One PKCS12 file with password "secret" holds the demo key and certificate; the server takes
     * its key from it, and the client later uses the same file as its trust store.
     */
    @Test
    void httpsEndpointIsTrustedThroughTheTrustStore(@TempDir Path temp) throws Exception {
        Path webInf = Path.of("src/main/webapp/WEB-INF");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; a null stream and password create an empty one.
        store.load(null, null);
        store.setKeyEntry("demo", VerifyNotificationServlet.readPrivateKey(webInf.resolve("demo-key.pem")),
                "secret".toCharArray(), new Certificate[] {
                        VerifyNotificationServlet.readCertificate(webInf.resolve("trustprofiles/demo/demo-cert.pem")) });
        String storeFile = temp.resolve("trust.p12").toString();
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", handler_);
        server.start();
        // Stored in server_ so that stop shuts it down after the test.
        server_ = server;
        String url = "https://localhost:" + server.getAddress().getPort() + "/ok";

        VerifySignatureClientImpl client = new VerifySignatureClientImpl();
        Element request = parse("<Ping/>").getDocumentElement();
        // Host name checking is off, yet the call fails: with no trust store set, the JDK's
        // default trust does not accept the demo certificate.
        client.setHostNameVerifierEnabled(false);
        assertThrows(ClientException.class, () -> client.sendRequest(url, request));
        // With the file set as trust store, the same call succeeds.
        client.setSSLTrustStore(storeFile, "secret", "PKCS12");
        assertEquals("VerifyXMLSignatureResponse", client.sendRequest(url, request).getLocalName());

        // By default the host name is verified, with the trust store in use: the demo certificate
        // is trusted but not issued to localhost.
        VerifySignatureClientImpl verifying = new VerifySignatureClientImpl();
        // This fresh client keeps host name verification on, and the failure message must name the
        // host that did not match.
        verifying.setSSLTrustStore(storeFile, "secret", "PKCS12");
        String message = assertThrows(ClientException.class, () -> verifying.sendRequest(url, request)).getMessage();
        assertTrue(message.contains("localhost"), message);
        // setSSLTrustStore accepts a missing file; the FileNotFoundException surfaces only on the
        // next send, as the cause of the ClientException.
        verifying.setSSLTrustStore(temp.resolve("missing.p12").toString(), "secret", "PKCS12");
        assertInstanceOf(FileNotFoundException.class,
                assertThrows(ClientException.class, () -> verifying.sendRequest(url, request)).getCause());
    }

    /**
     * Namespace awareness is needed, or getLocalName and getNamespaceURI give null for the parsed
     * nodes.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Finds the first element of that name in the MOA namespace anywhere below parent; a missing
     * element ends in a NullPointerException.
     */
    static String text(Element parent, String name) {
        return parent.getElementsByTagNameNS(MOA, name).item(0).getTextContent();
    }
}
