/*
 * Runs the example web app in an embedded Jetty server from a temporary copy of src/main/webapp,
 * and drives it over HTTP the way a browser would. start copies the folder, points
 * verify.properties at the chosen port and writes a second properties file whose trust profile is
 * "unknown". It then adds three VerifyFileServlet subclasses beside the servlets that web.xml
 * declares. Tests reach the server only through get and upload, which share the instance's
 * cookie-keeping client, so the requests within one test stay in one session. signedFile reads the
 * demo key and certificate from the copy, so it depends on start having run.
 */
package asit.framework.servlet.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asit.framework.servlet.content.ContentFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The example web app as its web.xml joins it, in an embedded Jetty on a free port; the copy of
 * src/main/webapp points verify.connectionUrl at that port.
 */
class WebAppTest {
    /**
     * Shared by every test: start creates and starts it, and stop shuts it down after the last
     * test.
     */
    static Server server_;
    /**
     * Ends with a slash, so get and upload append paths such as "verifyFile" or
     * "showData?sessionid=..." directly.
     */
    static String base_;
    /**
     * The temporary copy that Jetty serves; signedFile also reads the WEB-INF key material from
     * here.
     */
    static Path webapp_;
    /**
     * Static and never reset: the first two getContent calls on /concurrent bring it to zero, and
     * any later call passes await at once.
     */
    static CountDownLatch bothUploads_ = new CountDownLatch(2);
    /**
     * The CookieManager keeps the session cookie between calls, which
     * showDataServesOnlyTheOwnSession needs to read back the data stored by its previous request;
     * under JUnit's default per-method lifecycle each test gets a fresh client and so a fresh
     * session.
     */
    HttpClient client_ = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * JUnit supplies temp and deletes it afterwards; the copied web app and the extra properties
     * file live there.
     */
    @BeforeAll
    static void start(@org.junit.jupiter.api.io.TempDir Path temp) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again before Jetty
        // binds the same number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base_ = "http://localhost:" + port + "/";
        webapp_ = temp.resolve("webapp");
        // Path.of resolves against the working folder, so the tests expect to run from the project
        // root.
        Path source = Path.of("src/main/webapp");
        // Files.walk visits a folder before its entries, and its first path is source itself,
        // whose relative path is empty; so the first copy creates webapp_, and every later copy
        // lands in a folder that already exists.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, webapp_.resolve(source.relativize(file).toString()));
            }
        }
        Path properties = webapp_.resolve("WEB-INF/verify.properties");
        // Every occurrence of localhost:8080 becomes the chosen port; if the file had none, the
        // verify requests would not reach this server.
        String settings = Files.readString(properties).replace("localhost:8080", "localhost:" + port);
        Files.writeString(properties, settings);
        // Built from the already rewritten settings, so it differs only in the trust profile, and
        // only if the line reads exactly verify.trustprofile=demo.
        Files.writeString(webapp_.resolve("WEB-INF/wrong.properties"),
                settings.replace("verify.trustprofile=demo", "verify.trustprofile=unknown"));

        server_ = new Server(port);
        // Context path "/" on the copied folder, so the servlets from web.xml and the ones added
        // below share base_.
        WebAppContext context = new WebAppContext(webapp_.toString(), "/");
        // Overriding getContentFactory swaps only the settings file the servlet reads;
        // unknownTrustProfileShowsTheServerFault posts here.
        context.addServlet(new ServletHolder(new VerifyFileServlet() {
            protected ContentFactory getContentFactory() throws Exception {
                return new VerifyFileServlet.Factory(new File(getRealPath("/WEB-INF/wrong.properties")));
            }
        }), "/verifyWrongProfile");
        // This factory names /index.html as its redirector, and
        // frontEndServletForwardsToTheRedirector expects that page's upload form back from
        // /redirected.
        context.addServlet(new ServletHolder(new VerifyFileServlet() {
            protected ContentFactory getContentFactory() throws Exception {
                return new RedirectingFactory(new File(getRealPath("/WEB-INF/verify.properties")));
            }
        }), "/redirected");
        // Waits up to a second for a second upload to reach the factory at the same time.
        context.addServlet(new ServletHolder(new VerifyFileServlet() {
            protected ContentFactory getContentFactory() throws Exception {
                return new VerifyFileServlet.Factory(new File(getRealPath("/WEB-INF/verify.properties"))) {
                    public String getContent() {
                        // Counting down before awaiting makes the first caller block until the
                        // second arrives; the second then finds the count at zero, so both build
                        // their pages while overlapping. If no second call comes, await gives
                        // false after a second, the result is ignored and the first upload still
                        // finishes.
                        bothUploads_.countDown();
                        try {
                            bothUploads_.await(1, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Interruption becomes an unchecked exception because getContent
                            // declares none.
                            throw new IllegalStateException(e);
                        }
                        return super.getContent();
                    }
                };
            }
        }), "/concurrent");
        // The handler must be set before start, so that the context starts together with the
        // server.
        server_.setHandler(context);
        server_.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server_.stop();
    }

    @Test
    void verifyFileChecksSignatureAndCertificate() throws Exception {
        // One session sends three uploads: the signed file as is, the same file with its signed
        // name text changed afterwards, and an empty file.
        String signed = signedFile();
        String page = upload("verifyFile", signed).get();
        // Title and heading are expected with a literal ü, the body lines with the &uuml; entity.
        assertTrue(page.contains("<title>Signaturpr\u00fcfung</title>"), page);
        assertTrue(page.contains("<h1>Pr\u00fcfung einer signierten XML-Datei</h1>"), page);
        assertTrue(page.contains("Die Signatur der Datei wurde gepr&uuml;ft."), page);
        assertTrue(page.contains("Demo Signer, Demo Unit, Demo Organisation, AT"), page);
        assertTrue(page.contains("Signaturpr&uuml;fung: true"), page);
        assertTrue(page.contains("Zertifikatspr&uuml;fung: true"), page);

        // Changing the name text alters signed content but not the embedded certificate, so only
        // the signature check turns false.
        page = upload("verifyFile", signed.replace("Maria Muster", "Max Muster")).get();
        assertTrue(page.contains("Signaturpr&uuml;fung: false"), page);
        assertTrue(page.contains("Zertifikatspr&uuml;fung: true"), page);

        // An empty part gives nothing to verify, so the page shows the failure message and none of
        // the result lines.
        page = upload("verifyFile", "").get();
        assertTrue(page.contains("Die Datei konnte nicht gepr&uuml;ft werden"), page);
        assertFalse(page.contains("Signaturpr&uuml;fung:"), page);
    }

    @Test
    void concurrentUploadsKeepTheirOwnRequests() throws Exception {
        String signed = signedFile();
        // The first future is not joined before the second request starts, and the latch holds the
        // first request inside getContent until the second arrives, so both are handled at once;
        // each page must still show the result for its own upload.
        CompletableFuture<String> first = upload("concurrent", signed);
        String second = upload("concurrent", signed.replace("Maria Muster", "Max Muster")).get();
        assertTrue(first.get().contains("Signaturpr&uuml;fung: true"), first.get());
        assertTrue(second.contains("Signaturpr&uuml;fung: false"), second);
    }

    @Test
    void verifyNotificationFailsTheExchangedSignature() throws Exception {
        // A plain GET: the page states that the signature value was exchanged after signing, so
        // the signature check fails while the certificate check holds.
        String page = get("verifyNotification");
        assertTrue(page.contains("Der Signaturwert dieses Bescheids wurde nach dem Signieren ausgetauscht."), page);
        assertTrue(page.contains("Signaturpr&uuml;fung: false"), page);
        assertTrue(page.contains("Zertifikatspr&uuml;fung: true"), page);
    }

    @Test
    void showDataServesOnlyTheOwnSession() throws Exception {
        String page = get("verifyNotification");
        // (?s) lets .* cross line breaks, and because the leading .* is greedy the match takes the
        // last showData link on the page; if there is none, replaceAll returns the whole page
        // unchanged and the next request cannot succeed.
        String link = page.replaceAll("(?s).*href=\"(showData\\?sessionid=[^\"]+)\".*", "$1");
        // The same client sends the session cookie, so the document stored by the previous request
        // comes back.
        String data = get(link);
        assertTrue(data.contains("<Bescheid>"), data);
        assertTrue(data.contains("<SignatureValue>AAAAAAAA"), data);
        // A session id that is not the caller's gets the not-found page instead of data.
        assertTrue(get("showData?sessionid=other").contains("Fehler - Nicht gefunden"));
    }

    @Test
    void frontEndServletForwardsToTheRedirector() throws Exception {
        assertTrue(get("redirected").contains("<form action=\"verifyFile\""));
    }

    @Test
    void unknownTrustProfileShowsTheServerFault() throws Exception {
        // The fault text from the verify server, caused by the unknown profile in
        // wrong.properties, appears after the page's failure prefix.
        String page = upload("verifyWrongProfile", signedFile()).get();
        assertTrue(page.contains("Die Datei konnte nicht gepr&uuml;ft werden: Unknown TrustProfileID: unknown"), page);
    }

    /**
     * Blocks until the whole body is read and returns it whatever the status code, so error pages
     * are checked by their text.
     */
    String get(String path) throws Exception {
        return client_.send(HttpRequest.newBuilder(URI.create(base_ + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    CompletableFuture<String> upload(String path, String xml) {
        // A multipart/form-data body built by hand, with one part named file; the boundary XX must
        // match the one given in the Content-Type header below.
        String body = "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"signed.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--XX--\r\n";
        // Returned as a future so that concurrentUploadsKeepTheirOwnRequests can keep one upload
        // open while it sends another; other callers just call get.
        return client_.sendAsync(HttpRequest.newBuilder(URI.create(base_ + path))
                .header("Content-Type", "multipart/form-data; boundary=XX")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body);
    }

    /**
     * A small document signed with the demo key, as a user would upload it.
     */
    static String signedFile() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        // The root holds one child with the name text that tests later replace; sign gets the
        // root, the demo private key from the copied WEB-INF and the demo trust-profile
        // certificate.
        doc.appendChild(doc.createElement("Antrag")).appendChild(doc.createElement("Name")).setTextContent("Maria Muster");
        VerifyNotificationServlet.sign(doc.getDocumentElement(),
                VerifyNotificationServlet.readPrivateKey(webapp_.resolve("WEB-INF/demo-key.pem")),
                VerifyNotificationServlet.readCertificate(webapp_.resolve("WEB-INF/trustprofiles/demo/demo-cert.pem")), "");
        StringWriter out = new StringWriter();
        // A default Transformer writes the signed DOM, XML declaration included, into the string
        // that upload sends.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /**
     * The only value this factory supplies is the redirector; every content method returns null.
     */
    static class RedirectingFactory extends ContentFactory {
        RedirectingFactory(File messagepropertiesfile) throws IOException {
            super(messagepropertiesfile);
            redirector_ = "/index.html";
        }

        public String getPageTitle() {
            return null;
        }

        public String getDispatchTitle() {
            return null;
        }

        public String getContentTitle() {
            return null;
        }

        public String getContent() {
            return null;
        }

        public String setHttpServletResponse(HttpServletResponse response) {
            return null;
        }

        public String getResponseString() {
            return null;
        }
    }
}
