/*
 * A Path that records its last moveTo point and every quadTo segment, so that the shape can be
 * serialized, rebuilt and rescaled. Only these calls are recorded; other Path operations reach the
 * native path but not the saved state. The point list exists only after reset() or
 * deserialization, so reset() must be called before quadTo, hashCode or rescale.
 */
package com.galtanix.talkingcommon.graphics;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable {
	private static final long serialVersionUID = -1478899550978439171L;
	
	private ArrayList<float[]> ps;
	private float x;
	private float y;
	
	public SerializablePath() {
		super();
	}
	
	public SerializablePath(SerializablePath copyFrom) {
		super(copyFrom);
		// The list is shared, not duplicated, so later quadTo or rescale calls on either path
		// change the other's recorded points.
		ps = copyFrom.ps;
		x = copyFrom.x;
		y = copyFrom.y;
	}
	
	@Override
	public int hashCode() {
		int hash = 0;
		for(float[] f: ps)
			hash = (int)((int)(hash + f[0]) - f[1]);
		return hash;
	}
	
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		// Only the latest start point is kept, so a second moveTo replaces the first one in the
		// saved state.
		this.x = x;
		this.y = y;
	}
	
	@Override
	public void quadTo(float x1, float y1, float x, float y) {
		super.quadTo(x1, y1, x, y);
		ps.add(new float[] {x1, y1, x, y});
	}
	
	/**
	 * The native path is rebuilt through the super methods, so the replay does not append to ps
	 * again. The read order must match writeObject.
	 */
	private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
		this.x = in.readFloat();
		this.y = in.readFloat();
		this.ps = (ArrayList<float[]>)in.readObject();
		
		super.moveTo(x, y);
		for(float[] p: ps)
			super.quadTo(p[0], p[1], p[2], p[3]);
	}
	
	/**
	 * The stored coordinates are scaled in place and the path is replayed; with a factor of 2, a
	 * start of (10,5) becomes (20,10). Copies that share the list see the new points, but their
	 * drawn geometry does not change.
	 */
	public void rescale(float factor) {
		super.reset();
		
		x *= factor;
		y *= factor;
		super.moveTo(x, y);
		for(float[] p: ps) {
			p[0] *= factor;
			p[1] *= factor;
			p[2] *= factor;
			p[3] *= factor;
			super.quadTo(p[0], p[1], p[2], p[3]);
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		// A fresh list replaces the old one, so copies still holding the old list keep their
		// points.
		ps = new ArrayList<float[]>(10);
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Writes x, y and then the point list; readObject reads them back in this same order.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeObject(ps);
	}
}
