/*
 * Animates and draws a fixed set of beans with OpenGL ES 2.0. The constructor scatters the beans
 * at random. onSurfaceCreated must run on the GL thread before any frame: it builds the single
 * shader program, uploads the shared bean mesh and loads the dot, shadow and light-map textures.
 * Each onDrawFrame advances the beans through move by the time since the last frame, re-sorts
 * drawOrder by depth, then draws every bean twice with the same mesh: first a flattened shadow at
 * WALL_Z, then the bean itself. The setters and changeSpeed only store values that the next frame
 * reads.
 */
package org.nortavo.livewallpaperjellybean;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.ModelContainer;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Translucent jelly beans drifting sideways and spinning in front of the background colour, each
 * with its shadow on the background behind it.
 */
public class JellyBeanRenderer extends BaseRenderer {
    /**
     * Number of beans; it sizes beans and drawOrder and is the total that coloured is scaled
     * against.
     */
    static final int   BEANS        = 20;
    /**
     * Sideways speed, in scene units per second, that move eases back to after a swipe.
     */
    static final float NORMAL_SPEED = 1f;
    /** Speed added per pixel of a swipe. */
    static final float SWIPE_SPEED  = 0.02f;
    /** Share of the gap to the normal speed made up per second. */
    static final float EASE         = 1.5f;
    /**
     * Degrees per second, per unit of speed, of the spin about y; the spin about z turns at half
     * this rate.
     */
    static final float SPIN         = 40f;
    /**
     * Units per second, per unit of orientationCoeffY, that the beans drift up or down while the
     * accelerometer is on.
     */
    static final float DRIFT        = 2f;
    /**
     * Degrees the projection tilts about x when orientationCoeffY is 1.
     */
    static final float MAX_TILT     = 30f;
    /** The beans wrap round beyond this distance from the centre, sideways and up or down. */
    static final float BOUND        = 7f;
    /**
     * Depth of the background plane the shadows are flattened onto, behind the deepest bean, which
     * starts at -14.
     */
    static final float WALL_Z       = -16f;
    /**
     * Scene units the view shifts as a home-screen offset goes from 0 to 1; the centre offset of
     * 0.5 shifts nothing.
     */
    static final float PAN          = 3f;
    /**
     * Bytes from one vertex to the next in the interleaved buffer: 5 floats of 4 bytes, so 20.
     */
    private static final int STRIDE = ModelContainer.STRIDE * Float.BYTES;

    /**
     * RGBA of each bean colour, indexed by the bean's colour index; the alpha of 0.85 keeps every
     * bean translucent.
     */
    private static final float[][] PALETTE = {
            {0.9f, 0.1f, 0.2f, 0.85f}, {1f, 0.6f, 0.1f, 0.85f}, {1f, 0.9f, 0.2f, 0.85f},
            {0.3f, 0.8f, 0.2f, 0.85f}, {0.5f, 0.2f, 0.8f, 0.85f}, {1f, 0.4f, 0.7f, 0.85f}};

    // uFrame: the u offset and width of the texture's frame; uShadow: 1 draws the texture alone.
    private static final String VERTEX_SHADER = "uniform mat4 uMVP; uniform vec2 uFrame;"
            + " attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
            + " void main() { gl_Position = uMVP * aPosition;"
            + " vTexCoord = vec2(uFrame.x + aTexCoord.x * uFrame.y, aTexCoord.y); }";
    /**
     * Mixes the bean colour with the dot texture by the texture's alpha times uDots, then darkens
     * the result by the light map; with uShadow at 1 the output is the texture colour alone. For
     * example, uDots 0 gives the plain colour times the light map.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;"
            + " uniform sampler2D uTexture; uniform sampler2D uLightMap; uniform vec4 uColor; uniform float uDots;"
            + " uniform float uShadow; varying vec2 vTexCoord;"
            + " void main() { vec4 t = texture2D(uTexture, vTexCoord);"
            + " vec3 c = mix(uColor.rgb, t.rgb, t.a * uDots) * texture2D(uLightMap, vTexCoord).rgb;"
            + " gl_FragColor = mix(vec4(c, uColor.a), t, uShadow); }";

    /** The beans in the order they were made, which the battery indicator counts in. */
    final List<BeanParams> beans;
    /** The same beans, one a row, sorted back to front before each frame. */
    final BeanParams[][] drawOrder = new BeanParams[BEANS][1];
    private final SpriteParamsComparator<BeanParams> depthOrder = new SpriteParamsComparator<>(0);

