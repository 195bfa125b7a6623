/*
 * Checks that ClientFactory's static getters hand out the expected implementation classes, and
 * that delivery clients are found by a type string. The built-in types mail, robot and moazs are
 * known, while an unknown type raises ClientException and null raises a NullPointerException. A
 * handler registered through an instance is then found by the static getDeliveryClient, which
 * returns the very client object the handler supplies.
 */
package asit.moa.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asit.moa.client.deliver.DeliveryClient;
import asit.moa.client.deliver.DeliveryHandler;
import asit.moa.client.deliver.mail.MailDeliveryClient;
import asit.moa.client.deliver.moazs.MOAZSDeliveryClient;
import asit.moa.client.deliver.robot.RobotDeliveryClient;
import asit.moa.client.exception.ClientException;
import asit.moa.client.sign.CreateSignatureClientImpl;
import asit.moa.client.sign.MetaInfoImpl;
import asit.moa.client.sign.SignReferenceImpl;
import asit.moa.client.sign.SingleSignatureInfoImpl;
import asit.moa.client.status.StatusClientImpl;
import asit.moa.client.verify.VerifySignatureClientImpl;

import org.junit.jupiter.api.Test;

class ClientFactoryTest {
    @Test
    void gettersHandOutTheirTypes() throws Exception {
        assertEquals(CreateSignatureClientImpl.class, ClientFactory.getSignatureClient().getClass());
        assertEquals(StatusClientImpl.class, ClientFactory.getStatusClient().getClass());
        assertEquals(VerifySignatureClientImpl.class, ClientFactory.getVerifySignatureClient().getClass());
        assertEquals(SignReferenceImpl.class, ClientFactory.getSignReference().getClass());
        assertEquals(SingleSignatureInfoImpl.class, ClientFactory.getSingleSignatureInfo().getClass());
        assertEquals(MetaInfoImpl.class, ClientFactory.getMetaInfo("text/xml", "Bescheid").getClass());
    }

    @Test
    void deliveryClientsAreFoundByType() throws Exception {
        assertTrue(ClientFactory.getDeliveryClient("mail") instanceof MailDeliveryClient);
        assertTrue(ClientFactory.getDeliveryClient("robot") instanceof RobotDeliveryClient);
        assertTrue(ClientFactory.getDeliveryClient("moazs") instanceof MOAZSDeliveryClient);
        assertThrows(ClientException.class, () -> ClientFactory.getDeliveryClient("fax"));
        assertThrows(NullPointerException.class, () -> ClientFactory.getDeliveryClient(null));

        // An anonymous DeliveryClient, so that the check below can compare identity.
        DeliveryClient client = new DeliveryClient() {
        };
        // Registration goes through a new instance, yet it changes what the static lookup finds,
        // so the "test" type stays registered for the rest of the run.
        new ClientFactory().registerDeliveryHandler(new DeliveryHandler() {
            public String getType() {
                return "test";
            }

            public DeliveryClient getDeliveryClient() {
                return client;
            }
        });
        assertSame(client, ClientFactory.getDeliveryClient("test"));
    }
}
