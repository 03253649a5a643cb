/*
 * Builds a smiley from separate face, eye, mouth and ring bitmaps chosen by faceIndex, eyesIndex
 * and mouthIndex, which come from SmileyDrawableBase. nextPart and previousPart step one index
 * through its table, skipping zero entries and wrapping at either end, then call the matching
 * update method. That method decodes the resource and scales it by scale, or scales the face to a
 * size by size square. drawSmiley layers the current bitmaps and places the mouth and eyes at
 * heights taken from per-index ratio tables times size. The draw and update methods are
 * synchronized on the same object, so drawSmiley does not run while one of these update methods is
 * swapping a bitmap.
 */
package com.galtanix.talkingsmileyclassic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galtanix.talkingcommon.SmileyDrawableBase;

public class SmileyDrawable extends SmileyDrawableBase
{

    /**
     * Eye height as a fraction of size, indexed by eyesIndex; its 44 entries line up with
     * eyeDrawables and eyeOffsetRatios.
     */
    private static final float[] eyeHeightRatios = new float[]{0.19f, 0.27f, 0.10f, 0.16f, 0.09f,
            0.15f, 0.24f, 0.22f, 0.23f, 0.28f, 0.26f, 0.36f, 0.26f, 0.26f, 0.28f, 0.28f, 0.28f,
            0.28f, 0.25f, 0.26f, 0.29f, 0.41f, 0.06f, 0.27f, 0.26f, 0.30f, 0.24f, 0.26f, 0.23f,
            0.23f, 0.26f, 0.31f, 0.26f, 0.27f, 0.22f, 0.22f, 0.30f, 0.10f, 0.39f, 0.43f, 0.26f,
            0.13f, 0.24f, 0.45f};

    private static final float[] eyeOffsetRatios = new float[]{0.30f, 0.26f, 0.34f, 0.31f, 0.35f,
            0.32f, 0.27f, 0.28f, 0.23f, 0.21f, 0.25f, 0.17f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f,
            0.25f, 0.25f, 0.25f, 0.23f, 0.10f, 0.36f, 0.23f, 0.24f, 0.20f, 0.26f, 0.24f, 0.25f,
            0.25f, 0.23f, 0.23f, 0.22f, 0.23f, 0.28f, 0.28f, 0.20f, 0.36f, 0.07f, 0.07f, 0.24f,
            0.35f, 0.25f, 0.03f};

    // Zero entries are skipped when cycling through the parts
    private static final int[] eyeDrawables = new int[]{R.drawable.eyes1, 0, R.drawable.eyes3, 0,
            R.drawable.eyes5, 0, R.drawable.eyes7, 0, R.drawable.eyes9, 0, R.drawable.eyes11, 0,
            R.drawable.eyes13, 0, R.drawable.eyes15, 0, R.drawable.eyes17, 0, R.drawable.eyes19, 0,
            R.drawable.eyes21, 0, R.drawable.eyes23, 0, R.drawable.eyes25, 0, R.drawable.eyes27, 0,
            R.drawable.eyes29, 0, R.drawable.eyes31, 0, R.drawable.eyes33, 0, R.drawable.eyes35, 0,
            R.drawable.eyes37, 0, R.drawable.eyes39, 0, R.drawable.eyes41, 0, R.drawable.eyes43, 0};

    /**
     * face1 appears at index 0 and again at index 3, where ringDrawables adds a ring, so those two
     * faces differ only by that ring.
     */
    private static final int[] faceDrawables = new int[]{R.drawable.face1, R.drawable.face2,
            R.drawable.face3, R.drawable.face1, R.drawable.face4, R.drawable.face5,
            R.drawable.face6, R.drawable.face7, R.drawable.face8};

    /**
     * Parallel to faceDrawables with nine entries; zero means that face has no ring.
     */
    private static final int[] ringDrawables = new int[]{0, 0, 0, R.drawable.ring, 0, 0, 0, 0, 0};

    private static final int[] closedMouthDrawables = new int[]{R.drawable.mouth1, 0,
            R.drawable.mouth3, 0, R.drawable.mouth5, 0, R.drawable.mouth7, 0, R.drawable.mouth9, 0,
            R.drawable.mouth11, 0, R.drawable.mouth13, 0, R.drawable.mouth15, 0,
            R.drawable.mouth17, 0, R.drawable.mouth19, 0, R.drawable.mouth21, 0,
            R.drawable.mouth23, 0, R.drawable.mouth25, 0, R.drawable.mouth27, 0,
            R.drawable.mouth29, 0, R.drawable.mouth31, 0, R.drawable.mouth33, 0,
            R.drawable.mouth35, 0, R.drawable.mouth37, 0, R.drawable.mouth39, 0};

