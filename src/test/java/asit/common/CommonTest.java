/*
 * Checks BufferDataSource over a BinaryDocument and Utils.checkBase64Signature. The data source
 * must return the full bytes on every getInputStream call and pass through the file name and MIME
 * type. The Base64 check must accept a value split by CRLF and reject one with characters outside
 * the alphabet.
 */
package asit.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import asit.moa.client.deliver.moazs.BinaryDocument;
import asit.moa.client.exception.ClientException;

import org.junit.jupiter.api.Test;

class CommonTest {
    @Test
    void bufferDataSourceHoldsTheDocument() throws Exception {
        // The byte cast to 255 checks that values above 127 survive the round trip.
        byte[] content = { 1, 2, 3, (byte) 255 };
        BufferDataSource source = new BufferDataSource(new BinaryDocument("a.pdf", "application/pdf", content));
        assertArrayEquals(content, source.getInputStream().readAllBytes());
        // A second read must again return everything, so each call must give a fresh stream.
        assertArrayEquals(content, source.getInputStream().readAllBytes());
        assertEquals("a.pdf", source.getName());
        assertEquals("application/pdf", source.getContentType());
    }

    @Test
    void checkBase64SignatureRefusesOtherValues() throws Exception {
        Utils.checkBase64Signature("QUJD\r\nREVG");
        assertThrows(ClientException.class, () -> Utils.checkBase64Signature("not Base64!"));
    }
}
