/*
 * MOAZS delivery client with no members; MOAZSDeliveryHandler creates new instances.
 */
package asit.moa.client.deliver.moazs;

import asit.moa.client.deliver.DeliveryClient;

public class MOAZSDeliveryClient implements DeliveryClient {
}
