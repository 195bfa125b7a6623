/*
 * Reports type mail and hands out a new MailDeliveryClient on every getDeliveryClient call.
 */
package asit.moa.client.deliver.mail;

import asit.moa.client.deliver.DeliveryClient;
import asit.moa.client.deliver.DeliveryHandler;

public class MailDeliveryHandler implements DeliveryHandler {
	public String getType() {
		return "mail";
	}

	public DeliveryClient getDeliveryClient() {
		return new MailDeliveryClient();
	}
}
