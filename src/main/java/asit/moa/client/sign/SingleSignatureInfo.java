/*
 * Interface for single-signature information; declares no methods of its own.
 */
package asit.moa.client.sign;

public interface SingleSignatureInfo {
}
