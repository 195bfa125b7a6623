/*
 * Implements StatusClient and declares no members of its own.
 */
package asit.moa.client.status;

public class StatusClientImpl implements StatusClient {
}
