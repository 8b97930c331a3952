/*
 * A ViewBase of kind 11 that, when applied, adds value as a text tag to every party Hero whose
 * level equals typeId.
 */
package unnamed;

import current.RPGMIDlet;

public final class ValueUpdateEffect extends ViewBase {

	public int typeId;
	public int value;

	public ValueUpdateEffect(int typeId, int value) {
		this.typeId = typeId;
		this.value = value;
		kind = 11;
	}

	public final void apply() {
		for(int i = 0, s = RPGMIDlet.instance.partyManager.items.size(); i < s; i++) {
			Hero h = (Hero)RPGMIDlet.instance.partyManager.items.elementAt(i);
			if(h.level == typeId) {
				h.addTag(String.valueOf(value));
			}
		}
	}

}