    /**
     * Read with the same mouthIndex as closedMouthDrawables, so its zero positions must match that
     * table, which alone decides which indices are valid.
     */
    private static final int[] openMouthDrawables = new int[]{R.drawable.mouth1b, 0,
            R.drawable.mouth3b, 0, R.drawable.mouth5b, 0, R.drawable.mouth7b, 0, R.drawable.mouth9b,
            0, R.drawable.mouth11b, 0, R.drawable.mouth13b, 0, R.drawable.mouth15b, 0,
            R.drawable.mouth17b, 0, R.drawable.mouth19b, 0, R.drawable.mouth21b, 0,
            R.drawable.mouth23b, 0, R.drawable.mouth25b, 0, R.drawable.mouth27b, 0,
            R.drawable.mouth29b, 0, R.drawable.mouth31b, 0, R.drawable.mouth33b, 0,
            R.drawable.mouth35b, 0, R.drawable.mouth37b, 0, R.drawable.mouth39b, 0};

    private static final float[] openMouthOffsetRatios = new float[]{0.51f, 0.54f, 0.57f, 0.53f,
            0.51f, 0.51f, 0.51f, 0.53f, 0.62f, 0.62f, 0.51f, 0.53f, 0.50f, 0.51f, 0.53f, 0.52f,
            0.52f, 0.54f, 0.50f, 0.54f, 0.57f, 0.55f, 0.61f, 0.60f, 0.51f, 0.51f, 0.58f, 0.55f,
            0.56f, 0.57f, 0.51f, 0.56f, 0.60f, 0.55f, 0.48f, 0.48f, 0.56f, 0.57f, 0.46f, 0.49f};

    private static final float[] closedMouthOffsetRatios = new float[]{0.52f, 0.54f, 0.59f, 0.57f,
            0.54f, 0.54f, 0.53f, 0.56f, 0.63f, 0.64f, 0.54f, 0.56f, 0.54f, 0.54f, 0.56f, 0.55f,
            0.55f, 0.54f, 0.52f, 0.56f, 0.58f, 0.58f, 0.66f, 0.65f, 0.56f, 0.56f, 0.60f, 0.58f,
            0.60f, 0.60f, 0.54f, 0.57f, 0.62f, 0.57f, 0.50f, 0.50f, 0.60f, 0.60f, 0.48f, 0.49f};

    /**
     * Null whenever the current face has no ring, which is what drawSmiley checks.
     */
    private Bitmap             ringBitmap;

    public SmileyDrawable(Context activity)
    {
        super(activity);

    }

    @Override
    public synchronized void drawBackground(Canvas canvas, Paint paint)
    {
    }

    @Override
    public synchronized void drawExtras(Canvas canvas, Paint paint, boolean mouthOpen)
    {

    }

    @Override
    public synchronized void drawForeground(Canvas canvas, Paint paint)
    {
    }

    @Override
    public synchronized void drawSmiley(Canvas canvas, boolean mouthOpen)
    {
        // The face goes first at the origin so the mouth, eyes and ring are painted over it.
        canvas.drawBitmap(faceBitmap, 0, 0, paint);
        float yMouth;
        if (mouthOpen)
        {
            // Example: with size 400 and mouthIndex 0, the open mouth starts at y 204 (0.51) and
            // the closed one at y 208 (0.52).
            yMouth = size * openMouthOffsetRatios[mouthIndex];
            canvas.drawBitmap(openMouthBitmap, 0, yMouth, paint);
        }
        else
        {
            yMouth = size * closedMouthOffsetRatios[mouthIndex];
            canvas.drawBitmap(closedMouthBitmap, 0, yMouth, paint);
        }

        // Keep the eyes from overlapping the mouth
        float yEyes = size * eyeOffsetRatios[eyesIndex];
        // Example: size 400, eyesIndex 20 and mouthIndex 0 open give yEyes 92 and h 116; their sum
        // of 208 passes yMouth 204, so yEyes becomes 88. Because yMouth depends on which mouth is
        // drawn, the eyes can sit at different heights in open and closed frames.
        float h = size * eyeHeightRatios[eyesIndex];
        if (yEyes + h > yMouth)
        {
            yEyes = yMouth - h;
        }
        canvas.drawBitmap(eyesBitmap, 0, yEyes, paint);

        // Drawn last, so the ring lies over every other part.
        if (ringBitmap != null)
        {
            canvas.drawBitmap(ringBitmap, 0, 0, paint);
        }
    }

