/*
 * Keeps one part of a Bescheid as three ordered lists: the parties of the application, the
 * application's text blocks and the official occasion's text blocks. Each list is edited by index
 * through its own get, set, add and remove methods. Bescheid.getSpruchteil creates parts on
 * demand, so a new part starts with all three lists empty.
 */
package asit.bescheid;

import asit.moa.client.deliver.address.Adressat;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a Bescheid: the parties of the application and the text blocks of the application and
 * of the official occasion.
 */
public class Spruchteil {
	private List<Adressat> parteienAntragParteien_ = new ArrayList<Adressat>();
	private List<TextBlock> parteienAntragTextBlocks_ = new ArrayList<TextBlock>();
	private List<TextBlock> amtsanlassTextBlocks_ = new ArrayList<TextBlock>();

	/**
	 * Returns null where there is no party at that index.
	 */
	public Adressat getParteienAntragPartei(int index) {
		// The bounds check turns a negative or too large index into null. The text-block getters
		// do not check, so they throw IndexOutOfBoundsException instead.
		return index >= 0 && index < parteienAntragParteien_.size() ? parteienAntragParteien_.get(index) : null;
	}

	public void addParteienAntragPartei(String name, Adressat partei) {
		parteienAntragParteien_.add(partei);
	}

	public List<Adressat> getParteienAntragParteien() {
		// Returns the live list, so any change a caller makes to it changes this part.
		return parteienAntragParteien_;
	}

	public void removeParteienAntragPartei(int index) {
		// The parties after the removed one move down by one. For example, removing index 0 from
		// [a, b] leaves [b] at index 0.
		parteienAntragParteien_.remove(index);
	}

	public TextBlock getParteienAntragTextBlock(int index) {
		return parteienAntragTextBlocks_.get(index);
	}

	public void setParteienAntragTextBlock(int index, TextBlock block) {
		// Only replaces an existing entry. An index equal to the size or beyond it throws
		// IndexOutOfBoundsException and does not append.
		parteienAntragTextBlocks_.set(index, block);
	}

	public void addParteienAntragTextBlock(TextBlock block) {
		parteienAntragTextBlocks_.add(block);
	}

	public void removeParteienAntragTextBlock(int index) {
		parteienAntragTextBlocks_.remove(index);
	}

	public TextBlock getAmtsanlassTextBlock(int index) {
		return amtsanlassTextBlocks_.get(index);
	}

	public void setAmtsanlassTextBlock(int index, TextBlock block) {
		amtsanlassTextBlocks_.set(index, block);
	}

	public void addAmtsanlassTextBlock(TextBlock block) {
		amtsanlassTextBlocks_.add(block);
	}

	public void removeAmtsanlassTextBlock(int index) {
		amtsanlassTextBlocks_.remove(index);
	}
}
