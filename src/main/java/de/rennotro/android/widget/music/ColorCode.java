/*
 * Holds a named palette read from the "color" children of an XML element and maps a MIDI velocity
 * to a color value plus flags. loadColors fills the entries in document order, and
 * getColorForVelocity then picks one, so colors must be loaded before any lookup.
 */
package de.rennotro.android.widget.music;

import de.rennotro.cs.MidiMapIO;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ColorCode {
	
	/**
	 * pair holds {value, flags}; getColorForVelocity returns this same array, not a new one.
	 */
	private class ColorEntry {
		private int[] pair = new int[2];
		private int value, velocity, flags;
		private ColorEntry(int value, int velocity, int flags) {
			this.value = value;
			this.velocity = velocity;
			this.flags = flags;
			pair[0] = value;
			pair[1] = flags;
		}
	}
	
	private ColorEntry[] colors;
	private int id;
	private Element element;
	private String name = "Unnamed Colorcode";
	
	public ColorCode(int id, Element element, int index) {
		this.id = id;
		this.element = element;
		name = (this.element.hasAttribute("name")) ? this.element.getAttribute("name") : "User "+Integer.toString(index+1);
	}
	
	/**
	 * Fills the first empty slot and drops the entry once the array is full; loadColors allocates
	 * exactly one slot per color element.
	 */
	public void addColor(int value, int velocity, int flags) {
		ColorEntry cpu = new ColorEntry(value, velocity, flags);
		int count=0;
		while(count < colors.length) {
			if(colors[count] == null) break;
			count++;
		}
		if(count >= colors.length) return;
		colors[count] = cpu;
	}
	
	/** A code in use gets its colors loaded. */
	public void markUsed() { loadColors(); }

	public void loadColors() {
		if(element == null) return;
		NodeList nl = element.getElementsByTagName("color");
		// Entries are rebuilt only when there are none yet or the count of color elements has
		// changed.
		if(colors == null || colors.length != nl.getLength()) {
			Element cpe;
			colors = new ColorEntry[nl.getLength()];
			int colorValue, currentVel=0, vel, flags=0;
			for(int i=0;i<nl.getLength();i++) {
				cpe = (Element)nl.item(i);
				// The text after the first 'x' is read as hex through a long, so values above
				// 0x7FFFFFFF become negative ints; with no 'x', the whole string is parsed.
				colorValue = (int)Long.parseLong(cpe.getAttribute("value").substring(cpe.getAttribute("value").indexOf("x")+1), 16);
				// entries without an explicit velocity continue counting from the last one
				if(cpe.hasAttribute("velocity")) {
					vel = MidiMapIO.getIntAttribute(cpe, "velocity");
					// Example: velocity 10 followed by two entries without one gives 10, 11, 12.
					currentVel = vel+1;
				}
				else {
					vel = currentVel;
					currentVel++;
				}
				if(cpe.hasAttribute("flags")) {
					flags = MidiMapIO.getIntAttribute(cpe,"flags");
				}
				else flags = 0;
				if(cpe.hasAttribute("blink")) {
					// blink="true" adds bit 0x1 to any flags attribute.
					if(cpe.getAttribute("blink").equalsIgnoreCase("true")) flags |=0x1;
				}
				addColor(colorValue, vel, flags);
				
			}
		}
	}

	@Override
	public String toString() {
		if(colors == null) loadColors();
		StringBuffer sb = new StringBuffer();
		sb.append("ColorCode id: "+id+", name: "+name+"\n");
		for(int i=0;i<colors.length;i++) {
			sb.append("   "+Long.toHexString(((long)colors[i].value)&0xFFFFFFFFL)+" "+colors[i].velocity+" "+colors[i].flags);
			if(i<colors.length-1) sb.append("\n");
		}
		return sb.toString();
	}
	
	public int[] getColorForVelocity(int velocity) {
		if(colors.length == 0) return new int[]{0, 0};
		for(int i=0;i<colors.length-1;i++) {
			// Entry i covers velocities from its own up to, but not including, the next one's.
			// With entries 10, 11, 12, velocity 11 gets the second pair, and any velocity that
			// matches no range, even one below the first, gets the last pair.
			if(velocity>=colors[i].velocity && velocity<colors[i+1].velocity) return colors[i].pair;
		}
		return colors[colors.length-1].pair;
	}
	
	public String getName() {
		return name;
	}
}