    @Override
    public boolean isValidCombination(int face, int eye, int mouth)
    {
        // Only the closed mouth table is checked because the open one shares its index. Indices
        // are used unchecked, so a value outside a table throws ArrayIndexOutOfBoundsException.
        // Example: face 3, eye 0, mouth 2 is valid, while eye 1 is not.
        return faceDrawables[face] != 0 && eyeDrawables[eye] != 0
                && closedMouthDrawables[mouth] != 0;
    }

    private void nextEyes()
    {
        // The loop always moves at least once, wraps past the end to 0 and keeps going while the
        // entry is zero, so it relies on the table holding a nonzero entry. Example: eyesIndex 42
        // goes to 43, which is zero, then wraps to 0 and stops on eyes1.
        do
        {
            eyesIndex++;
            if (eyesIndex == eyeDrawables.length)
            {
                eyesIndex = 0;
            }
        }
        while (eyeDrawables[eyesIndex] == 0);
        updateEyes();
    }

    private void nextFace()
    {
        // faceDrawables has no zeros, so this stops after one step; from 2 it lands on 3, face1
        // with the ring.
        do
        {
            faceIndex++;
            if (faceIndex == faceDrawables.length)
            {
                faceIndex = 0;
            }
        }
        while (faceDrawables[faceIndex] == 0);
        updateFace();
    }

    private void nextMouth()
    {
        do
        {
            mouthIndex++;
            if (mouthIndex == closedMouthDrawables.length)
            {
                mouthIndex = 0;
            }
        }
        while (closedMouthDrawables[mouthIndex] == 0);
        updateMouth();
    }

    @Override
    public void nextPart(int part)
    {
        // 0 is the face, 1 the eyes and 2 the mouth; any other value does nothing.
        if (part == 0)
        {
            nextFace();
        }
        else if (part == 1)
        {
            nextEyes();
        }
        else if (part == 2)
        {
            nextMouth();
        }
    }

    private void previousEyes()
    {
        // Mirror of nextEyes that wraps from -1 to the last index. Example: from 0 it goes to 43,
        // which is zero, then stops at 42.
        do
        {
            eyesIndex--;
            if (eyesIndex == -1)
            {
                eyesIndex = eyeDrawables.length - 1;
            }
        }
        while (eyeDrawables[eyesIndex] == 0);
        updateEyes();
    }

    private void previousFace()
    {
        do
        {
            faceIndex--;
            if (faceIndex == -1)
            {
                faceIndex = faceDrawables.length - 1;
            }
        }
        while (faceDrawables[faceIndex] == 0);
        updateFace();
    }

    private void previousMouth()
    {
        do
        {
            mouthIndex--;
            if (mouthIndex == -1)
            {
                mouthIndex = closedMouthDrawables.length - 1;
            }
        }
        while (closedMouthDrawables[mouthIndex] == 0);
        updateMouth();
    }

    @Override
    public void previousPart(int part)
    {
        if (part == 0)
        {
            previousFace();
        }
        else if (part == 1)
        {
            previousEyes();
        }
        else if (part == 2)
        {
            previousMouth();
        }
    }

    @Override
    public synchronized void updateEyes()
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), eyeDrawables[eyesIndex]);
        // Part bitmaps keep their own proportions and are scaled by scale, with the int cast
        // truncating; a 301 px wide source at scale 0.5 becomes 150 px.
        eyesBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);
    }

    @Override
    public synchronized void updateFace()
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), faceDrawables[faceIndex]);
        // The face is stretched to a size by size square whatever the source shape, matching the
        // size-based offsets used in drawSmiley.
        faceBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

        if (ringDrawables[faceIndex] != 0)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(), ringDrawables[faceIndex]);
            ringBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        }
        else
        {
            // Cleared so drawSmiley stops drawing the previous face's ring.
            ringBitmap = null;
        }

    }

    @Override
    public synchronized void updateMouth()
    {
        // Both mouth states are reloaded together so drawSmiley can switch between them on any
        // frame without decoding.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), closedMouthDrawables[mouthIndex]);
        closedMouthBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);

        bitmap = BitmapFactory.decodeResource(context.getResources(), openMouthDrawables[mouthIndex]);
        openMouthBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);
    }
}
