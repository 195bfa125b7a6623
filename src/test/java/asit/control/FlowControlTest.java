/*
 * Drives FlowControl's static getters and setters through a request built from proxies whose
 * session always returns one shared Bescheid, then checks that Bescheid directly. Each call names
 * a location string, a part number and an index. The tests pin which indexes replace, append or
 * shift entries, which location and operation pairs are refused with FlowControlException, and
 * that authority and clerk data go to WEB-INF/behoerde.xml under a temporary directory.
 */
package asit.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import asit.bescheid.Bescheid;
import asit.bescheid.TextBlock;
import asit.moa.client.deliver.address.Adressat;
import asit.moa.client.deliver.address.KompNatuerlichePerson;
import asit.moa.client.deliver.address.KompPostalAddress;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FlowControl on a Bescheid kept in the session of a request.
 */
class FlowControlTest {
    /**
     * JUnit gives each test a new empty directory, and getRealPath answers are built under it, so
     * behoerde.xml never carries over between tests.
     */
    @TempDir
    Path webapp_;
    /**
     * JUnit creates a new test instance per method, so each test starts from an empty Bescheid
     * that every mocked session returns.
     */
    Bescheid bescheid_ = new Bescheid();

    /** A request whose session holds bescheid_ and whose context's real paths lie under webapp_. */
    HttpServletRequest request() {
        // Every context method returns the directory followed by its first argument. For example,
        // /WEB-INF/behoerde.xml yields that path inside the temporary directory. Calls without a
        // String first argument would fail.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServletContext.class }, (proxy, method, args) -> webapp_ + (String) args[0]);
        // getAttribute returns the Bescheid whatever the name asked for. Every other session
        // method returns the context, which covers getServletContext.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpSession.class },
                (proxy, method, args) -> method.getName().equals("getAttribute") ? bescheid_ : context);
        // Every request method returns the session, so getSession works with or without arguments.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, method, args) -> session);
    }

    static KompNatuerlichePerson person(String given, String family) {
        KompNatuerlichePerson person = new KompNatuerlichePerson();
        person.setGivenName(given);
        person.setFamilyName(family);
        return person;
    }

    @Test
    void addressOfTheBescheid() throws Exception {
        KompNatuerlichePerson person = person("Maria", "Muster");
        KompPostalAddress address = new KompPostalAddress();
        // For location address, part 0 and index 0 are expected to reach the Bescheid's main
        // addressee.
        FlowControl.setPerson("address", 0, 0, person, request());
        FlowControl.setPostalAddress("address", 0, 0, address, request());
        assertSame(person, FlowControl.getPerson("address", 0, 0, request()));
        assertSame(address, FlowControl.getPostalAddress("address", 0, 0, request()));

        Adressat adressat = new Adressat();
        adressat.setAInternetAdress("maria@example.org");
        // Index -1 on address is expected to replace the single main addressee rather than add
        // one, so index 0 reads it back.
        FlowControl.setAdressat("address", 0, -1, adressat, request());
        assertSame(adressat, FlowControl.getAdressat("address", 0, 0, request()));
    }

    @Test
    void partiesOfTheApplication() throws Exception {
        // Even before any party exists, part 1 is expected to yield a default natural person.
        assertEquals(KompNatuerlichePerson.class, FlowControl.getPerson("parteiantrag", 1, 0, request()).getClass());
        KompNatuerlichePerson person = person("Max", "Muster");
        // Index 3 on an empty party list is expected to add a party, which then sits at index 0.
        FlowControl.setPerson("parteiantrag", 1, 3, person, request());
        KompPostalAddress address = new KompPostalAddress();
        FlowControl.setPostalAddress("parteiantrag", 1, 0, address, request());
        assertSame(person, FlowControl.getPerson("parteiantrag", 1, 0, request()));
        assertSame(address, FlowControl.getPostalAddress("parteiantrag", 1, 0, request()));

        Adressat second = new Adressat();
        second.setATelefonnummer("0316 1234");
        // Index -1 appends the second party, which lands at index 1.
        FlowControl.setAdressat("parteiantrag", 1, -1, second, request());
        assertSame(second, FlowControl.getAdressat("parteiantrag", 1, 1, request()));
        // Deleting index 0 shifts the second party down to index 0. The check after it reads the
        // Bescheid itself, not FlowControl.
        FlowControl.deleteAddress("parteiantrag", 1, 0, request());
        assertSame(second, FlowControl.getAdressat("parteiantrag", 1, 0, request()));
        assertEquals("0316 1234", bescheid_.getSpruchteil(1).getParteienAntragPartei(0).getATelefonnummer());
    }

    @Test
    void furtherAddressees() throws Exception {
        KompPostalAddress address = new KompPostalAddress();
        // Index -1 on eckdaten is expected to add a new further addressee that holds only this
        // address.
        FlowControl.setPostalAddress("eckdaten", 0, -1, address, request());
        assertSame(address, FlowControl.getPostalAddress("eckdaten", 0, 0, request()));

        Adressat adressat = new Adressat();
        adressat.setAInternetAdress("amt@example.org");
        FlowControl.setAdressat("eckdaten", 0, -1, adressat, request());
        assertSame(adressat, FlowControl.getAdressat("eckdaten", 0, 1, request()));
        // The two -1 calls must have produced two entries in the Bescheid's own list.
        assertEquals(2, bescheid_.getBWeitereEckDaten().size());

        KompNatuerlichePerson person = person("Eva", "Beispiel");
        // An existing index replaces the person of that entry without adding a new one.
        FlowControl.setPerson("eckdaten", 0, 1, person, request());
        assertSame(person, FlowControl.getPerson("eckdaten", 0, 1, request()));

        // an index not yet in the list adds a new entry
        FlowControl.setPerson("eckdaten", 0, 2, person, request());
        assertSame(person, FlowControl.getPerson("eckdaten", 0, 2, request()));
        // The list now has 3 entries, so index 3 lies past the end and is expected to add a
        // fourth.
        FlowControl.setPostalAddress("eckdaten", 0, 3, address, request());
        assertSame(address, FlowControl.getPostalAddress("eckdaten", 0, 3, request()));
    }

    @Test
    void textBlocks() throws Exception {
        TextBlock first = new TextBlock();
        TextBlock second = new TextBlock();
        // Index -1 appends the block. The next call, with index 0, replaces it, matching List.set.
        FlowControl.setTextBlock("parteiantrag", 0, -1, first, request());
        FlowControl.setTextBlock("parteiantrag", 0, 0, second, request());
        assertSame(second, FlowControl.getTextBlock("parteiantrag", 0, 0, request()));
        // Part 2 does not exist yet, and the test expects it to be created on demand.
        FlowControl.setTextBlock("amtsanlass", 2, -1, first, request());
        assertSame(first, FlowControl.getTextBlock("amtsanlass", 2, 0, request()));
        FlowControl.deleteTextBlock("amtsanlass", 2, 0, request());
        // After the removal the list is empty. Reading index 0 is expected to surface the list's
        // IndexOutOfBoundsException without wrapping it.
        assertThrows(IndexOutOfBoundsException.class, () -> FlowControl.getTextBlock("amtsanlass", 2, 0, request()));
    }

    @Test
    void unknownLocationIsRefused() {
        // An unknown location, text blocks on address and deleteAddress on eckdaten must each be
        // refused with FlowControlException.
        assertThrows(FlowControlException.class, () -> FlowControl.getPerson("nowhere", 0, 0, request()));
        assertThrows(FlowControlException.class, () -> FlowControl.setTextBlock("address", 0, 0, new TextBlock(), request()));
        assertThrows(FlowControlException.class, () -> FlowControl.deleteAddress("eckdaten", 0, 0, request()));
    }

    @Test
    void clerkAndAuthorityAreSavedInTheWebApp() throws Exception {
        // WEB-INF must exist so that behoerde.xml can be written under the temporary directory.
        Files.createDirectory(webapp_.resolve("WEB-INF"));
        // Index -1 on sachbearbeiter is expected to add a clerk, and behoerde with index 0 to set
        // the authority.
        FlowControl.setPerson("sachbearbeiter", 0, -1, person("Karl", "Referent"), request());
        FlowControl.setPerson("behoerde", 0, 0, person("Land", "Steiermark"), request());

        // The reads go through new request proxies and expect back the names just stored.
        KompNatuerlichePerson clerk = (KompNatuerlichePerson) FlowControl.getPerson("sachbearbeiter", 0, 0, request());
        assertEquals("Karl", clerk.getGivenName());
        assertEquals("Referent", clerk.getFamilyName());
        KompNatuerlichePerson authority = (KompNatuerlichePerson) FlowControl.getPerson("behoerde", 0, 0, request());
        assertEquals("Land", authority.getGivenName());
        assertEquals("Steiermark", authority.getFamilyName());
    }

    @Test
    void unreadableAuthorityDataIsNotOverwritten() throws Exception {
        Path file = Files.createDirectory(webapp_.resolve("WEB-INF")).resolve("behoerde.xml");
        // This content is not a java.beans XML document, so the decoder cannot read authority or
        // clerks from it.
        Files.writeString(file, "not readable");
        // Both writes are expected to fail with FlowControlException.
        assertThrows(FlowControlException.class, () -> FlowControl.setPerson("sachbearbeiter", 0, -1, person("Karl", "Referent"), request()));
        assertThrows(FlowControlException.class, () -> FlowControl.setPerson("behoerde", 0, 0, person("Land", "Steiermark"), request()));
        // The unchanged text shows that nothing was saved after the failed load.
        assertEquals("not readable", Files.readString(file));
    }
}
