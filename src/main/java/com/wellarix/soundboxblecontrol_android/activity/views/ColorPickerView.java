/*
 * A circular color picker: a layout inflated from resources holds the ring image, and touches on
 * its root layout are turned into a pixel of that image's bitmap, whose red, green and blue go to
 * a listener. The center, radius and outer and inner radius are worked out on the first touch from
 * the ring view's laid-out bounds. An optional cursor image given through setCursorView follows
 * the touch, and setCurrentLocationFromRGB places it from a color instead. The sampled bitmap is
 * re-read each time the image changes, including inside tasks posted with a 10 ms delay.
 */
package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellarix.soundboxblecontrol_android.R;

public class ColorPickerView extends FrameLayout {
    private final String TAG = ColorPickerView.class.getSimpleName();

    // 外部半径 (颜色选择区的最大半径)
    private int outerRadius = 0;

    // 内部半径 (颜色选择区的最小半径)
    private int innerRadius = 0;

    // 颜色选择区 View
    private ImageView colorRangeView;

    // 颜色选择区所指的颜色
    private Bitmap colorBitmap;

    // 颜色选择指针
    private ImageView cursorView;

    // 色环模式, 为1时启用内部半径
    private int mode;

    // 指针有size, 当指针到达色环边界时, 子View超出父view无法显示
    // 因此需要给父view设置padding
    private int padding = 0;

    // 中心坐标
    private int centerX, centerY;

    // 颜色选择区半径
    private int radius;

    // 颜色选择器View layout
    private RelativeLayout rootLayout;

    // 内部色环图片
    private int imageResId;

    /**
     * 颜色监听器
     */
    private ColorChangedListener colorChangedListener;

