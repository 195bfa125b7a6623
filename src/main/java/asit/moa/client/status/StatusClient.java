/*
 * Interface for status clients; declares no methods of its own.
 */
package asit.moa.client.status;

public interface StatusClient {
}
