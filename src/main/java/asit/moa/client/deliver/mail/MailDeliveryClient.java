/*
 * Mail delivery client with no members; MailDeliveryHandler creates new instances.
 */
package asit.moa.client.deliver.mail;

import asit.moa.client.deliver.DeliveryClient;

public class MailDeliveryClient implements DeliveryClient {
}
