/*
 * Robot delivery client with no members; RobotDeliveryHandler creates new instances.
 */
package asit.moa.client.deliver.robot;

import asit.moa.client.deliver.DeliveryClient;

public class RobotDeliveryClient implements DeliveryClient {
}
