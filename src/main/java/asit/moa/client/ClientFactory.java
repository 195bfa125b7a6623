/*
 * Creates the MOA client objects and keeps one class-wide table of delivery handlers keyed by
 * their type. Each static getter first builds the singleton on first use, and its constructor
 * registers the mail, robot and MOA-ZS handlers, so the table is filled before any lookup.
 * Signature, status and verify clients and the sign and meta value objects are new instances on
 * each call. Delivery clients come from the handler registered for the requested type.
 */
package asit.moa.client;

import asit.moa.client.deliver.DeliveryClient;
import asit.moa.client.deliver.DeliveryHandler;
import asit.moa.client.deliver.mail.MailDeliveryHandler;
import asit.moa.client.deliver.moazs.MOAZSDeliveryHandler;
import asit.moa.client.deliver.robot.RobotDeliveryHandler;
import asit.moa.client.exception.ClientException;
import asit.moa.client.sign.CreateSignatureClient;
import asit.moa.client.sign.CreateSignatureClientImpl;
import asit.moa.client.sign.MetaInfo;
import asit.moa.client.sign.MetaInfoImpl;
import asit.moa.client.sign.SignReference;
import asit.moa.client.sign.SignReferenceImpl;
import asit.moa.client.sign.SingleSignatureInfo;
import asit.moa.client.sign.SingleSignatureInfoImpl;
import asit.moa.client.status.StatusClient;
import asit.moa.client.status.StatusClientImpl;
import asit.moa.client.verify.VerifySignatureClient;
import asit.moa.client.verify.VerifySignatureClientImpl;

import java.util.Hashtable;

/**
 * Factory for all MOA Clients, implemented as Singleton.
 * 
 * Handles also registration of new delivery handlers.
 * 
 * 
 */
public class ClientFactory
{

    /** Liefert Instance */
    private static ClientFactory instance_ = null;

    /** Liefert delivery_handlers */
    protected static Hashtable deliveryHandlers_ = new Hashtable();

    /**
     * Erzeugt eine neue ClientFactory.
     */
    protected ClientFactory()
    {
        // define core delivers...
        registerDeliveryHandler(new MailDeliveryHandler());
        registerDeliveryHandler(new RobotDeliveryHandler());
        registerDeliveryHandler(new MOAZSDeliveryHandler());

    }

    /**
     * The table is keyed by getType(), so registering a type that is already present replaces the
     * earlier handler. Handlers added this way are visible to every later getDeliveryClient call,
     * because the table is static.
     */
    public synchronized void registerDeliveryHandler(DeliveryHandler handler)
    {

        if (handler == null) {
            throw new NullPointerException("Handler must not be null.");
        }

        // Hashtable rejects null keys and values, so a handler whose getType() returns null fails
        // here with a NullPointerException.
        deliveryHandlers_.put(handler.getType(), handler);
    }

    public static synchronized CreateSignatureClient getSignatureClient() throws ClientException
    {

        // The singleton is built only for its constructor's side effect of registering the core
        // handlers; the returned client does not use the instance.
        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        return new CreateSignatureClientImpl();
    }

    public static synchronized StatusClient getStatusClient() throws ClientException
    {

        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        return new StatusClientImpl();
    }

    public static synchronized VerifySignatureClient getVerifySignatureClient() throws ClientException
    {

        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        return new VerifySignatureClientImpl();
    }

    public static synchronized DeliveryClient getDeliveryClient(String deliverType) throws ClientException
    {

        if (deliverType == null) {
            throw new NullPointerException("DeliveryType must not be null.");
        }

        // Creating the singleton before the lookup ensures the three core handler types are
        // registered on the very first call.
        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        DeliveryHandler handler = (DeliveryHandler) deliveryHandlers_.get(deliverType);
        // An unknown type and a handler that returns no client both lead to the same
        // ClientException below.
        DeliveryClient ret = handler != null ? handler.getDeliveryClient() : null;

        if (ret == null) {
            throw new ClientException("No delivery client of type "
                    + deliverType + " registered.");
        }

        return ret;
    }

    public static synchronized SignReference getSignReference()
    {

        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        return new SignReferenceImpl();
    }

    public static synchronized SingleSignatureInfo getSingleSignatureInfo()
    {

        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        return new SingleSignatureInfoImpl();
    }

    public static synchronized MetaInfo getMetaInfo(String mimeType,
            String description)
    {

        if (instance_ == null) {
            instance_ = new ClientFactory();
        }

        // mimeType and description are handed to MetaInfoImpl without any checks.
        return new MetaInfoImpl(mimeType, description);
    }
}
