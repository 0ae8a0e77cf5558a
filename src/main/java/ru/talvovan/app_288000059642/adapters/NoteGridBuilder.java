/*
 * Lays notes out on a grid of sectors, each holding 4 cells of 4 slots, addressed as z (sector), y
 * (cell) and x (slot). There are two parallel paths: placeNote works on catalog ColorElements,
 * placeEntry works on NoteItems. Both write a note at its stored position. If that slot is taken,
 * the occupant is pushed one slot forward, wrapping x into the next y and y into the next sector,
 * and sectors are added as needed. The final position is written back to each item. The static
 * count is shared by refresh, sortAndPlace and placeNote.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.ColorElement;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class NoteGridBuilder {
	/**
	 * Incremented once for each position setter that returns true inside placeNote; refresh sets
	 * it to 0 before its pass.
	 */
	public static int count = 0;
	
	public static class Cell {
		/**
		 * Indexed by x and holding either a NoteItem or a ColorElement; null marks a free slot.
		 */
		public Object[] slots = new Object[4];
		/**
		 * Joins the four slot texts with " - ". An object of any other type prints as
		 * id=-1,name="null".
		 */
		public String describe() {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<4; i++) {
				if (i != 0) sb.append(" - ");
				String g = "*empty*";
				if (slots[i] != null) {
					String s = null;
					int noteId = -1;
					if (slots[i] instanceof NoteItem) {
						s = ((NoteItem)slots[i]).noteName;
						noteId = ((NoteItem)slots[i]).noteId;
					} else
					if (slots[i] instanceof ColorElement) {
						s = ((ColorElement)slots[i]).getCaption();
						noteId = ((ColorElement)slots[i]).getId();
					}
					g = String.format("id=%d,name=\"%s\"", noteId, s);
				}
				sb.append(g);
			}
			return sb.toString();
		}
	} // class Cell
	
	public static class Sector {
		/**
		 * Indexed by y, so one sector offers 16 positions.
		 */
		public Cell[] cells;
		/**
		 * Set to 0..3 only for the four starting sectors; sectors added while cascading keep 0.
		 */
		public int index;
		public Sector() {
			cells = new Cell[4];
			for (int i=0; i<4; i++) cells[i] = new Cell();
		}
		public String describe() {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<4; i++) {
				sb.append(String.format("\r\n%s", cells[i].describe()));
			}
			return sb.toString();
		}
	}
	
	/**
	 * Deleted notes are left out. An invalid position falls back to (0,0,0). A note already in the
	 * target slot is cleared and moved one slot forward, cascading as needed, before this one takes
	 * the slot.
	 */
	private static List<Sector> placeNote(Element.ColorElement note, List<Sector> sectors) {
		return note != null ? placeNote(note, sectors, note.posZ, note.posY, note.posX) : sectors;
	}

	/**
	 * The occupant is placed first, and only then does this note take the slot. Example: a note
	 * aimed at the occupied (0,3,3) sends the occupant to x2=4→0, y2=4→0, z2=1, so it lands at
	 * (1,0,0), creating sector 1 if needed. The recursion stops at the first free slot.
	 */
	private static List<Sector> placeNote(Element.ColorElement note, List<Sector> sectors, int z, int y, int x) {
		if (note != null) {
			if (note.isState1()) return sectors;
			if (!isValidPosition(z, y, x)) {
				z = 0;
				y = 0;
				x = 0;
			}
			// Grows the list until index z exists; with 4 sectors and z=5, two sectors are added.
			while (sectors.size()-1 < z) {
				sectors.add(new Sector());
			}
			Sector sect = sectors.get(z);
			if (isOccupied(sect, y, x)) {
				ColorElement note2 = (ColorElement)sect.cells[y].slots[x];
				int x2 = x + 1;
				int y2 = y;
				int z2 = z;
				if (x2 > 3) {
					x2 = 0;
					y2 = y + 1;
				}
				if (y2 > 3) {
					y2 = 0;
					z2++;
				}
				sectors.get(z).cells[y].slots[x] = null;
				sectors = placeNote(note2, sectors, z2, y2, x2);
			}
			sectors.get(z).cells[y].slots[x] = note;
			// Each setter that returns true adds one to count.
			if (note.setPosZ(z)) count++;
			if (note.setPosY(y)) count++;
			if (note.setPosX(x)) count++;
		}
		return sectors;
	}
	
	/**
	 * Walks every element of catalog -11. For each NoteElement it collects the child ColorElements
	 * that are not isState1 and lays them out with sortAndPlace, so each note's children get their
	 * own grid.
	 */
	public static void refresh() {
		ObjectStore.getObject(NetworkCodes.code(3, 69));
		ElementRegistry catNotes = Catalog.getCatalog(-11);
		count = 0;
		if (catNotes != null) {
			ArrayList<Element> allNotes = new ArrayList<>();
			catNotes.addAllTo(allNotes);
			for (int i=0, l=allNotes.size(); i<l; i++) {
				Element note = allNotes.get(i);
				if (note instanceof Element.NoteElement) {
					List<ColorElement> checklistItems = new ArrayList<>();
					for (Element checklistItem: note.getChildLinks().snapshot()) {
						if (
							(checklistItem instanceof Element.ColorElement) &&
							!checklistItem.isState1()
						) {
							checklistItems.add((Element.ColorElement)(checklistItem));
						}
					}
					sortAndPlace(checklistItems);
				}
			}
		}
		if (count > 0) {
			count = 0;
		}
	}
	
	/**
	 * The grid is local and is dropped on return; only the positions written into the elements
	 * remain.
	 */
	public static void sortAndPlace(List<ColorElement> notes) {
		if (notes == null) return;
		if (notes.size() == 0) return;
		List<Sector> sectors = new ArrayList<>();
		for (int i=0; i<4; i++) {
			Sector s = new Sector();
			s.index = i;
			sectors.add(s);
		}
		if (notes != null) {
			if (notes.size() > 0) {
				Collections.sort(notes, new Comparator<ColorElement>() {
						@Override
						public int compare(ColorElement one, ColorElement two) {
							return (one == null && two == null) ? 0 :
								(two == null ? -1 :
									(one == null ? 1 :
										one.getId() - two.getId()
									)
								);
						}
					}
				);
				// Placement follows ascending id, so a later, higher id pushes an earlier one
				// forward. Example: ids 3 and 7 both at (0,0,0) end with 7 at (0,0,0) and 3 at
				// (0,0,1).
				for (int i=0, l=notes.size(); i<l; i++) {
					ColorElement note = notes.get(i);
					if (note != null) {
						if (note.isState1()) continue;
						sectors = placeNote(note, sectors);
					}
				}
			}
		}
	}
	
	/**
	 * Places the items in list order, without sorting, at each item's own sector/row/column. It
	 * logs every sector under tag "NDP" and returns the grid.
	 */
	public static ArrayList<Sector> layoutNotes(List<NoteItem> notes) {
		ArrayList<NoteGridBuilder.Sector> sectors = new ArrayList<>();
		for (int i=0; i<4; i++) {
			NoteGridBuilder.Sector s = new NoteGridBuilder.Sector();
			s.index = i;
			sectors.add(s);
		}
		if (notes != null) {
			if (notes.size() > 0) {
				for (NoteItem note: notes) {
					if (note.note.isState1()) continue;
					sectors = NoteGridBuilder.placeEntry(note, sectors, note.sector, note.row, note.column);
				}
			}
		}
		for (int i=0; i<sectors.size(); i++) {
			AppLogger.logInfo("NDP", ">sector "+String.valueOf(i));
			AppLogger.logInfo("NDP", sectors.get(i).describe());
			AppLogger.logInfo("NDP", "<sector "+String.valueOf(i));
		}
		return sectors;
	}
	
	/**
	 * Only y and x have an upper bound of 3; z may be any non-negative sector index.
	 */
	private static boolean isValidPosition(int z, int y, int x) {
		return !(
			(z < 0) || (y < 0) || (x < 0) || (y > 3) || (x > 3));
	}
	
	/**
	 * A null sector or an out-of-range y or x counts as free.
	 */
	private static boolean isOccupied(Sector sector, int y, int x) {
		return !((sector == null) || (y < 0) || (x < 0) || (y > 3) || (x > 3) ||
			( (sector.cells[y] == null) || (sector.cells[y].slots[x] == null) ));
	}
	
	/**
	 * Uses the same cascade as placeNote, but a displaced item is placed even if its element is
	 * isState1, and count is never touched.
	 */
	private static ArrayList<Sector> placeEntry(NoteItem note, ArrayList<Sector> sectors, int z, int y, int x) {
		if (note != null) {
			if (!isValidPosition(z, y, x)) {
				z = 0;
				y = 0;
				x = 0;
			}
			while (sectors.size()-1 < z) {
				Sector s = new Sector();
				sectors.add(s);
			}
			Sector sect = sectors.get(z);
			if (isOccupied(sect, y, x)) {
				NoteItem note2 = (NoteItem)sect.cells[y].slots[x];
				// move the displaced entry one slot forward
				int x2 = x + 1;
				int y2 = y;
				if (x2 > 3) {
					x2 = 0;
					y2 = y + 1;
				}
				int z2 = z;
				if (y2 > 3) {
					y2 = 0;
					z2++;
				}
				sectors.get(z).cells[y].slots[x] = null;
				sectors = placeEntry(note2, sectors, z2, y2, x2);
			}
			sectors.get(z).cells[y].slots[x] = note;
			note.sector = z;
			note.row = y;
			note.column = x;
			// The element's position mirrors the item's; the setter results are ignored here.
			Element.ColorElement el = note.note;
			if (el != null) {
				el.setPosZ(z);
				el.setPosY(y);
				el.setPosX(x);
			}
		}
		return sectors;
	}
	
}
