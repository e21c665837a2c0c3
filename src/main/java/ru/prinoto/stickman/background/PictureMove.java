/*
 * Holds one picture transform (uniform scale, rotation in degrees and an x/y translation) and
 * turns it into an Android Matrix, a space-separated string or a list of in-between frames. The
 * identity state is scale 1 with zero rotation and translation, which both the constructor and
 * reset set up.
 */
package ru.prinoto.stickman.background;

import android.graphics.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import ru.prinoto.stickman.interpolator.Easing;

public class PictureMove implements Cloneable {
	public float rotate;
	public float[] translate = new float[2];
	public float scale;

	
	public PictureMove() {
		reset();
	}
	
	
	/**
	 * Interpolates each of the four components separately with Easing.make in mode "no", then
	 * reads index 0 through frames of every array, so each array must hold at least frames + 1
	 * values. For example, frames = 2 yields three moves. Each move gets its own translate array.
	 */
	public static List<PictureMove> tween(PictureMove move1, PictureMove move2, int frames) {
		List<PictureMove> lst = new LinkedList<PictureMove>();
		
		float[] scaleEas = Easing.make("no", move1.scale, move2.scale, frames);
		float[] rotEas = Easing.make("no", move1.rotate, move2.rotate, frames);
		float[] tr1Eas = Easing.make("no", move1.translate[0], move2.translate[0], frames);
		float[] tr2Eas = Easing.make("no", move1.translate[1], move2.translate[1], frames);
		
		for (int i = 0; i < frames + 1; i++) {
			PictureMove pu = new PictureMove();
			pu.scale = scaleEas[i];
			pu.rotate = rotEas[i];
			pu.translate = new float[] { tr1Eas[i], tr2Eas[i] };
			lst.add(pu);
		}
		
		return lst;
	}
	
	
	@Override
	public PictureMove clone() throws CloneNotSupportedException {
		super.clone();
		// The copy is built through set on a fresh instance, so the clone never shares the
		// translate array with this object.
		PictureMove pu = new PictureMove();
		pu.set(this);
		return pu;
	}


	/**
	 * Tokens are read in the order serialize writes them: scale, rotation, x, y. Fields are
	 * assigned only after all four parse, so malformed or short input leaves this move unchanged
	 * and only prints the exception.
	 */
	public void deserialize(String s) {
		try {
			Scanner sc = new Scanner(s);
			float scale;
			float rot;
			float tr1;
			float tr2;
			scale = Float.parseFloat(sc.next());
			rot = Float.parseFloat(sc.next());
			tr1 = Float.parseFloat(sc.next());
			tr2 = Float.parseFloat(sc.next());
			this.scale = scale;
			rotate = rot;
			translate[0] = tr1;
			translate[1] = tr2;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean equals(Object obj) {
		PictureMove pu = (PictureMove) obj;
		// Compares exact float values, unlike isZero, which allows a 0.01 tolerance on each
		// component.
		return pu.scale == scale && 
				pu.rotate == rotate &&
				pu.translate[0] == translate[0] &&
				pu.translate[1] == translate[1];
	}

	/**
	 * Удобная обёртка для проверки, что двигать не нужно
	 */
	public boolean isZero() {
		return Math.abs(scale - 1) < 0.01f && 
				Math.abs(translate[0]) < 0.01f &&
				Math.abs(translate[1]) < 0.01f &&
				Math.abs(rotate) < 0.01f;
	}

	public void reset() {
		rotate = 0;
		translate[0] = 0;
		translate[1] = 0;
		scale = 1;
	}

	public String serialize() {
		String res = "";
		// This order must match what deserialize reads.
		res += scale + " ";
		res += rotate + " ";
		res += translate[0] + " ";
		res += translate[1];
		return res;
	}

	public void set(PictureMove move) {
		reset();
		rotate = move.rotate;
		translate[0] = move.translate[0];
		translate[1] = move.translate[1];
		scale = move.scale;
	}

	public void setMoveToMatrix(Matrix matrix) {
		matrix.reset();
		// The order is scale about the origin, then rotate about the origin, then translate, so
		// the translation is in untransformed pixels and is not affected by scale or rotation.
		matrix.setScale(scale, scale);
		matrix.postRotate(rotate);
		matrix.postTranslate(translate[0], translate[1]);
	}

	@Override
	public String toString() {
		String res = "";
		res+= "r: " + rotate + " ";
		res+= "t: " + translate[0] + " " + translate[1] + " ";
		res+= "s:" + scale;
		return res;
	}

}
