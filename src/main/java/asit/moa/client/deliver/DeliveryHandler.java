package asit.moa.client.deliver;

/**
 * Hands out the delivery clients of one type; ClientFactory registers handlers by their type.
 */
public interface DeliveryHandler {
	String getType();

	DeliveryClient getDeliveryClient();
}
