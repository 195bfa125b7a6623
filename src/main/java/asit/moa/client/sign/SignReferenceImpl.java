/*
 * Implements SignReference and declares no members of its own.
 */
package asit.moa.client.sign;

public class SignReferenceImpl implements SignReference {
}
