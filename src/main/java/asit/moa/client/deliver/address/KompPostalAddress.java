/*
 * Postal address held by Adressat; declares no fields of its own.
 */
package asit.moa.client.deliver.address;

public class KompPostalAddress {
}
