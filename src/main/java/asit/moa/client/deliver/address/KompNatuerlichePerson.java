package asit.moa.client.deliver.address;

/**
 * A natural person, named by given and family name.
 */
public class KompNatuerlichePerson extends AbstractPerson {
	private String givenName_;
	private String familyName_;

	public String getGivenName() {
		return givenName_;
	}

	public void setGivenName(String givenName) {
		givenName_ = givenName;
	}

	public String getFamilyName() {
		return familyName_;
	}

	public void setFamilyName(String familyName) {
		familyName_ = familyName;
	}
}
