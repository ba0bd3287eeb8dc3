/*
 * Animation that turns a view about one axis in 3D using a Camera, moving between two angles about
 * a fixed pivot while easing its Z depth. On each frame, the angle and depth are interpolated,
 * applied to the camera and copied into the frame's matrix, then shifted so the pivot stays in
 * place.
 */
package cn.selvolio.mall.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation{
    // 围绕某个方向旋转
    public static final Byte AXIS_Z = 2;
    public static final Byte AXIS_Y = 1;
    public static final Byte AXIS_X = 0;

    private final float mFromDegrees;//开始角度
    private final float mToDegrees;//结束角度
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    /**
     * Compared with equals against the constants; any other value, including null, rotates about
     * Z.
     */
    private Byte axis;//围绕哪个方向转
    private final boolean mReverse;
    private Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, Byte axis, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        this.axis = axis;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created here rather than in the constructor, so applyTransformation depends on
        // initialize having run first.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Linear in interpolated time: going from 0 to 360, a time of 0.25 gives 90 degrees.
        float degrees = fromDegrees + (mToDegrees - fromDegrees)
                * interpolatedTime;

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        // save and restore stop each frame's translate and rotate from building on the previous
        // frame's.
        camera.save();
        if (mReverse) {//Z轴方向的位移随时间增加
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            // Otherwise the depth starts at mDepthZ and shrinks to 0 by the end.
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }
        if (AXIS_X.equals(axis)) {
            camera.rotateX(degrees);
        } else if (AXIS_Y.equals(axis)) {
            camera.rotateY(degrees);
        } else {
            camera.rotateZ(degrees);
        }

        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to the origin before the rotation and back after it, so the view turns
        // about (centerX, centerY) rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
