package com.galtanix.talkingcommon;

import com.galtanix.talkingcommon.graphics.DrawStep;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One emoticon as it is saved: the take, its parts and its strokes.
 */
public class EmoticonData implements Serializable {
	/**
	 * A fixed id keeps saved files readable. Changing it makes every existing .thm file
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	// The quiet amplitude of the take and its samples
	public int qa;
	/**
	 * These defaults make new EmoticonData() a valid emoticon with no take and no strokes.
	 */
	public short[] vb = new short[0];

	public int face;
	public int eyes;
	public int mouth;

	// The strokes, and the view size they were drawn at
	public ArrayList<DrawStep> steps = new ArrayList<DrawStep>();
	/**
	 * 0 means unknown, and fitSteps then leaves the strokes unscaled.
	 */
	public int size;
}
