/*
 * Reports type robot and hands out a new RobotDeliveryClient on every getDeliveryClient call.
 */
package asit.moa.client.deliver.robot;

import asit.moa.client.deliver.DeliveryClient;
import asit.moa.client.deliver.DeliveryHandler;

public class RobotDeliveryHandler implements DeliveryHandler {
	public String getType() {
		return "robot";
	}

	public DeliveryClient getDeliveryClient() {
		return new RobotDeliveryClient();
	}
}
