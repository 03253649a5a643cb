/*
 * Records one drawn stroke as serializable state: its path, color, stroke width, rotation in
 * degrees and effect index.
 */
package com.galtanix.talkingcommon.graphics;

import java.io.Serializable;

public class DrawStep implements Serializable {
	private static final long serialVersionUID = -4222461241202219206L;
	
	public SerializablePath path;
	public int color;
	public float width;
	public float degrees;
	public int effect;
	
	public DrawStep(SerializablePath path, int color, float width, int effect, float degrees) {
		// The step gets its own Path geometry, but the copy shares the source's recorded point
		// list.
		this.path = new SerializablePath(path);
		this.color = color;
		this.degrees = degrees;
		this.effect = effect;
		this.width = width;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the path's points alone; equals is not overridden.
		return path.hashCode();
	}
}
