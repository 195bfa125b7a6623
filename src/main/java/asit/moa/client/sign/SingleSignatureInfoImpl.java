/*
 * Implements SingleSignatureInfo and declares no members of its own.
 */
package asit.moa.client.sign;

public class SingleSignatureInfoImpl implements SingleSignatureInfo {
}
