/*
 * Reports type moazs and hands out a new MOAZSDeliveryClient on every getDeliveryClient call.
 */
package asit.moa.client.deliver.moazs;

import asit.moa.client.deliver.DeliveryClient;
import asit.moa.client.deliver.DeliveryHandler;

public class MOAZSDeliveryHandler implements DeliveryHandler {
	public String getType() {
		return "moazs";
	}

	public DeliveryClient getDeliveryClient() {
		return new MOAZSDeliveryClient();
	}
}
