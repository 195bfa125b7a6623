/*
 * Implements CreateSignatureClient and declares no members of its own.
 */
package asit.moa.client.sign;

public class CreateSignatureClientImpl implements CreateSignatureClient {
}
