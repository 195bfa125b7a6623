/*
 * Marker interface with no methods, implemented by the mail, MOAZS and robot clients.
 */
package asit.moa.client.deliver;

public interface DeliveryClient {
}
