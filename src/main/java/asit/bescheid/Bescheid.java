package asit.bescheid;

import asit.moa.client.deliver.address.Adressat;

import java.util.ArrayList;
import java.util.List;

/**
 * The decision document edited through FlowControl: its addressee, its parts and further
 * addressees.
 */
public class Bescheid {
	private Adressat bAdressat_ = new Adressat();
	private List<Spruchteil> spruchteile_ = new ArrayList<Spruchteil>();
	private List<Adressat> bWeitereEckDaten_ = new ArrayList<Adressat>();

	public Adressat getBAdressat() {
		return bAdressat_;
	}

	public void setBAdressat(Adressat bAdressat) {
		bAdressat_ = bAdressat;
	}

	/**
	 * Returns the i-th part, creating the parts up to it when missing.
	 */
	public Spruchteil getSpruchteil(int i) {
		while (spruchteile_.size() <= i) {
			spruchteile_.add(new Spruchteil());
		}
		return spruchteile_.get(i);
	}

	public List<Adressat> getBWeitereEckDaten() {
		return bWeitereEckDaten_;
	}
}
