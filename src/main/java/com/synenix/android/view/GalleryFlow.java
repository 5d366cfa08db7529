/*
 * Applies a camera transform to each child as the Gallery draws it.
 * setStaticTransformationsEnabled is what makes the parent call getChildStaticTransformation for
 * every child.
 */
package com.synenix.android.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A cover-flow Gallery: items turn away and shrink the farther they are from the centre.
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	private static final int MAX_ROTATION = 60;
	private static final int MAX_ZOOM = -120;
	private final Camera camera = new Camera();

	public GalleryFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// offset is how many child widths the child sits from the centre, clamped to -1..1; a
		// zero-width child gets offset 0 and is drawn flat.
		float offset = child.getWidth() == 0 ? 0
				: Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / child.getWidth()));
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// save and restore keep the one shared camera unchanged from one child to the next.
		camera.save();
		// -MAX_ZOOM is positive, so off-centre items move away from the viewer: offset 0.5 pushes
		// back 60 units and turns 30 degrees.
		camera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
		camera.rotateY(MAX_ROTATION * offset);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the child's centre to the origin before the camera matrix, and back after it,
		// makes the turn and zoom happen about the centre rather than the top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
