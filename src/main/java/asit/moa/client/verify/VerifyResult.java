/*
 * Holds one verification answer: the signer certificate's subject and issuer as IAIK Name objects,
 * the issuer serial, whether the certificate is qualified, and the codes of the signature check
 * and the certificate check. VerifySignatureClientImpl.sendVerifyRequest fills every field through
 * the constructor, and there are no setters.
 */
package asit.moa.client.verify;

import iaik.asn1.structures.Name;

import java.math.BigInteger;

/**
 * What the signature server answered to a verify request. A check code of 0 means valid.
 */
public class VerifyResult {
	private Name subjectName_;
	private Name issuerName_;
	private BigInteger issuerSerial_;
	/**
	 * True whenever the server's answer contains a QualifiedCertificate element, whatever that
	 * element holds.
	 */
	private boolean qualifiedCertificate_;
	/**
	 * Parsed from the Code element inside SignatureCheck; the certificate code below comes from
	 * CertificateCheck.
	 */
	private int signatureCheckCode_;
	private int certificateCheckCode_;

	public VerifyResult(Name subjectName, Name issuerName, BigInteger issuerSerial, boolean qualifiedCertificate,
			int signatureCheckCode, int certificateCheckCode) {
		subjectName_ = subjectName;
		issuerName_ = issuerName;
		issuerSerial_ = issuerSerial;
		qualifiedCertificate_ = qualifiedCertificate;
		signatureCheckCode_ = signatureCheckCode;
		certificateCheckCode_ = certificateCheckCode;
	}

	public Name getSubjectName() {
		return subjectName_;
	}

	public Name getIssuerName() {
		return issuerName_;
	}

	public BigInteger getIssuerSerial() {
		return issuerSerial_;
	}

	public boolean isQualifiedCertificate() {
		return qualifiedCertificate_;
	}

	public int getSignatureCheckCode() {
		return signatureCheckCode_;
	}

	public int getCertificateCheckCode() {
		return certificateCheckCode_;
	}
}