    /**
     * Current sideways speed; changeSpeed moves it and move eases it back to NORMAL_SPEED.
     */
    float   speed = NORMAL_SPEED;
    float   batteryLevel = 1f;
    boolean indicate;
    boolean tilt;
    boolean accelerometer;
    float   orientationCoeffY;
    /**
     * Packed ARGB colour cleared behind the scene; only its RGB is used.
     */
    int     bgColor = Color.WHITE;
    /** How many beans the last frame drew in colour. */
    int     coloured = BEANS;
    /**
     * Uptime of the last frame in milliseconds; it is 0 until the first frame, which therefore
     * moves nothing.
     */
    private long lastFrame;

    /**
     * Mesh, buffers and textures shared by every bean and every shadow, set up in
     * onSurfaceCreated.
     */
    private FullModel bean;
    /**
     * Uniform locations, valid only for the program built in onSurfaceCreated.
     */
    private int uMVP, uFrame, uColor, uDots, uShadow;
    /**
     * These are reused on every frame so drawing allocates no matrices; draw multiplies projection
     * by model into mvp.
     */
    private final float[] projection = new float[16];
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];

    public JellyBeanRenderer(Context context, IWallpaper wallpaper) {
        super(context, wallpaper);
        Random random = new Random();
        BeanParams[] made = new BeanParams[BEANS];
        for (int i = 0; i < BEANS; i++) {
            // Places each bean at random within BOUND sideways and up or down, 5 to 14 units in
            // front of the eye, with random angles about x, y and z.
            made[i] = new BeanParams(new float[] {(random.nextFloat() * 2 - 1) * BOUND,
                    (random.nextFloat() * 2 - 1) * BOUND, -5 - random.nextFloat() * 9},
                    new float[] {random.nextFloat() * 360, random.nextFloat() * 360, random.nextFloat() * 360});
            // The colour and whether the bean has dots are picked once and stay fixed for the
            // bean's life.
            made[i].setColorIndex(random.nextInt(PALETTE.length));
            made[i].setNoDots(random.nextBoolean());
            // Each row of drawOrder holds one bean, so sorting the rows reorders the beans without
            // touching the order of beans.
            drawOrder[i][0] = made[i];
        }
        // Arrays.asList keeps creation order in beans while drawOrder is re-sorted.
        beans = Arrays.asList(made);
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setIndicate(boolean indicate) {
        this.indicate = indicate;
    }

    public void setTilt(boolean tilt) {
        this.tilt = tilt;
    }

    public void setBgColor(Integer bgColor) {
        this.bgColor = bgColor;
    }

    public void setAccelerometer(boolean accelerometer) {
        this.accelerometer = accelerometer;
    }

    public void setOrientationCoeffY(float orientationCoeffY) {
        this.orientationCoeffY = orientationCoeffY;
    }

    /**
     * A swipe of deltaX pixels speeds the beans up in its direction.
     */
    public void changeSpeed(float deltaX) {
        // For example, a 200-pixel swipe to the left (deltaX -200) takes a speed of 1 to 1 - 4 =
        // -3, reversing the drift until move eases it back.
        speed += deltaX * SWIPE_SPEED;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Compiles both shaders into one program and leaves it in use, since every draw needs it.
        int program = glCreateProgram();
        glAttachShader(program, loadShader(GL_VERTEX_SHADER, VERTEX_SHADER));
        glAttachShader(program, loadShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        glLinkProgram(program);
        glUseProgram(program);
        uMVP = glGetUniformLocation(program, "uMVP");
        uFrame = glGetUniformLocation(program, "uFrame");
        uColor = glGetUniformLocation(program, "uColor");
        uDots = glGetUniformLocation(program, "uDots");
        uShadow = glGetUniformLocation(program, "uShadow");
        // uLightMap reads texture unit 1, where the light map is bound below; uTexture keeps its
        // default unit 0.
        glUniform1i(glGetUniformLocation(program, "uLightMap"), 1);

        bean = new FullModel();
        bean.model = new ModelContainer(mResources.openRawResource(R.raw.bean));
        // The shadow texture is a strip of 4 frames.
        bean.shadow = new AnimationContainer(4);
        bean.numIndeces = bean.model.getIndices().capacity();
        int[] buffers = new int[2];
        glGenBuffers(2, buffers, 0);
        bean.bufferCoordsID = buffers[0];
        bean.bufferIndecesID = buffers[1];
        // Vertices and indices are uploaded once and stay bound, so each draw only sets uniforms
        // and a texture.
        glBindBuffer(GL_ARRAY_BUFFER, bean.bufferCoordsID);
        glBufferData(GL_ARRAY_BUFFER, bean.model.getVertices().capacity() * Float.BYTES, bean.model.getVertices(),
                GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bean.bufferIndecesID);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, bean.numIndeces * Short.BYTES, bean.model.getIndices(), GL_STATIC_DRAW);
        int position = glGetAttribLocation(program, "aPosition");
        int texCoord = glGetAttribLocation(program, "aTexCoord");
        glEnableVertexAttribArray(position);
        glEnableVertexAttribArray(texCoord);
        // The position is the first 3 floats of each 20-byte vertex; the texture coordinates are
        // the next 2, starting at byte 12.
        glVertexAttribPointer(position, 3, GL_FLOAT, false, STRIDE, 0);
        glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, STRIDE, 3 * Float.BYTES);

        // The light map goes to unit 1 and stays there. Unit 0 is then left active, so the binds
        // in draw swap only the dot or shadow texture.
        glActiveTexture(GL_TEXTURE1);
        bean.lightMapID = loadTexture(R.drawable.lightmap);
        glActiveTexture(GL_TEXTURE0);
        bean.textureID = loadTexture(R.drawable.dots);
        bean.shadowID = loadTexture(R.drawable.shadow);

        // Alpha blending lets the translucent beans show what was drawn behind them; LEQUAL lets
        // shadows lying at the same depth WALL_Z still draw over one another.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // dt is 0 on the first frame and at most 0.1 s, so a pause of 3 s moves the beans no
        // further than a tenth of a second would.
        move(lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f));
        lastFrame = now;
        // Far beans are sorted first, so each translucent bean blends over the beans behind it,
        // which are already drawn.
        Arrays.sort(drawOrder, depthOrder);
        // With indicate on, a battery level of 0.45 gives round(9.0) = 9 beans in colour;
        // otherwise all 20 are coloured.
        coloured = indicate ? Math.round(batteryLevel * BEANS) : BEANS;

        int width = mWallpaper.getSurfaceWidth();
        int height = mWallpaper.getSurfaceHeight();
        // A 45-degree field of view with near plane 1 and far plane 30; a height of 0, before the
        // surface is sized, falls back to an aspect of 1.
        Matrix.perspectiveM(projection, 0, 45, height > 0 ? (float) width / height : 1, 1, 30);
        // Offsets of 0.5 leave the view centred. An x offset of 0 moves the scene 1.5 units right,
        // and an x offset of 1 moves it 1.5 units left.
        Matrix.translateM(projection, 0, (0.5f - xOffset) * PAN, (yOffset - 0.5f) * PAN, 0);
        if (tilt) {
            // Tilts the whole view about x; for example, orientationCoeffY 0.5 gives 15 degrees.
            Matrix.rotateM(projection, 0, orientationCoeffY * MAX_TILT, 1, 0, 0);
        }

        // The clear is always opaque, whatever the alpha of bgColor.
        glClearColor(Color.red(bgColor) / 255f, Color.green(bgColor) / 255f, Color.blue(bgColor) / 255f, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        for (BeanParams[] row : drawOrder) {
            BeanParams b = row[0];
            float[] t = b.getTranslation();
            float[] r = b.getRotation();

            // The shadow: the bean flattened onto the background, from a shorter frame as the spin
            // about y turns the bean end on.
            Matrix.setIdentityM(model, 0);
            // The shadow sits 0.4 right of and below the bean, at WALL_Z, and turns only by the
            // bean's z angle.
            Matrix.translateM(model, 0, t[0] + 0.4f, t[1] - 0.4f, WALL_Z);
            Matrix.rotateM(model, 0, r[2], 0, 0, 1);
            // Scaling z by 0 flattens the mesh onto the background plane.
            Matrix.scaleM(model, 0, 1, 1, 0);
            float frameWidth = bean.shadow.getFrameWidth();
            // The y angle picks the frame. Face on, |cos| is 1, giving phase 0 and frame 0. At 90
            // degrees, |cos| is 0, giving phase 1, which is clamped to frame 3. The u offset is
            // the frame number times 0.25.
            glUniform2f(uFrame, frameWidth * bean.shadow.getFrame(1 - Math.abs((float) Math.cos(Math.toRadians(r[1])))),
                    frameWidth);
            // uShadow 1 makes each fragment take the shadow texture's own colour and alpha.
            glUniform1f(uShadow, 1);
            draw(bean.shadowID);

            Matrix.setIdentityM(model, 0);
            Matrix.translateM(model, 0, t[0], t[1], t[2]);
            // Rotates about x, then y, then z; move spins only the y and z angles, so the x angle
            // stays as it was made.
            Matrix.rotateM(model, 0, r[0], 1, 0, 0);
            Matrix.rotateM(model, 0, r[1], 0, 1, 0);
            Matrix.rotateM(model, 0, r[2], 0, 0, 1);
            float[] c = PALETTE[b.getColorIndex()];
            // Beans past the first coloured ones, in creation order, are mixed 75% toward white;
            // for example, a red of 0.9 becomes 0.9 + 0.1 * 0.75 = 0.975.
            float pale = beans.indexOf(b) < coloured ? 0 : 0.75f;
            glUniform4f(uColor, c[0] + (1 - c[0]) * pale, c[1] + (1 - c[1]) * pale, c[2] + (1 - c[2]) * pale, c[3]);
            // uDots 0 leaves out the dot texture and gives the plain colour.
            glUniform1f(uDots, b.getNoDots() ? 0 : 1);
            // Restores the full texture width, undoing the shadow's frame.
            glUniform2f(uFrame, 0, 1);
            glUniform1f(uShadow, 0);
            draw(bean.textureID);
        }
    }

    private void draw(int texture) {
        // Computes projection times model, so the model transform is applied first; the mesh
        // buffers bound in onSurfaceCreated are the ones drawn.
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        glUniformMatrix4fv(uMVP, 1, false, mvp, 0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glDrawElements(GL_TRIANGLES, bean.numIndeces, GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Moves and spins the beans for dt seconds at the current speed, wrapping them round at the
     * edges, and eases the speed back toward normal.
     */
    private void move(float dt) {
        for (BeanParams b : beans) {
            float[] t = b.getTranslation();
            float[] r = b.getRotation();
            // For example, an x of 6.99 plus 0.05 gives 7.04, past BOUND, and wraps to -6.96.
            t[0] = wrap(t[0] + speed * dt, BOUND);
            if (accelerometer) {
                // A positive orientationCoeffY moves the beans down.
                t[1] = wrap(t[1] - orientationCoeffY * DRIFT * dt, BOUND);
            }
            // Java's % keeps the angles within (-360, 360); a negative speed spins the beans
            // backward.
            r[1] = (r[1] + speed * SPIN * dt) % 360;
            r[2] = (r[2] + speed * SPIN * 0.5f * dt) % 360;
        }
        // Closes EASE * dt of the gap on each frame, capped at the whole gap; for example, speed
        // -3 with dt 0.1 gives -3 + 4 * 0.15 = -2.4.
        speed += (NORMAL_SPEED - speed) * Math.min(1, EASE * dt);
    }

    private static float wrap(float value, float bound) {
        // Shifts by one full span of 2 * bound, so a value just past one edge reappears just
        // inside the other.
        return value > bound ? value - 2 * bound : value < -bound ? value + 2 * bound : value;
    }

    private static int loadShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        return shader;
    }

    /**
     * Binds the new texture to whichever unit is active, with linear minification and u clamped to
     * the edge, uploads the decoded bitmap, then recycles the bitmap since GL now holds the
     * pixels.
     */
    private int loadTexture(int resource) {
        int[] texture = new int[1];
        glGenTextures(1, texture, 0);
        glBindTexture(GL_TEXTURE_2D, texture[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        Bitmap bitmap = BitmapFactory.decodeResource(mResources, resource);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return texture[0];
    }
}
