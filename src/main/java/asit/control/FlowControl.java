/*
 * Static helpers that read and change parts of the Bescheid stored in the HTTP session under
 * "Bescheid", choosing the target by a location string matched case-insensitively: the addressee,
 * a party or text block of a Spruchteil picked by the first index, or an entry of the
 * getBWeitereEckDaten list. The behoerde and sachbearbeiter locations, accepted only by getPerson
 * and setPerson, bypass the session: each call builds a Behoerde, loads its defaults from the
 * servlet context and, on writes, saves it with saveAll. Setters mostly replace at a non-negative
 * index and append otherwise, and an unsupported location throws FlowControlException.
 */
package asit.control;

import asit.bescheid.Bescheid;
import asit.bescheid.TextBlock;
import asit.common.LogFactory;
import asit.moa.client.deliver.address.AbstractPerson;
import asit.moa.client.deliver.address.Adressat;
import asit.moa.client.deliver.address.Behoerde;
import asit.moa.client.deliver.address.KompNatuerlichePerson;
import asit.moa.client.deliver.address.KompPostalAddress;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class FlowControl {
    public static Logger log_ = LogFactory.getLogger(FlowControl.class.getName());
    /**
     * Never hands back null for address, parteiantrag or eckdaten: a missing party yields a fresh
     * KompNatuerlichePerson, and a null person is replaced the same way at the end. For
     * sachbearbeiter the list element at index is cast to KompNatuerlichePerson; if loading or
     * that cast fails, the trace is printed and control falls through to the empty-person
     * fallback. For behoerde the result of getBehoerde is returned as loaded.
     */
    public static AbstractPerson getPerson(String location, int mainLocation, int index, HttpServletRequest request) throws FlowControlException {
        Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
        AbstractPerson person = null;
        if ("address".equalsIgnoreCase(location)) {
            person = bescheid.getBAdressat().getPerson();
        } else if  ("parteiantrag".equalsIgnoreCase(location)) {
            
            if (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null) {
                return new KompNatuerlichePerson();
            }
            person = bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index).getPerson();
            
            
            
        } else if ("eckdaten".equalsIgnoreCase(location)) {
            // get expects index inside the list bounds; unlike the setters, no entry is created
            // here.
            Adressat adr = bescheid.getBWeitereEckDaten().get(index);
            person = adr.getPerson();
        } else if ("sachbearbeiter".equalsIgnoreCase(location)) {
        	try {
				Behoerde behoerde = new Behoerde();
				behoerde.loadDefaults(request.getSession().getServletContext());
				return (KompNatuerlichePerson) behoerde.getSachbearbeiter().get(index);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        } else if ("behoerde".equalsIgnoreCase(location)) {
        	try {
				Behoerde behoerde = new Behoerde();
				behoerde.loadDefaults(request.getSession().getServletContext());
				return behoerde.getBehoerde();
        	} catch (Exception e) {
				e.printStackTrace();
			}
        } else  {
            throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
        }
        if (person==null) person = new KompNatuerlichePerson();
        return person;
    }
    
    /**
     * Same lookup scheme as getPerson, but only address, parteiantrag and eckdaten are accepted,
     * so sachbearbeiter and behoerde throw here. Missing parties and null addresses give an empty
     * KompPostalAddress.
     */
    public static KompPostalAddress getPostalAddress(String location, int mainLocation, int index, HttpServletRequest request) throws FlowControlException {
        Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
        KompPostalAddress address = null;
        if ("address".equalsIgnoreCase(location)) {
            address = bescheid.getBAdressat().getPostAddress();
        } else if  ("parteiantrag".equalsIgnoreCase(location)) {
            
            if (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null) {
                return new KompPostalAddress();
            }
            
            
            address = bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index).getPostAddress();
            
            
            
        } else if ("eckdaten".equalsIgnoreCase(location)) {
            Adressat adr = bescheid.getBWeitereEckDaten().get(index);
            address = adr.getPostAddress();
        } else  {
            throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
        }
        if (address==null) address = new KompPostalAddress();
        
        return address;
    }
    
    /**
     * Session locations change the Bescheid objects directly, while behoerde and sachbearbeiter
     * persist a freshly loaded Behoerde through saveAll, so those edits do not touch the session.
     */
    public static void setPerson(String location, int mainLocation, int index, AbstractPerson person, HttpServletRequest request) throws FlowControlException {
        Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
        log_.debug("Ok saving person in: "+location);
        if ("address".equalsIgnoreCase(location)) {
            bescheid.getBAdressat().setPerson(person);
        } else if  ("parteiantrag".equalsIgnoreCase(location)) {
            
            
            // When getParteienAntragPartei returns null, an empty Adressat is appended with "" as
            // first argument and index is moved to the new last position, e.g. with two parties it
            // becomes 2, so the person lands in the new entry.
            if (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null) {
                bescheid.getSpruchteil(mainLocation).addParteienAntragPartei("" , new Adressat());
                index=bescheid.getSpruchteil(mainLocation).getParteienAntragParteien().size()-1;
            }
            bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index).setPerson(person);
        } else if ("eckdaten".equalsIgnoreCase(location)) {
            // A negative or out-of-range index appends a new Adressat holding the person instead
            // of failing; e.g. index -1 on a list of three adds a fourth entry.
            Adressat adr = index>=0 && index < bescheid.getBWeitereEckDaten().size() ? bescheid.getBWeitereEckDaten().get(index) : null;
            if (adr==null) {
                adr = new Adressat();
                adr.setPerson(person);
                bescheid.getBWeitereEckDaten().add(adr);
            } else {
                adr.setPerson(person);
            }
        } else if ("sachbearbeiter".equalsIgnoreCase(location)) {
        	
        	Behoerde b = new Behoerde(); 
        	try {
            	b.loadDefaults(request.getSession().getServletContext());
        	} catch (Exception e) {
				throw new FlowControlException("Fehler beim Laden der Behoerde", String.valueOf(e));
			}
        	log_.debug("fuege sachbearbeiter hinzu");
        	// A non-negative index replaces that list element and must lie inside the list; a
        	// negative one appends.
        	if (index>=0)
        		b.getSachbearbeiter().set(index,person);
        	else
        		b.getSachbearbeiter().add(person);
        	log_.debug("anzahl: " + b.getSachbearbeiter().size());
        	
        	log_.debug("Schreibe hinaus");
        	// saveAll runs outside the try, so in this branch only a failing loadDefaults is
        	// wrapped into FlowControlException.
        	b.saveAll();
        } else if ("behoerde".equalsIgnoreCase(location)) {
        	
        	Behoerde behoerde = new Behoerde(); 
        	try {
            	behoerde.loadDefaults(request.getSession().getServletContext());
            	// copyProperties copies the readable properties of person onto the loaded
            	// authority object itself, so saveAll writes the updated values; any exception
            	// from loading, copying or saving becomes a FlowControlException carrying the
            	// exception's text.
            	BeanUtils.copyProperties(behoerde.getBehoerde(), person);
            	behoerde.saveAll();
        	} catch (Exception e) {
				throw new FlowControlException("Fehler beim Speichern der Behoerde", String.valueOf(e));
			}        	
        } else {
            throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
        }
    }
    
    /**
     * Mirrors setPerson for the three session locations only; behoerde and sachbearbeiter have no
     * branch here and throw.
     */
    public static void setPostalAddress(String location, int mainLocation, int index, KompPostalAddress address, HttpServletRequest request) throws FlowControlException {
        Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");

        log_.debug("Ok saving person in: "+location);
        if ("address".equalsIgnoreCase(location)) {
            bescheid.getBAdressat().setPostAddress(address);
        } else if  ("parteiantrag".equalsIgnoreCase(location)) {
            log_.debug("Spruchteil "+mainLocation+": " + (bescheid.getSpruchteil(mainLocation)==null));
            log_.debug("Partei "+index+": " + (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null));
            
            // Same append-and-redirect step as in setPerson: a missing party is created first so
            // setPostAddress has a target.
            if (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null) {
                log_.debug("Create new partei");
                bescheid.getSpruchteil(mainLocation).addParteienAntragPartei("" , new Adressat());
                index=bescheid.getSpruchteil(mainLocation).getParteienAntragParteien().size()-1;
            }
            log_.debug("Partei "+index+": " + (bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index)==null));
            
            bescheid.getSpruchteil(mainLocation).getParteienAntragPartei(index).setPostAddress(address);
        } else if ("eckdaten".equalsIgnoreCase(location)) {
            // A new entry is appended at the end rather than placed at index; e.g. index 7 on a
            // list of two adds the address as the third entry.
            if (index>=0) {
                Adressat adr = index < bescheid.getBWeitereEckDaten().size() ? bescheid.getBWeitereEckDaten().get(index) : null;
                if (adr==null) {
                    adr = new Adressat();
                    adr.setPostAddress(address);
                    bescheid.getBWeitereEckDaten().add(adr);
                } else {
                    adr.setPostAddress(address);
                }
            } else {
				Adressat adr = new Adressat();
				adr.setPostAddress(address);
				bescheid.getBWeitereEckDaten().add(adr);
            }
        } else {
            throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
        }
    }

	/**
	 * A non-negative index goes to the set method for that position in the Spruchteil chosen by
	 * locationIndex, a negative one to the add method; only parteiantrag and amtsanlass are valid.
	 */
	public static void setTextBlock(String location, int locationIndex, int index, TextBlock block,
		     HttpServletRequest request) throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			 if (index>=0) {
				log_.debug("Hinzufuegen von textblock in parteiantrag: locationindex = "+locationIndex+" index = "+index);
				bescheid.getSpruchteil(locationIndex).setParteienAntragTextBlock(index, block);
			} else {
				log_.debug("Hinzufuegen von textblock in parteiantrag: locationindex = "+locationIndex+" index = "+index);
				bescheid.getSpruchteil(locationIndex).addParteienAntragTextBlock(block);
			}
		 } else if ("amtsanlass".equalsIgnoreCase(location)) {
			 if (index>=0) {
				bescheid.getSpruchteil(locationIndex).setAmtsanlassTextBlock(index,block);
			 } else {
				bescheid.getSpruchteil(locationIndex).addAmtsanlassTextBlock(block);
			 }
		 } else {
			throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
		}
	 }

	/**
	 * Installs adressat itself only where nothing exists yet; an existing entry keeps its data and
	 * just receives the internet address and phone number copied at the end.
	 */
	public static void setAdressat(String location, int locationIndex, int index, Adressat adressat, 
			HttpServletRequest request) throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 Adressat adr=null;
		 log_.debug("Setting adressat: locationIndex = "+locationIndex + " index= "+index);
		 log_.debug("location="+location);
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			if (index>=0) adr = bescheid.getSpruchteil(locationIndex).getParteienAntragPartei(index);
			// A negative index, or no party at index, appends adressat itself as a new party.
			if (index<0 || adr==null) {
				 adr = adressat;
				 bescheid.getSpruchteil(locationIndex).addParteienAntragPartei(null,adr);
	 		}
		} else if ("address".equalsIgnoreCase(location)) {
			if (index>=0) adr=bescheid.getBAdressat();
			if (index<0  || adr==null) {
				adr = adressat;
				bescheid.setBAdressat(adr);
			}
		} else if ("eckdaten".equalsIgnoreCase(location)) {
			// Either the entry at an in-range index is reused or an empty Adressat is appended.
			// For a negative index that placeholder is then swapped for adressat at the last
			// position; for an index at or past the end the empty placeholder stays and only gets
			// the two copied fields. E.g. with two entries, index -1 stores adressat as entry 2,
			// while index 5 stores a blank entry 2.
			if (index>=0 && index < bescheid.getBWeitereEckDaten().size()) {
				adr = bescheid.getBWeitereEckDaten().get(index);	
			} else {
				adr = new Adressat();
				bescheid.getBWeitereEckDaten().add(adr);
			}
			if (index<0 || adr==null) {
				 adr = adressat;
				 bescheid.getBWeitereEckDaten().set(index<0 ? bescheid.getBWeitereEckDaten().size()-1 : index,adr);
	 		}
		} else {
			throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
		}
		// Runs for every accepted location; when adr is adressat itself these copies change
		// nothing.
		adr.setAInternetAdress(adressat.getAInternetAdress());
		adr.setATelefonnummer(adressat.getATelefonnummer());
	}
	/**
	 * Returns the stored entry without substituting empties, so parteiantrag or address may yield
	 * null. For eckdaten an index at or past the end appends a new blank Adressat to the session
	 * list and returns it, so this read can grow the list; a negative index reaches get and must
	 * not be passed.
	 */
	public static Adressat getAdressat(String location, int locationIndex, int index, HttpServletRequest request) throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 Adressat adr=null;
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			 return bescheid.getSpruchteil(locationIndex).getParteienAntragPartei(index);
		 } else if ("address".equalsIgnoreCase(location)) {
			 return bescheid.getBAdressat();
		 } else if ("eckdaten".equalsIgnoreCase(location)){
			 if (index<bescheid.getBWeitereEckDaten().size())
		 		return bescheid.getBWeitereEckDaten().get(index);
			 Adressat adressat = new Adressat();
			 bescheid.getBWeitereEckDaten().add(adressat);
			 return adressat;
		 }
		throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
	}

	/**
	 * Plain lookup in the Spruchteil chosen by locationIndex; no default is substituted for a
	 * missing block.
	 */
	public static TextBlock getTextBlock(String location, int locationIndex, int index, 
			HttpServletRequest request)  throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			 return bescheid.getSpruchteil(locationIndex).getParteienAntragTextBlock(index);
		 } else if ("amtsanlass".equalsIgnoreCase(location)) {
			 return bescheid.getSpruchteil(locationIndex).getAmtsanlassTextBlock(index);
		 } else {
			throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
		 }
	}

	/**
	 * Removes by position from the Spruchteil's parteiantrag or amtsanlass text blocks; other
	 * locations throw.
	 */
	public static void deleteTextBlock(String location, int locationIndex, int index,  
			HttpServletRequest request) throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			 bescheid.getSpruchteil(locationIndex).removeParteienAntragTextBlock(index);
		 } else if ("amtsanlass".equalsIgnoreCase(location)) {
			 bescheid.getSpruchteil(locationIndex).removeAmtsanlassTextBlock(index);
		 } else {
			throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
		 }
	} 

	/**
	 * Only parties of a Spruchteil can be removed; address and eckdaten entries cannot be deleted
	 * here and throw like any unknown location.
	 */
	public static void deleteAddress(String location, int locationIndex, int index,  
			HttpServletRequest request) throws FlowControlException {
		 Bescheid bescheid =(Bescheid) request.getSession().getAttribute("Bescheid");
		 if ("parteiantrag".equalsIgnoreCase(location)) {
			 bescheid.getSpruchteil(locationIndex).removeParteienAntragPartei(index); 
		 } else {
			throw new FlowControlException("Ung\ufffd\ufffd\ufffdltige Location Angabe","Der \"location\" Parameter in der Anfrage enth\ufffd\ufffd\ufffdlt einen ung\ufffd\ufffd\ufffdltigen Wert.");
		 }
	} 
}
