/*
 * Plain bean for one recipient's person, postal address, internet address and phone number, each
 * read and replaced through its getter and setter. All four start as null and no setter checks its
 * argument, so readers must handle null. Bescheid, Spruchteil and the further-addressee list all
 * hold these objects.
 */
package asit.moa.client.deliver.address;

/**
 * A recipient: person, postal address, internet address and phone number.
 */
public class Adressat {
	private AbstractPerson person_;
	private KompPostalAddress postAddress_;
	private String aInternetAdress_;
	private String aTelefonnummer_;

	public AbstractPerson getPerson() {
		return person_;
	}

	public void setPerson(AbstractPerson person) {
		person_ = person;
	}

	public KompPostalAddress getPostAddress() {
		return postAddress_;
	}

	public void setPostAddress(KompPostalAddress postAddress) {
		postAddress_ = postAddress;
	}

	public String getAInternetAdress() {
		return aInternetAdress_;
	}

	public void setAInternetAdress(String aInternetAdress) {
		aInternetAdress_ = aInternetAdress;
	}

	public String getATelefonnummer() {
		return aTelefonnummer_;
	}

	public void setATelefonnummer(String aTelefonnummer) {
		aTelefonnummer_ = aTelefonnummer;
	}
}