    /**
     * The order matters: readAttributes sets imageResId before inflateLayout uses it, and
     * inflateLayout creates rootLayout before initTouchListener attaches to it.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        inflateLayout(context);
        initTouchListener();
    }

    private void initTouchListener() {
        rootLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Geometry is computed once, on the first touch, when layout has given the ring
                // view real bounds. For example, a width of 400 and padding of 50 give radius 200
                // and outerRadius 190.
                if (radius == 0) {
                    radius = colorRangeView.getWidth() / 2;
                    centerX = colorRangeView.getRight() - radius;
                    centerY = colorRangeView.getBottom() - colorRangeView.getHeight() / 2;
                    outerRadius = radius - (padding / 5);
                }
                // Only mode 1 gets a hole. Here innerRadius is a fixed fraction of outerRadius, so
                // outerRadius 190 gives 65 after truncation. In any other mode it stays 0 and the
                // whole disc can be picked.
                if (mode == 1) {
                    innerRadius = (int) (0.3473054f * outerRadius);
                }
                float x = event.getX();
                float y = event.getY();

                // 计算点击点到中心占距离
                float distance = (float) Math.sqrt((centerY - y) * (centerY - y) + (centerX - x) * (centerX - x));

                // Touches outside the ring are still consumed, but they move nothing and report
                // nothing.
                if (distance < outerRadius && distance > innerRadius) {

                    if (cursorView != null) {
                        int x_cord = (int) event.getX();
                        int y_cord = (int) event.getY();

                        // 在每一个 坐标的基础上 move到左上角相对于父view的坐标
                        int l = x_cord + v.getLeft() - cursorView.getWidth() / 2; // 左坐标
                        int t = y_cord + v.getTop() - cursorView.getWidth() / 2; // 上坐标
                        int r = l + cursorView.getWidth(); // 右坐标
                        int b = t + cursorView.getHeight(); // 下坐标
                        cursorView.layout(l, t, r, b); // 必须调用, 否则View位置不会改变
                    }

                    // 计算在相对于 Bitmap 的坐标
                    int x1 = (int) (event.getX() - colorRangeView.getLeft());
                    int y1 = (int) (event.getY() - colorRangeView.getTop());

                    // Scales view pixels to bitmap pixels. With a view 400 wide and a bitmap 800
                    // wide, x1 of 100 gives colorX 200.
                    int colorX = x1 * colorBitmap.getWidth() / colorRangeView.getWidth();
                    int colorY = y1 * colorBitmap.getHeight() / colorRangeView.getHeight();

                    // The four checks keep each coordinate between 0 and the bitmap's width or
                    // height.
                    if (colorX < 0) {
                        colorX = 0;
                    }
                    if (colorX > colorBitmap.getWidth()) {
                        colorX = colorBitmap.getWidth();
                    }
                    if (colorY < 0) {
                        colorY = 0;
                    }
                    if (colorY > colorBitmap.getHeight()) {
                        colorY = colorBitmap.getHeight();
                    }
                    int pixel = colorBitmap.getPixel(colorX, colorY);

                    if (colorChangedListener != null) {
                        // A lift inside the ring reports a final choice. Down and move events
                        // report a live change. A lift outside the ring sends no onColorSelected.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            colorChangedListener.onColorSelected(Color.red(pixel), Color.green(pixel),
                                    Color.blue(pixel));
                        } else {
                            colorChangedListener.onColorChanged(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        }
                    }
                }

                // Returning true claims the gesture, so the later move and up events keep coming
                // to this listener.
                return true;
            }
        });
    }

    private void inflateLayout(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker, null);

        colorRangeView = (ImageView) view.findViewById(R.id.img_color_rang);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
        if (imageResId != 0) {
            colorRangeView.setImageResource(imageResId);
        }
        // The ring drawable must be a BitmapDrawable, because its bitmap is what touches sample.
        colorBitmap = ((BitmapDrawable) colorRangeView.getDrawable()).getBitmap();
        addView(view);
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * 读取自定义参数
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // A value of 0 means mode off and the layout's own image.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView);
            imageResId = typedArray.getResourceId(R.styleable.ColorPickerView_colorPickerRing, 0);
            mode = typedArray.getInt(R.styleable.ColorPickerView_colorPickerMode, 0);
            typedArray.recycle();
        }
    }

    /**
     * 根据设备dpi转换为px
     */
    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 设置外部指针
     */
    public void setCursorView(final Context context, ImageView cursorView, int padding) {
        this.cursorView = cursorView;

        // The halving is integer division done before conversion. A padding of 25 becomes 12 dp,
        // which is 24 px at density 2. The first touch later takes a fifth of this off the outer
        // radius.
        this.padding = dpToPx(context, padding / 2);
        // 位置信息还未准备好, 等准备就绪再设置padding
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The same padding goes on all four sides. The bitmap is re-read in case the ring
                // image was replaced before this task runs.
                rootLayout.setPadding(ColorPickerView.this.padding, ColorPickerView.this.padding,
                        ColorPickerView.this.padding, ColorPickerView.this.padding);
                colorBitmap = ((BitmapDrawable) colorRangeView.getDrawable()).getBitmap();
            }
        }, 10);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * 设置颜色变化监听器
     */
    public void setColorChangedListener(ColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    /**
     * 根据rgb颜色值设置当前位置
     */
    public void setCurrentLocationFromRGB(int rgb) {

        if (cursorView != null) {
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            // The hue as a fraction of a turn: 2 * h * PI below is its angle in radians.
            float h = hsv[0] / 360f;
            float s = hsv[1];
            float v = hsv[2];

            Log.e(TAG, "hsv.h:" + h + "  s:" + s + "   v:" + v);

            // Distance from the center grows with saturation, with a 6 px inset from half the
            // width. A width of 400 and s of 0.5 give (200 - 6) * 0.5 = 97.
            double mr = (double) (colorRangeView.getWidth() * 0.5f - 6) * s;

            // innerRadius is only set by a touch in mode 1, so until then it is 0 and no color
            // returns here.
            if (mr < innerRadius) {
                return;
            }

            double radian = 2 * h;

            float x1 = colorRangeView.getWidth() * 0.5f;
            float y1 = colorRangeView.getHeight() * 0.5f;

            // Screen y grows downward, so angles run clockwise. A hue of 90 gives h 0.25 and an
            // angle of PI/2, which places the point straight below the center.
            float x = (float) (x1 + mr * Math.cos(radian * Math.PI));
            float y = (float) (y1 + mr * Math.sin(radian * Math.PI));
            // Rounds the cursor's top-left corner to whole pixels while x and y stay its center.
            x = Math.round(x - cursorView.getWidth() * 0.5f) + cursorView.getWidth() * 0.5f;
            y = Math.round(y - cursorView.getHeight() * 0.5f) + cursorView.getHeight() * 0.5f;

            int l = (int) (x + colorRangeView.getLeft() - cursorView.getWidth() / 2f);
            int t = (int) (y + colorRangeView.getTop() - cursorView.getWidth() / 2f);
            int r = l + cursorView.getWidth();
            int b = t + cursorView.getHeight();

            cursorView.layout(l, t, r, b);
        }
    }

    /**
     * 设置内环的图片
     */
    public void setImgResource(final int resId) {
        // Until the delayed task runs, touches still sample the previous bitmap.
        imageResId = resId;
        // 延迟设置图片并更新取色用的Bitmap
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                colorRangeView.setImageResource(resId);
                colorBitmap = ((BitmapDrawable) colorRangeView.getDrawable()).getBitmap();
            }
        }, 10);

    }

    /**
     * onColorChanged fires while the finger moves and onColorSelected fires once on lift. Each
     * gets the color's 0–255 components.
     */
    public interface ColorChangedListener {
        void onColorChanged(int r, int g, int b);

        void onColorSelected(int r, int g, int b);
    }
}
