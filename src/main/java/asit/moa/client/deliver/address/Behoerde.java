package asit.moa.client.deliver.address;

import jakarta.servlet.ServletContext;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The issuing authority and its clerks, kept in the web app's WEB-INF/behoerde.xml in the
 * java.beans XMLEncoder format.
 */
public class Behoerde {
	private File file_ = null;
	private AbstractPerson behoerde_ = new KompNatuerlichePerson();
	private List<AbstractPerson> sachbearbeiter_ = new ArrayList<AbstractPerson>();

	/**
	 * Reads authority and clerks; a missing file leaves an empty authority and no clerks.
	 */
	@SuppressWarnings("unchecked")
	public void loadDefaults(ServletContext context) throws Exception {
		file_ = new File(context.getRealPath("/WEB-INF/behoerde.xml"));
		if (file_.exists()) {
			try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file_))) {
				behoerde_ = (AbstractPerson) decoder.readObject();
				sachbearbeiter_ = (List<AbstractPerson>) decoder.readObject();
			}
		}
	}

	public void saveAll() {
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file_))) {
			encoder.writeObject(behoerde_);
			encoder.writeObject(sachbearbeiter_);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public AbstractPerson getBehoerde() {
		return behoerde_;
	}

	public List<AbstractPerson> getSachbearbeiter() {
		return sachbearbeiter_;
	}
}
