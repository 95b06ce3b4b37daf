/*
 * Runs an OpenGL ES 2.0 game on Android. GameEngine links the activity, the scene, touch input,
 * texture atlases, sound, ads, purchases, analytics and lifecycle callbacks, and the inner
 * SpriteBatch packs coloured, textured quads into one vertex buffer. onSurfaceCreated sets up GL
 * state and the shader, then starts loadApp on a new thread. After that, each tryRunFrame call on
 * the GL thread runs renderFrame: it uploads waiting bitmaps, replays queued touches, draws the
 * scene, then draws the banner, the inset bars and the interstitial overlay, and hands pending
 * screen changes to the scene. The ReentrantLock lock is shared by the GL thread, the loader
 * thread and the lifecycle callbacks so that scene callbacks never overlap. queueLock only guards
 * the touch queue that queueInput fills and processInputQueue drains.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bririmex.core.ASView;
import com.google.android.gms.common.images.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameEngine {

    /**
     * Size of each imageTable row. addImageEntry writes the next region at imageCounts[layer], so
     * one layer holds at most 1024 parsed atlas regions.
     */
    private static final int IMAGE_SLOT_COUNT = 1024;
    /**
     * Set in the constructor from the "monkey" intent extra. When true it forces isLogEnabled on,
     * starts the repeating version toasts and keeps moveToBackground from sending the task back.
     */
    public static boolean monkeyMode;

    /**
     * The most recently constructed engine. Static helpers such as assetExists, isLogEnabled and
     * showAlert reach the activity through it. isLogEnabled catches the failure when no engine
     * exists yet and returns false.
     */
    public static GameEngine instance;
    /**
     * When non-empty, assetExists answers for relative names only from this set and never opens a
     * stream. When empty, it falls back to opening the asset.
     */
    public static HashSet<String> assetNames = new HashSet<>();
    public static CrashHandler crashHandler = new CrashHandler();
    /**
     * Held by the GL thread for a whole frame in tryRunFrame, by the loader thread for all of
     * loadApp, and around every scene callback from lifecycle methods. It is reentrant, so
     * renderFrame, setBannerHeight and loadBitmapLayer can lock it again while the same thread
     * already holds it.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public String prefsName;
    public boolean premiumVersion;
    /**
     * Set by requestReload and consumed at the start of the next rendered frame, where
     * clearSuspended resets it and hides the banner when the app is ad-free.
     */
    public boolean reloadRequested;
    /**
     * 0 is the default. detectSystem may set 1, 4 or 5. Any non-zero value skips the
     * PurchaseManager in initApp, makes isAdFree false unless premium, and makes canShowReward
     * false.
     */
    public int deviceVendor;
    /**
     * 1 requests landscape, 2 lets the user rotate freely, and any other value requests portrait
     * (see applyOrientation). Mode 0 also triggers applyFullscreen when a top inset appears.
     */
    public int orientation;
    public GameTimer timer;
    /**
     * With 0 the banner sits at the top: touches, the batch offset and getDisplayHeight all
     * account for bannerHeight. Other values put the banner at the bottom. getDisplayHeight
     * subtracts the banner for modes 0 and 1 only.
     */
    public int safeAreaMode;
    public String accountId;
    public String accountToken;
    public AdManager adManager;
    public int bannerHeight;
    public Texture banner;
    /**
     * Banner draw and hit rectangle in raw screen pixels. It starts as a 1×1 rect at (-10,-10) so
     * that contains() fails until setBannerHeight or loadBitmapLayer replaces it.
     */
    public IntRect bannerRect;
    /**
     * bannerPressed stays true only while a press that began inside bannerRect keeps moving inside
     * it. bannerVisible gates drawing and new presses. bannerShown is the logical state that
     * setBannerState and applyAdState use.
     */
    public boolean bannerPressed;
    public boolean bannerVisible;
    public boolean bannerShown;
    public boolean adsEnabled;
    public GameActivity activity;
    public PurchaseManager purchaseManager;
    public PluginManager pluginManager;
    public boolean pluginsInitialized;
    public SocialManager shareManager;
    public Analytics analytics;
    public String currentPage;
    public Scene scene;
    public MenuLayout menuLayout;
    public String menuFile;
    /**
     * The design size is the screen size minus the cutout insets, and setScreenSize recomputes it.
     * The screen size is the raw surface size. Both start at 600×800 until the first surface
     * change.
     */
    public int designWidth;
    public int designHeight;
    public int screenWidth;
    public int screenHeight;
    public SpriteBatch spriteBatch;
    /**
     * True while a decoded bitmap waits in pendingBitmaps. Only the GL thread can upload it, at
     * the start of the next renderFrame.
     */
    public boolean texturesDirty;
    public Shader shader;
    public Texture placeholderTexture;
    /**
     * Texture objects whose upload() runs at the start of the next rendered frame. The list is
     * then cleared so each is uploaded once.
     */
    public TypedList<Texture> pendingTextures;
    public TypedList<LifecycleItem> lifecycleItems;
    public GameRenderer gameRenderer;
    public SoundManager soundManager;
    public Matrix4 projection;
    public Matrix4 modelView;
    /**
     * Holds (-1,-1) when no finger is down. isTouchDown treats only x > 0 as pressed. After press
     * and move events the coordinates are shifted into the inset- and banner-adjusted space that
     * the scene reads.
     */
    public IntPoint touchCurrent;
    public IntPoint touchDown;
    /**
     * Number of valid entries in inputQueue. Written by queueInput and reset to 0 by
     * processInputQueue, always under queueLock.
     */
    public int queuedInputs;
    /**
     * Both arrays hold 300 preallocated TouchEvent objects from the constructor. Enqueueing and
     * draining only copy fields and never allocate.
     */
    public TouchEvent[] inputQueue;
    public TouchEvent[] inputSnapshot;
    public final Object queueLock;
    public boolean inputEnabled;
    /**
     * Either 1 or 2. initImageCache sets it from a memory estimate. It is the BitmapFactory
     * inSampleSize for atlas layers, and uploadTexture multiplies the decoded width by it again.
     */
    public int sampleSize;
    /**
     * Glyph lookups filled by loadImagesFor. asciiImages is indexed by character code for regions
     * named "0" to "254", unicodeImages by codes above 255, and numberImages by the regions named
     * n0 to n11.
     */
    public ImageRegion[] asciiImages;
    public HashMap<Integer, ImageRegion> unicodeImages;
    public ImageRegion[] numberImages;
    public ImageRegion lineImage;
    public double currentTime;
    public float scrollSpeed;
    /**
     * Base for getElapsedNanos. 0 means unset, and the next call restarts the clock at 0.
     * onSurfaceCreated and onAppResumed reset it.
     */
    public long startTime;
    public int frameCount;
    /**
     * fps is recomputed about once per second from frameCount frames counted since fpsWindowStart,
     * which is in elapsed milliseconds.
     */
    public int fps;
    public FrameTimer frameTimer;
    public double fpsWindowStart;
    public int lastSurfaceHeight;
    /**
     * tryRunFrame keeps calling renderFrame while this flag gets set again during a frame.
     */
    public boolean needsRedraw;
    /**
     * Consumed by shareScreenshot right after the frame is drawn. While set, renderFrame leaves
     * the banner out so it is not captured.
     */
    public boolean screenshotPending;
    public boolean shareViaIntent;
    /**
     * uiRefreshPending asks the next frame without a visible interstitial to refresh insets and
     * ads and to move the scene on. pendingEvent is the code that onNextScreen or
     * onInterstitialDone then receives.
     */
    public boolean uiRefreshPending;
    public int pendingEvent;
    public int quadCount;
    public int drawCalls;
    /**
     * ready gates the 3D pass in drawFrame. appReady is set by the surface callbacks and gates
     * onStart and onAppResumed. appLoaded is set after loadApp and gates everything but the clear
     * in renderFrame.
     */
    public boolean ready;
    public boolean appReady;
    public int loadCounter;
    public int loadCounterMax;
    public boolean appLoaded;
    /**
     * Starts at -1 so that the first frame only records the display size. scene.onResize runs only
     * when a later frame sees a change.
     */
    public int lastDisplayWidth;
    public int lastDisplayHeight;
    /**
     * Cutout insets in pixels as reported by DisplayCutout through updateSafeArea. They shift
     * drawing and touches and shrink the design size.
     */
    public int safeLeft;
    public int safeTop;
    public int safeRight;
    public int safeBottom;
    /**
     * Colours painted over the top, bottom, left and right inset strips at the end of every frame.
     * All start black.
     */
    public RgbaColor topBar;
    public RgbaColor bottomBar;
    public RgbaColor leftBar;
    public RgbaColor rightBar;
    /**
     * Shared fallback region that findImage creates on first need and returns for every name it
     * cannot find.
     */
    public ImageRegion defaultImage;
    /**
     * One GL texture name per layer. -1 means nothing has been uploaded yet, and uploadTexture
     * deletes only names above 0 before generating a new one.
     */
    public int[] textureIds;
    /**
     * Parsed atlas regions as [layer][slot]. Only the first imageCounts[layer] slots of a row are
     * valid.
     */
    public ImageRegion[][] imageTable;
    public int[] imageCounts;
    /**
     * Decoded bitmaps waiting for upload, one per layer. The loader thread writes a slot under
     * lock, and the GL thread uploads it and sets the slot back to null.
     */
    public Bitmap[] pendingBitmaps;
    /**
     * When true, readText, readBytes and loadBitmapLayer first look for a file of the same name in
     * the app's external files directory.
     */
    public boolean useExternalFiles;

    /**
     * Milliseconds between the last two rendered frames, never negative.
     */
    public double frameDelta;
    public double lastFrameTime;

    public ActivityListener secondaryListener;
    public LifecycleListener lifecycleListener;

    /**
     * Vertical field of view in degrees, plus the near and far clip distances that drawFrame
     * passes to setPerspective for the 3D pass.
     */
    public float fov = 65;
    public float nearPlane = 0.1f;
    public float farPlane = 50;

    /**
     * Cached result for isNboUser. nboChecked makes the stored setting be read only once per
     * engine.
     */
    public boolean nboUser = false;
    public boolean nboChecked = false;

    /**
     * Sets every field to its default, publishes the engine as instance, preallocates the touch
     * events and the sprite batch, and reads the "monkey" extra. Loading and GL setup happen later
     * in initApp and onSurfaceCreated.
     */
    public GameEngine(GameActivity activity, Scene scene) {
        this.prefsName = "Core";
        this.premiumVersion = false;
        this.reloadRequested = false;
        this.deviceVendor = 0;
        this.orientation = 0;
        this.timer = new GameTimer();
        this.safeAreaMode = 0;
        this.accountId = "";
        this.accountToken = "";
        this.adManager = null;
        this.bannerHeight = 0;
        this.banner = new Texture();
        this.bannerRect = new IntRect(-10, -10, 1, 1);
        this.bannerPressed = false;
        this.bannerVisible = false;
        this.bannerShown = false;
        this.adsEnabled = false;
        this.activity = null;
        this.purchaseManager = null;
        this.pluginManager = new PluginManager();
        this.pluginsInitialized = false;
        this.shareManager = null;
        this.analytics = null;
        this.currentPage = "";
        this.scene = null;
        this.menuLayout = null;
        this.menuFile = "";
        this.designWidth = 600;
        this.designHeight = 800;
        this.screenWidth = 600;
        this.screenHeight = 800;
        this.spriteBatch = null;
        this.texturesDirty = false;
        this.pendingTextures = new TypedList<Texture>(Texture.class);
        this.lifecycleItems = new TypedList<LifecycleItem>(LifecycleItem.class);
        this.projection = new Matrix4(Matrix4.IDENTITY);
        this.modelView = new Matrix4(Matrix4.IDENTITY);
        this.touchCurrent = new IntPoint(-1, -1);
        this.touchDown = new IntPoint();
        this.queuedInputs = 0;
        this.inputQueue = new TouchEvent[300];
        this.inputSnapshot = new TouchEvent[300];
        this.queueLock = new Object();
        this.inputEnabled = false;
        this.sampleSize = 1;
        this.asciiImages = new ImageRegion[256];
        this.unicodeImages = new HashMap<>();
        this.numberImages = new ImageRegion[12];
        this.lineImage = new ImageRegion();
        this.currentTime = 0.0;
        this.scrollSpeed = 0.0f;
        this.startTime = 0L;
        this.frameCount = 0;
        this.fps = 30;
        this.frameTimer = new FrameTimer();
        this.fpsWindowStart = 0.0;
        this.lastSurfaceHeight = 0;
        this.needsRedraw = true;
        this.screenshotPending = false;
        this.shareViaIntent = true;
        this.uiRefreshPending = false;
        this.pendingEvent = 0;
        this.quadCount = 0;
        this.drawCalls = 0;
        this.ready = false;
        this.appReady = false;
        this.loadCounter = 0;
        this.loadCounterMax = 0;
        this.appLoaded = false;
        this.lastDisplayWidth = -1;
        this.lastDisplayHeight = -1;
        this.safeLeft = 0;
        this.safeTop = 0;
        this.safeRight = 0;
        this.safeBottom = 0;
        this.topBar = new RgbaColor(0, 0, 0);
        this.bottomBar = new RgbaColor(0, 0, 0);
        this.leftBar = new RgbaColor(0, 0, 0);
        this.rightBar = new RgbaColor(0, 0, 0);
        this.defaultImage = null;
        this.useExternalFiles = false;
        // Published before any logging, because isLogEnabled reaches the activity resources
        // through instance.
        instance = this;
        logInfo("Core", "************ WELCOME TO NORTHWIND ************");
        this.activity = activity;
        this.scene = scene;

        // Preallocating both event arrays lets queueInput and processInputQueue work without
        // allocating on the input and GL threads.
        for (int i = 0; i < 300; i++) {
            this.inputQueue[i] = new TouchEvent();
            this.inputSnapshot[i] = new TouchEvent();
        }
        this.spriteBatch = new SpriteBatch();
        monkeyMode = false;
        // An intent without extras skips the check. A "monkey" extra that is not a string makes
        // value null, and the resulting exception is caught here, so monkeyMode stays false.
        try {
            Bundle extras = this.activity.getIntent().getExtras();
            if (extras != null && extras.containsKey("monkey")) {
                String value = extras.getString("monkey");
                if (value.contains("true")) {
                    monkeyMode = true;
                    showVersionToast();
                }
            }
        } catch (Exception e) {
            logDebug("Core", "Can not check for monkey");
        }
    }

    /**
     * Routes info messages to the verbose log level. Every log helper prefixes the tag and writes
     * nothing when isLogEnabled returns false.
     */
    public static void logInfo(String tag, String message) {
        if (isLogEnabled()) {
            logVerbose(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (isLogEnabled()) {
            Log.d("AS " + tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (isLogEnabled()) {
            Log.e("AS " + tag, message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (isLogEnabled()) {
            Log.v("AS " + tag, message);
        }
    }

    /**
     * Names that already contain a dot are returned unchanged. Otherwise the first extension in
     * this order whose asset exists is appended; for example "bg" with only bg.png present gives
     * "bg.png". If none matches, the bare name comes back.
     */
    public static String resolveAssetName(String fileName) {
        if (fileName.contains(".")) {
            return fileName;
        }
        try {
            if (assetExists(fileName + ".webp")) {
                return fileName + ".webp";
            }
            if (assetExists(fileName + ".png")) {
                return fileName + ".png";
            }
            if (assetExists(fileName + ".jpg")) {
                return fileName + ".jpg";
            }
            if (assetExists(fileName + ".txt")) {
                return fileName + ".txt";
            }
            if (assetExists(fileName + ".ogg")) {
                return fileName + ".ogg";
            }
            if (assetExists(fileName + ".as3d")) {
                return fileName + ".as3d";
            }
            if (assetExists(fileName + ".wav")) {
                return fileName + ".wav";
            }
            if (assetExists(fileName + ".mp3")) {
                return fileName + ".mp3";
            }
            if (assetExists(fileName + ".dat")) {
                return fileName + ".dat";
            }
            if (assetExists(fileName + ".txt")) {
                return fileName + ".txt";
            }
            if (assetExists(fileName + ".glsl")) {
                return fileName + ".glsl";
            }
        } catch (Exception e) {
            logError("Core", "Error while getting assets list");
        }
        return fileName;
    }

    public static float sinRad(float radians) {
        return (float) Math.sin(radians);
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Absolute paths are checked on the file system. A filled assetNames set answers for every
     * other name. Only with an empty set is the asset actually opened, and any failure to open it
     * counts as missing.
     */
    public static boolean assetExists(String fileName) {
        try {
            if (fileName.startsWith("/")) {
                return new File(fileName).exists();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (assetNames.size() > 0) {
                return assetNames.contains(fileName);
            }
        } catch (Exception e) {
            reportException(e);
        }
        InputStream stream;
        try {
            // Opening the asset is the existence test, and the stream is closed again right below.
            stream = instance.activity.getAssets().open(fileName);
            if (stream == null) {
                return true;
            }
        } catch (Exception e) {
            // Asset missing.
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Monkey mode always enables logging. Otherwise the quality_enable_log boolean resource
     * decides, and any failure, such as no engine or activity yet, counts as disabled.
     */
    public static boolean isLogEnabled() {
        if (isMonkeyMode()) {
            return true;
        }
        try {
            return instance.getActivity().getResources().getBoolean(R.bool.quality_enable_log);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMonkeyMode() {
        return monkeyMode;
    }

    public static CrashHandler getCrashHandler() {
        return crashHandler;
    }

    /**
     * Hands the exception to the shared crash handler as if it were uncaught on the current
     * thread. Null exceptions and a missing handler are ignored.
     */
    public static void reportException(Exception exception) {
        if (exception != null && crashHandler != null) {
            crashHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }

    public static float cosRad(float radians) {
        return (float) Math.cos(radians);
    }

    /**
     * Each manager shuts down in its own try, so a failing ad manager does not keep the purchase
     * manager from shutting down.
     */
    public void shutdown() {
        try {
            if (adManager != null) {
                adManager.shutdown();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (purchaseManager != null) {
                purchaseManager.shutdown();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            logInfo("Core", "bye bye");
        } catch (Exception e) {
            // Logging failed.
        }
    }

    /**
     * Turns atlas text into one cleaned line per region for addImageEntry. '=' and '\r' are
     * dropped and each run of spaces becomes one ';'. For example "hero = 10 20 32 48" becomes
     * "hero;10;20;32;48".
     */
    public void parseAtlas(String data, int layer, int textureWidth) {
        int length = data.length();
        // Resetting the count makes a reparsed layer replace its old regions instead of appending
        // to them.
        imageCounts[layer] = 0;
        String line = "";
        boolean skip = false;
        for (int i = 0; i < length; i++) {
            char value = data.charAt(i);
            switch (value) {
                case '\n':
                    addImageEntry(line, layer, textureWidth);
                    line = "";
                    break;
                case '\r':
                case '=':
                    break;
                case ' ':
                    // Runs of spaces become a single field separator.
                    if (!skip) {
                        line += ";";
                        skip = true;
                    }
                    break;
                default:
                    line += value;
                    skip = false;
                    break;
            }
        }
        // Adds the last line when the text does not end in a newline. An empty trailing line is
        // ignored by addImageEntry.
        addImageEntry(line, layer, textureWidth);
    }

    public void setColor(RgbaColor color) {
        spriteBatch.setColor(color.r, color.g, color.b, color.a);
    }

    /**
     * Queued quads are flushed first so they are drawn with the blend function that was active
     * when they were queued. true selects premultiplied-alpha blending and false straight alpha.
     */
    public void setBlendMode(boolean premultiplied) {
        if (spriteBatch.isInitialized()) {
            spriteBatch.flush();
        }
        if (premultiplied) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Reads without writing the default back, since commit is false.
     */
    public int getSettingInt(String key, int defaultValue) {
        return getSettingIntOrDefault(key, defaultValue, false);
    }

    /**
     * Repeated names are dropped case-insensitively. Without analytics, the call returns before
     * currentPage changes.
     */
    public void setScreenName(final String screenName) {
        try {
            if (analytics == null) {
                return;
            }
            if (!currentPage.equalsIgnoreCase(screenName)) {
                currentPage = screenName;
                // The analytics call is posted to the game view's handler and so runs on the UI
                // thread, not on the calling GL or loader thread.
                activity.getGameView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            analytics.setScreen(activity, screenName);
                            logInfo("Core", "Page: " + screenName);
                        } catch (Exception e) {
                            logError("Core", "Error: while setting screen name");
                        }
                    }
                });
            }
        } catch (Exception e) {
            logError("Core", "Error while setting screen name");
        }
    }

    /**
     * Does nothing until ready is set. Flushes the 2D batch, runs the scene's 3D pass with a
     * perspective matrix, then setupDrawState and applyViewport restore the 2D ortho state and
     * restart the batch.
     */
    public void drawFrame() {
        if (ready) {
            gameRenderer.begin();
            scene.beforeDraw3D();
            spriteBatch.end();
            modelView.setIdentity();
            // The aspect ratio is width over height of the design area; for example 600×800 gives
            // 0.75.
            setPerspective(fov, designWidth / (float) designHeight, nearPlane, farPlane);
            projection.setIdentity();
            scene.draw3D();
            gameRenderer.end();
            setupDrawState();
            applyViewport();
        }
    }

    /**
     * With commit true, a key that is not yet stored is written with the default. The default is
     * also what comes back, and any exception also yields the default.
     */
    public int getSettingIntOrDefault(String key, int defaultValue, boolean commit) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            boolean isNew = !prefs.contains(key);
            if (isNew && commit) {
                saveSettingInt(key, defaultValue);
            }
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            reportException(e);
            return defaultValue;
        }
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * The banner is drawn at a fixed 320×50 source size into bannerRect, after both rectangles are
     * clamped to the screen width.
     */
    public void drawBannerAt(IntRect rect) {
        // Both rectangles are narrowed to the screen width before drawing, so a banner wider than
        // a narrow screen is squeezed to fit.
        if (bannerRect.width > screenWidth) {
            bannerRect.width = screenWidth;
        }
        if (rect.width > screenWidth) {
            rect.width = screenWidth;
        }
        if (banner == null) {
            return;
        }
        if (!banner.isAvailable()) {
            return;
        }
        final int maxWidth = 320;
        final int maxHeight = 50;
        banner.height = maxHeight;
        banner.width = maxWidth;
        drawTextureInRect(banner, bannerRect);
    }

    /**
     * Counts toward load progress before the sound manager loads the file.
     */
    public int loadSound(String name) {
        incrementLoadCounter();
        return soundManager.load(name);
    }

    public void setFullscreen(boolean fullscreen) {
        logInfo("Core", "Do not use setFullscreen");
    }

    /**
     * Alignment 1 centres the fitted texture on both axes inside the box.
     */
    public float drawTextureAligned(Texture texture, float x, float y, float w, float h, float rotation) {
        return drawTextureFit(texture, x, y, w, h, 1, 1, rotation);
    }

    /**
     * button 0 is a press, 1 a release and 2 a move. Each event first updates the touch and banner
     * state in the switch, then the shared tail converts coordinates, updates widgets and calls
     * scene.onTouch.
     */
    public void onTouchInput(int x, int y, int button, int pointerId) {
        // While an interstitial is showing, every touch is swallowed and all widgets are
        // deactivated so that nothing underneath reacts.
        if (adManager != null && adManager.interstitial != null && adManager.interstitial.showing) {
            touchDown.x = -1;
            touchDown.y = -1;
            Widget.manager.deactivateAll();
            return;
        }
        switch (button) {
            case 1:
                // On release the coordinates are shifted into scene space before scene.onTouch.
                // For example raw y 300 with safeTop 40 and a 50-pixel top banner becomes 210.
                touchCurrent.x = x - safeLeft;
                if (y >= 0) {
                    touchCurrent.y = y - safeTop;
                    if (safeAreaMode == 0 && !isAdFree()) {
                        touchCurrent.y = touchCurrent.y - bannerHeight;
                    }
                }
                // menuLayout always receives the raw, unshifted coordinates.
                if (menuLayout != null) {
                    menuLayout.onTouchMove(x, y);
                }
                if (isTouchDown() > 0) {
                    Widget.manager.updateAll();
                }
                scene.onTouch();
                // A press that started inside the banner and is released inside it opens
                // the in-app banner's store page.
                if (bannerPressed && !isAdFree() && bannerRect.contains(x, y)) {
                    openInAppBanner();
                }
                // After the release has been delivered, all touch state returns to -1. The tail
                // below then sees no touch, calls onTouch once more and deactivates all widgets.
                touchCurrent.x = -1;
                touchCurrent.y = -1;
                touchDown.x = -1;
                touchDown.y = -1;
                bannerPressed = false;
                if (menuLayout != null) {
                    menuLayout.onTouchUp();
                }
                break;
            case 0:
                // Called only for its side effect: if the elapsed clock is unset, this press
                // starts it.
                getElapsedMillisLong();
                bannerPressed = false;
                // A banner press can only start when the banner is visible and no ad is
                // loaded.
                if (!isAdFree() && bannerVisible) {
                    if (adManager == null || !adManager.isLoaded()) {
                        bannerPressed = bannerRect.contains(x, y);
                    }
                }
                // touchDown keeps the raw press point for getTouchDownX and getTouchDownY. No
                // inset or banner shift is applied to it.
                touchDown.x = x;
                touchDown.y = y;
                // A press also updates the current position.
            case 2:
                touchCurrent.x = x;
                touchCurrent.y = y;
                // A banner press is cancelled as soon as the finger leaves bannerRect, so a
                // release only opens the banner page when it happens inside it. Otherwise moves go
                // to the menu layout.
                if (bannerPressed) {
                    bannerPressed = bannerRect.contains(x, y);
                } else if (menuLayout != null) {
                    menuLayout.onTouchMove(x, y);
                }
                break;
        }
        // Converts the raw position from press and move into scene space, using the same shift as
        // the release path. A raw x of 0 counts as no touch and is left unchanged.
        if (touchCurrent.x > 0) {
            touchCurrent.x = x - safeLeft;
            if (y >= 0) {
                touchCurrent.y = y - safeTop;
                if (safeAreaMode == 0 && !isAdFree()) {
                    touchCurrent.y = touchCurrent.y - bannerHeight;
                }
            }
        }
        if (isTouchDown() > 0) {
            Widget.manager.updateAll();
        }
        scene.onTouch();
        // A touch that is no longer down (x -1) clears the press point and deactivates all
        // widgets.
        if (touchCurrent.x == -1) {
            touchDown.x = -1;
            touchDown.y = -1;
            Widget.manager.deactivateAll();
        }
    }

    public float drawTextureInRect(Texture texture, IntRect rect) {
        return drawTextureAligned(texture, rect.x, rect.y, rect.width, rect.height, 0.0f);
    }

    /**
     * Called from the input side and guarded by queueLock. A repeat of the same kind from the same
     * pointer only moves the last entry, so a burst of moves becomes one queued move. When
     * inputEnabled is false, only pointer 0 is accepted.
     */
    public void queueInput(int x, int y, int event, int pointerId) {
        if (inputEnabled || pointerId == 0) {
            synchronized (queueLock) {
                if (queuedInputs <= 0 || inputQueue[queuedInputs - 1].kind != event || inputQueue[queuedInputs - 1].pointerId != pointerId) {
                    // Appends while fewer than 299 entries are queued. Once 299 are queued, the
                    // last entry is overwritten, so the newest event is kept at the cost of the
                    // previous one.
                    if (queuedInputs + 1 < 300) {
                        inputQueue[queuedInputs].kind = event;
                        inputQueue[queuedInputs].posX = x;
                        inputQueue[queuedInputs].posY = y;
                        inputQueue[queuedInputs].pointerId = pointerId;
                        queuedInputs++;
                    } else {
                        inputQueue[queuedInputs - 1].kind = event;
                        inputQueue[queuedInputs - 1].posX = x;
                        inputQueue[queuedInputs - 1].posY = y;
                        inputQueue[queuedInputs - 1].pointerId = pointerId;
                    }
                } else {
                    inputQueue[queuedInputs - 1].posX = x;
                    inputQueue[queuedInputs - 1].posY = y;
                    inputQueue[queuedInputs - 1].pointerId = pointerId;
                }
            }
        }
    }

    public float drawImageAlignedNoScale(ImageRegion image, float x, float y, float width, float height) {
        return drawImageAligned(image, x, y, width, height, 0.0f);
    }

    /**
     * Allocates fileCount layers of 1024 region slots and resets their state, then estimates the
     * memory of full 2048×2048 RGBA atlases. For one layer that is 2048·2048·4 = 16,777,216 bytes
     * (16 MB), and a smaller heap limit halves the decode resolution through sampleSize 2.
     */
    public void initImageCache(int fileCount) {
        imageTable = new ImageRegion[fileCount][IMAGE_SLOT_COUNT];
        imageCounts = new int[fileCount];
        pendingBitmaps = new Bitmap[fileCount];
        textureIds = new int[fileCount];

        for (int i = 0; i < fileCount; i++) {
            // -1 marks a layer with no GL texture, so uploadTexture will not delete a name it
            // never generated.
            textureIds[i] = -1;
            pendingBitmaps[i] = null;
            imageCounts[i] = 0;
        }

        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            logInfo("Core", "Max Memory " + String.valueOf(maxMemory / 1024L / 1024L) + "MB");
            long neededMemory = fileCount * 2048 * 2048 * 4;
            logInfo("Core", "Needed Memory " + String.valueOf(neededMemory / 1024L / 1024L) + "MB");
            if (neededMemory > maxMemory) {
                sampleSize = 2;
            }
            logInfo("Core", "Engine set InSampleSize to " + String.valueOf(sampleSize));
        } catch (Exception e) {
            // Memory check is optional.
        }
    }

    public float drawImageAligned(ImageRegion image, float x, float y, float w, float h, float rotation) {
        return drawImageFit(image, x, y, w, h, 1, 1, rotation);
    }

    public float drawImageInRect(ImageRegion image, IntRect rect) {
        return drawImageAligned(image, rect.x, rect.y, rect.width, rect.height, 0.0f);
    }

    /**
     * Stores the new insets and forces a size recompute. In portrait, a top inset switches the
     * view to fullscreen. Ads are refreshed last so the banner follows the new layout.
     */
    public final void setSafeArea(int top, int left, int right, int bottom) {
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        if (orientation == 0 && top > 0) {
            activity.getGameView().applyFullscreen();
        }
        // The screen keeps its size.
        int oldWidth = screenWidth;
        // Zeroing the stored size defeats the early return in setScreenSize, so the design size,
        // the menu and the scene are recomputed for the same surface size.
        int oldHeight = screenHeight;
        screenWidth = 0;
        screenHeight = 0;
        setScreenSize(oldWidth, oldHeight);
        refreshAds();
    }

    public void drawImageAt(ImageRegion image, int x, int y, int width, int height) {
        drawImageRaw(image, x, y, width, height, 0.0f);
    }

    public void setOrientation(int screenOrientation) {
        orientation = screenOrientation;
    }

    public void drawImageRotated(ImageRegion image, int x, int y, int width, int height, float angle) {
        drawImageRaw(image, x, y, width, height, angle);
    }

    /**
     * Recomputes the design area when the size changes. For example 1080×1920 with safeTop 80 and
     * no other insets gives a design size of 1080×1840. Menu and scene resize under lock with the
     * display size, which may exclude the banner.
     */
    public void setScreenSize(int width, int height) {
        if (screenHeight == height && screenWidth == width) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        designHeight = height - (safeTop + safeBottom);
        designWidth = width - (safeLeft + safeRight);
        lock.lock();
        try {
            if (menuLayout != null) {
                menuLayout.resize(getDisplayWidth(), getDisplayHeight());
            }
            scene.onResize(getDisplayWidth(), getDisplayHeight());
        } catch (Exception e) {
            reportException(e);
        } finally {
            lock.unlock();
        }
    }

    public void drawImageRect(ImageRegion image, IntRect rect) {
        drawImageRaw(image, rect.x, rect.y, rect.width, rect.height, 0.0f);
    }

    /**
     * The first call after startTime was reset returns 0 and records the base. Later calls return
     * the nanoseconds since that call.
     */
    public final long getElapsedNanos() {
        long time = System.nanoTime();
        if (startTime == 0L) {
            startTime = time;
            return 0L;
        }
        return time - startTime;
    }

    public void sendEvent(int category, int action) {
        sendEventFull(category, action, "", 0L);
    }

    /**
     * Scales the texture uniformly by the smaller of the two axis ratios, aligns it inside the box
     * and draws it with full UVs. For example a 100×50 texture in a 200×200 box gets scale 2, is
     * drawn 200×100 and, centred, starts 50 below y. Returns the scale, or 1 when the texture is
     * null or not loaded.
     */
    public float drawTextureFit(Texture texture, float x, float y, float w, float h, int hAlign, int vAlign, float rotation) {
        float drawX;
        float drawY;
        float drawWidth;
        float drawHeight;
        float imgScale;
        if (texture == null) {
            return 1.0f;
        }
        if (!texture.loaded) {
            return 1.0f;
        }
        float scaleX = w / texture.width;
        float scaleY = h / texture.height;
        if (scaleX > scaleY) {
            imgScale = scaleY;
        } else {
            imgScale = scaleX;
        }
        // hAlign 0 aligns left, 2 aligns right and any other value centres. vAlign uses the same
        // codes for top and bottom.
        switch (hAlign) {
            case 0:
                drawX = x;
                drawWidth = texture.width * imgScale;
                break;
            case 2:
                drawX = x + (w - (texture.width * imgScale));
                drawWidth = texture.width * imgScale;
                break;
            default:
                drawX = x + ((w - (texture.width * imgScale)) / 2.0f);
                drawWidth = texture.width * imgScale;
                break;
        }
        switch (vAlign) {
            case 0:
                drawY = y;
                drawHeight = texture.height * imgScale;
                break;
            case 2:
                drawY = y + (h - (texture.height * imgScale));
                drawHeight = texture.height * imgScale;
                break;
            default:
                drawY = y + ((h - (texture.height * imgScale)) / 2.0f);
                drawHeight = texture.height * imgScale;
                break;
        }
        spriteBatch.bindTexture(texture.ids[0]);
        spriteBatch.setUv(0.0f, 0.0f, 1.0f, 1.0f);
        spriteBatch.drawQuad(drawX, drawY, drawWidth, drawHeight, rotation);
        return imgScale;
    }

    /**
     * The plugin manager gets the first chance to handle the result. If it consumes it, true is
     * returned and no listener sees it. Otherwise both listeners are told and false is returned,
     * even if a listener throws.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (pluginManager.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (lifecycleListener != null) {
                lifecycleListener.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (secondaryListener != null) {
                secondaryListener.onActivityResult(requestCode, resultCode, data);
                return false;
            }
            return false;
        } catch (Exception e) {
            reportException(e);
            return false;
        }
    }

    public void sendEventWithLabel(int category, int action, String label) {
        sendEventFull(category, action, label, 0L);
    }

    /**
     * Same fit-and-align logic as drawTextureFit, but measured against the atlas region's rect. It
     * draws from the layer texture with the region's UVs, and returns 1 when image is null.
     */
    public float drawImageFit(ImageRegion image, float x, float y, float w, float h, int hAlign, int vAlign, float rotation) {
        float drawWidth;
        float drawX;
        float drawY;
        float drawHeight;
        float imgScale;
        if (image == null) {
            return 1.0f;
        }
        float scaleX = w / image.rect.width;
        float scaleY = h / image.rect.height;
        if (scaleX > scaleY) {
            imgScale = scaleY;
        } else {
            imgScale = scaleX;
        }
        switch (hAlign) {
            case 0:
                drawX = x;
                drawWidth = image.rect.width * imgScale;
                break;
            case 2:
                drawX = x + (w - (image.rect.width * imgScale));
                drawWidth = image.rect.width * imgScale;
                break;
            default:
                drawX = x + ((w - (image.rect.width * imgScale)) / 2.0f);
                drawWidth = image.rect.width * imgScale;
                break;
        }
        switch (vAlign) {
            case 0:
                drawY = y;
                drawHeight = image.rect.height * imgScale;
                break;
            case 2:
                drawY = y + (h - (image.rect.height * imgScale));
                drawHeight = image.rect.height * imgScale;
                break;
            default:
                drawY = y + ((h - (image.rect.height * imgScale)) / 2.0f);
                drawHeight = image.rect.height * imgScale;
                break;
        }
        spriteBatch.bindTexture(textureIds[image.layer]);
        spriteBatch.setUv(image.u, image.v, image.uSize, image.vSize);
        spriteBatch.drawQuad(drawX, drawY, drawWidth, drawHeight, rotation);
        return imgScale;
    }

    /**
     * lock is the one lock that loadApp and scene callbacks hold. When another thread holds it, the
     * frame is skipped instead of blocking the GL thread.
     */
    public boolean tryRunFrame() {
        // The per-frame counters reset even when this frame is skipped.
        quadCount = 0;
        drawCalls = 0;
        // tryLock keeps the GL thread from waiting while loadApp or a lifecycle callback holds the
        // lock.
        if (this.lock.tryLock()) {
            try {
                this.needsRedraw = true;
                // A frame that sets needsRedraw again is rendered again right away, before the
                // lock is released.
                while (this.needsRedraw) {
                    this.needsRedraw = false;
                    renderFrame();
                }
                // The screenshot is read while the frame just drawn is still in the framebuffer
                // and the lock is still held.
                shareScreenshot();
                return true;
            } catch (Exception e) {
                reportException(e);
                return true;
            } finally {
                this.lock.unlock();
            }
        } else {
            logInfo("Core", "skip frame");
            return false;
        }
    }

    /**
     * Joins the category and action names and an optional label with underscores, skipping empty
     * parts. For example (5, 1, "") gives "Screenshot_Share", (1, 2, "x") gives "Game_Done_x" and
     * (0, 6, "") gives "InAppBanner". Unknown codes add nothing, a fully empty name sends nothing,
     * and nothing is sent without analytics.
     */
    public void sendEventFull(int category, int action, String label, long value) {
        try {
            if (analytics == null) {
                return;
            }
            String categoryName = "";
            String actionName = "";
            switch (category) {
                case 1:
                    categoryName = "Game";
                    break;
                case 2:
                    categoryName = "SocialMedia";
                    break;
                case 3:
                    categoryName = "App";
                    break;
                case 4:
                    categoryName = "TurnBasedGame";
                    break;
                case 5:
                    categoryName = "Screenshot";
                    break;
                case 6:
                    categoryName = "RewardAd";
                    break;
                case 7:
                    categoryName = "Payment";
                    break;
                case 8:
                    categoryName = "Promotion";
                    break;
                case 9:
                    categoryName = "MultiplayerGame";
                    break;
                case 10:
                    categoryName = "InterstitialAd";
                    break;
                case 11:
                    categoryName = "BannerAd";
                    break;
            }
            switch (action) {
                case 1:
                    actionName = "Share";
                    break;
                case 2:
                    actionName = "Done";
                    break;
                case 3:
                    actionName = "Homepage";
                    break;
                case 4:
                    actionName = "MoreGames";
                    break;
                case 5:
                    actionName = "RateApp";
                    break;
                case 6:
                    actionName = "InAppBanner";
                    break;
                case 7:
                    actionName = "Start";
                    break;
                case 8:
                    actionName = "StartAuto";
                    break;
                case 9:
                    actionName = "Join";
                    break;
                case 10:
                    actionName = "JoinAuto";
                    break;
                case 11:
                    actionName = "Turn";
                    break;
                case 12:
                    actionName = "About";
                    break;
                case 13:
                    actionName = "Policy";
                    break;
                case 14:
                    actionName = "Terms";
                    break;
                case 15:
                    actionName = "Cookies";
                    break;
                case 16:
                    actionName = "Hint";
                    break;
                case 17:
                    actionName = "Ask";
                    break;
                case 18:
                    actionName = "Show";
                    break;
                case 19:
                    actionName = "Earn";
                    break;
                case 20:
                    actionName = "Store";
                    break;
                case 21:
                    actionName = "Pay";
                    break;
                case 22:
                    actionName = "Payed";
                    break;
                case 23:
                    actionName = "Rest";
                    break;
                case 24:
                    actionName = "Market";
                    break;
                case 25:
                    actionName = "OpenLink";
                    break;
                case 26:
                    actionName = "AskForInstall";
                    break;
                case 27:
                    actionName = "InstallInstant";
                    break;
                case 28:
                    actionName = "InterstitialDlg";
                    break;
                case 29:
                    actionName = "InterstitialInApp";
                    break;
            }
            String name;
            if (actionName.length() > 0) {
                name = (categoryName.length() > 0 ? categoryName + "_" : categoryName) + actionName;
            } else {
                name = categoryName;
            }
            if (label.length() > 0) {
                if (name.length() > 0) {
                    name += "_";
                }
                name += label;
            }
            if (name.length() > 0) {
                analytics.logEvent(name, categoryName, actionName, value);
                logInfo("Core", "Event: " + name + " =  " + String.valueOf(value));
            }
        } catch (Exception e) {
            logError("Core", "send Event Error");
        }
    }

    /**
     * Stretches the region to exactly w×h with no aspect fit and no null check.
     */
    public void drawImageRaw(ImageRegion image, float x, float y, float w, float h, float rotation) {
        spriteBatch.bindTexture(textureIds[image.layer]);
        spriteBatch.setUv(image.u, image.v, image.uSize, image.vSize);
        spriteBatch.drawQuad(x, y, w, h, rotation);
    }

    /**
     * -1 means no direction. The scene receives the horizontal direction with -1 for the vertical
     * axis, and nothing happens while an interstitial is showing.
     */
    public void onHorizontalTouch(int direction) {
        if (direction != -1) {
            if (adManager != null && adManager.interstitial != null && adManager.interstitial.showing) {
                return;
            }
            if (scene != null) {
                scene.onDirection(direction, -1);
            }
        }
    }

    /**
     * Maps screen codes 1 to 16 to analytics page names. Any other code is reported as "Unknow_"
     * plus the number, for example "Unknow_42".
     */
    public void showScreen(int screenId) {
        switch (screenId) {
            case 1:
                setScreenName("Main");
                return;
            case 2:
                setScreenName("Pause");
                return;
            case 3:
                setScreenName("Finish");
                return;
            case 4:
                setScreenName("Highscore");
                return;
            case 5:
                setScreenName("GameOver");
                return;
            case 6:
                setScreenName("Help");
                return;
            case 7:
                setScreenName("Easy");
                return;
            case 8:
                setScreenName("Medium");
                return;
            case 9:
                setScreenName("Hard");
                return;
            case 10:
                setScreenName("Levels");
                return;
            case 11:
                setScreenName("Game");
                return;
            case 12:
                setScreenName("Settings");
                return;
            case 13:
                setScreenName("Loading");
                return;
            case 14:
                setScreenName("Achievements");
                return;
            case 15:
                setScreenName("Interstitial");
                return;
            case 16:
                setScreenName("About");
                return;
            default:
                setScreenName("Unknow_" + String.valueOf(screenId));
                return;
        }
    }

    /**
     * Skipped during monkey testing, both system-detected and from the intent extra, so test runs
     * stay in the foreground.
     */
    public void moveToBackground() {
        if (!ActivityManager.isUserAMonkey() && !isMonkeyMode()) {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Vertical counterpart of onHorizontalTouch. The horizontal argument passed on is -1.
     */
    public void onVerticalTouch(int direction) {
        if (direction != -1) {
            if (adManager != null && adManager.interstitial != null && adManager.interstitial.showing) {
                return;
            }
            if (scene != null) {
                scene.onDirection(-1, direction);
            }
        }
    }

    public void setSoundVolume(int soundId, int volume) {
        if (soundManager != null) {
            soundManager.setVolume(soundId, volume);
        }
    }

    public void drawRect(float x, float y, float w, float h) {
        drawRectInternal(x, y, w, h, 0.0f);
    }

    /**
     * Runs on the GL thread for each surface size change. The size update happens under lock
     * because it calls menu and scene resize callbacks. The GL matrices and clip are then set from
     * the new design size.
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        logInfo("Core", "Screen size  " + String.valueOf(width) + " x " + String.valueOf(height));
        lock.lock();
        try {
            applyViewport();
            // Zeroing forces setScreenSize to recompute even when the reported size has not
            // changed.
            screenWidth = 0;
            screenHeight = 0;
            setScreenSize(width, height);
            appReady = true;
        } catch (Exception e) {
            reportException(e);
        } finally {
            lock.unlock();
        }
        GLES20.glViewport(0, 0, designWidth, designHeight);
        spriteBatch.setClip(0, 0, designWidth, designHeight);
        modelView.setIdentity();
        modelView.ortho(0.0f, designWidth, designHeight, 0.0f, 0.0f, 1.0f);
        // Ads are refreshed on the UI thread, and only when the surface height really changed,
        // since the banner layout depends on it.
        if (this.lastSurfaceHeight != height) {
            lastSurfaceHeight = height;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAds();
                }
            });
        }
    }

    /**
     * Runs on the thread started by onSurfaceCreated and holds the lock for the whole scene load,
     * so GL frames are skipped meanwhile. The load counter is reset so incrementLoadCounter can
     * report progress against loadCounterMax.
     */
    public final void loadApp() {
        logInfo("Core", "start app loading");
        lock.lock();
        try {
            Widget.manager.clear();
            loadCounter = 0;
            scene.load();
            logInfo("Core", "App setup: " + loadCounter + " files loaded");
            // A mismatch is only logged. It shows that loadCounterMax no longer matches the number
            // of files the scene actually loads.
            if (loadCounterMax > 0 && loadCounterMax != loadCounter) {
                logInfo("Core", "LoadCounter(" + loadCounter + ") doesn't match LoadCounterMax(" + loadCounterMax + ")!");
            }
            scene.onResize(getDisplayWidth(), getDisplayHeight());
            scene.onStart();
        } catch (Exception e) {
            reportException(e);
        } finally {
            lock.unlock();
        }
        logInfo("Core", "App loaded");
        // Set after the lock is released, and also when scene.load threw, since the catch above
        // only reports the exception. From here on renderFrame draws the scene.
        appLoaded = true;
        activity.onAppLoaded();
    }

    /**
     * The flat colour is drawn with straight-alpha blending using the white placeholder texture,
     * and the premultiplied blend is restored afterwards.
     */
    public void drawRectInternal(float x, float y, float w, float h, float rotation) {
        setBlendMode(false);
        drawPlaceholder();
        spriteBatch.drawQuad(x, y, w, h, rotation);
        setBlendMode(true);
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Every surface creation reloads the app through loadApp, and frames only clear the screen
        // until that load finishes.
        appLoaded = false;
        frameTimer.init((int) currentTimeMillis());
        Thread.currentThread().setName("ASCore");
        int[] maxSize = new int[1];
        // Atlases are up to 2048 px, so smaller limits show a dialog, but setup continues.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        logInfo("Core", "GL_MAX_TEXTURE_SIZE " + String.valueOf(maxSize[0]));
        if (maxSize[0] < 2048) {
            showUnsupportedError("Unsupported texture size");
        }
        // Depth testing starts off. 2D drawing depends on draw order, and setupDrawState turns
        // depth and culling off again after the 3D pass.
        GLES20.glClearDepthf(1.0f);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_ALPHA);
        ShaderFactory.init();
        // The menu layout is parsed here, on the GL thread, before the loader starts, and sized to
        // the current display area.
        if (menuFile.length() > 0) {
            String content = readText(menuFile);
            if (content.length() == 0) {
                logError("Core", "menu file empty");
            } else {
                menuLayout = new MenuLayout();
                menuLayout.parse(content);
                menuLayout.resize(getDisplayWidth(), getDisplayHeight());
            }
        }
        GLES20.glViewport(0, 0, designWidth, designHeight);
        spriteBatch.setClip(0, 0, designWidth, designHeight);
        modelView.setIdentity();
        modelView.ortho(0.0f, designWidth, designHeight, 0.0f, 0.0f, 1.0f);
        // ShaderFactory.init has to run before the default shader is created, and the batch needs
        // that shader before begin can use it.
        shader = ShaderFactory.createDefault();
        applyViewport();
        spriteBatch.init(shader);
        Bitmap whiteBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // drawRect tints this white texture with the current colour.
        whiteBitmap.eraseColor(Color.WHITE);
        placeholderTexture = new Texture(whiteBitmap);
        logInfo("Core", "add app loading to queue");
        try {
            // Loading runs on its own thread so the GL thread can return and keep skipping frames
            // until appLoaded is set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadApp();
                    } catch (Exception e) {
                        GameEngine.reportException(e);
                    }
                }
            }).start();
            // The scene's surface callback takes the same lock. It may run before loadApp starts
            // or wait until loadApp has finished.
            lock.lock();
            try {
                scene.onSurfaceCreated();
            } catch (Exception e) {
                reportException(e);
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            reportException(e);
        }
        if (lifecycleListener != null) {
            lifecycleListener.onResume();
        }
        // Restarts the elapsed clock so that lastFrameTime and the next frame measure from 0.
        startTime = 0L;
        lastFrameTime = getElapsedMillis();
        appReady = true;
        activity.getGameView().resumeRendering();
    }

    /**
     * Reads an optional system_config.txt, lower-cased. Text of 3 characters or less is ignored.
     * Otherwise the first of three vendor names found, in the order checked, sets code 4, 5 or 1,
     * and without a match the code stays 0. It always ends by creating a single image layer.
     */
    public void detectSystem() {
        deviceVendor = 0;
        try {
            if (assetExists("system_config.txt")) {
                String content = readText("system_config.txt").toLowerCase();
                if (content.length() > 3) {
                    if (content.contains("huawei")) {
                        deviceVendor = 4;
                    } else if (content.contains("samsung")) {
                        deviceVendor = 5;
                    } else if (content.contains("amazon")) {
                        deviceVendor = 1;
                    }
                }
            }
        } catch (Exception e) {
            logError("Core", "Error while reading system config");
        }
        initImageCache(1);
    }

    public double getFrameDelta() {
        return frameDelta;
    }

    public void onPauseScene() {
        if (scene != null) {
            scene.pauseGame();
        }
    }

    public void showShare() {
        if (shareManager != null) {
            shareManager.share();
            sendEvent(2, 1);
        }
    }

    public void onDestroyGame() {
        try {
            if (adManager != null) {
                adManager.destroy();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (scene != null) {
                lock.lock();
                try {
                    scene.onStop();
                } catch (Exception e) {
                    reportException(e);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            for (int i = 0; i < lifecycleItems.size; i++) {
                try {
                    lifecycleItems.items[i].onPause();
                } catch (Exception ex) {
                    // Ignore cleanup errors.
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (secondaryListener != null) {
                secondaryListener.onDestroy();
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Runs after each frame but acts only when a screenshot was requested. It writes the
     * inset-free part of the frame as a PNG into the external cache, then either passes the path
     * to the scene or opens the system share chooser. Both success paths send event (5, 1).
     */
    @SuppressLint("SetWorldReadable")
    public final void shareScreenshot() {
        Bitmap bitmap;
        FileOutputStream fileOut;
        if (!screenshotPending) {
            return;
        }
        screenshotPending = false;
        File imageFile;
        try {
            // GL reads from the bottom-left corner, so the bottom inset is the y origin. For
            // example 1080×1920 with safeTop 80 captures 1080×1840 starting at y 0.
            bitmap = readPixels(safeLeft, safeBottom, screenWidth - (safeLeft + safeRight), screenHeight - (safeTop + safeBottom));
            File sharedDir = new File(activity.getExternalCacheDir(), "share_images/");
            sharedDir.mkdirs();
            imageFile = new File(sharedDir, "screen2share.png");
            if (imageFile.exists()) {
                imageFile.delete();
            }
            fileOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            fileOut.flush();
            fileOut.close();
        } catch (Exception e) {
            reportException(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        try {
            // The PNG is made readable for all, and a failure to do so is only logged.
            if (!imageFile.setReadable(true, false)) {
                logError("Core", "can not change screenshot permission");
            }
        } catch (Exception e) {
            reportException(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        if (!shareViaIntent) {
            scene.onScreenshot(imageFile.getAbsolutePath());
            sendEvent(5, 1);
            return;
        }
        try {
            // The content URI authority is the package name plus ".provider", which the app's
            // FileProvider declaration has to match.
            Uri path = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", imageFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            shareIntent.putExtra(Intent.EXTRA_TEXT, SocialManager.getShareText());
            activity.startActivity(Intent.createChooser(shareIntent, "Share photo"));
        } catch (Exception e) {
            showToast("Can not load screenshot for sharing :-(");
            reportException(e);
            return;
        }
        sendEvent(5, 1);
    }

    public void showRewardedAd() {
        if (!canShowReward()) {
            return;
        }
        if (purchaseManager != null) {
            purchaseManager.showRewardedVideo();
        }
    }

    public void showAbout() {
        Helpers.showAbout();
    }

    /**
     * Returns the region names of one layer in slot order. A negative or out-of-range layer gives
     * an empty list.
     */
    public TypedList<String> getImageNames(int layer) {
        TypedList<String> names = new TypedList<String>(String.class);
        if (layer >= 0) {
            if (layer < imageTable.length) {
                for (int i = 0; i < imageCounts[layer]; i++) {
                    if (i < imageTable[layer].length && imageTable[layer][i] != null) {
                        names.add(imageTable[layer][i].name);
                    }
                }
            }
        }
        return names;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    /**
     * Builds a version text from package info and build time, then shows it as a long toast.
     */
    public void showVersionToast() {
        String tempText = "";
        try {
            PackageInfo pInfo = instance.getActivity().getPackageManager().getPackageInfo(instance.getActivity().getApplicationInfo().packageName, 0);
            tempText = "Version: " + pInfo.versionName + "\n";
            tempText = tempText + "Code: " + pInfo.versionCode + "\n";
            tempText = tempText + "Tag: " + "a91d8dfe" + "\n";
            long buildTime = Helpers.buildInfo.getBuildTime(instance.getActivity());
            if (buildTime > 1) {
                tempText = tempText + "Build: " + Helpers.buildInfo.format("yyyy_MM_dd_HH_mm_ss", buildTime);
                Helpers.buildInfo.format("yyyy", buildTime);
            }
        } catch (Exception e) {
        }
        final String versionText = tempText;
        // A 30,000 total with a 3,000 tick re-shows the toast on every tick, so the version stays
        // on screen for the whole countdown.
        CountDownTimer timer = new CountDownTimer(30000L, 3000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Toast toast = Toast.makeText(activity, versionText, Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void playSound(int soundId) {
        playSound(soundId, false);
    }

    /**
     * Posted to the UI thread and skipped when the activity is finishing. The dialog has a single
     * OK button that only closes it.
     */
    public void showAlert(final String title, final String message) {
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (instance.getActivity().isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(instance.getActivity());
                    builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
                } catch (Exception e) {
                    reportException(e);
                }
            }
        });
    }

    /**
     * Every readText, readBytes, uploadTexture and loadSound call counts, including loads of
     * files that were not found.
     */
    public void incrementLoadCounter() {
        loadCounter++;
        activity.setLoadProgress(loadCounter, loadCounterMax);
    }

    /**
     * Runs on the UI thread via activity.post. loop true plays the sound looped and false plays it
     * once.
     */
    public void playSound(final int soundId, final boolean loop) {
        if (soundManager != null) {
            activity.post(new Runnable() {
                @Override
                public void run() {
                    if (loop) {
                        soundManager.playLooped(soundId);
                    } else {
                        soundManager.playOnce(soundId);
                    }
                }
            });
        }
    }

    /**
     * Order matters. Sound, renderer and image layer come first. scene.init runs before the
     * premium check, purchase manager, orientation and ad setup, so values it sets through
     * setPremium, setOrientation, setAccount or setSafeAreaMode take effect here.
     */
    public void initApp() {
        try {
            PackageManager pm = getActivity().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getActivity().getApplicationInfo().packageName, 0);
            if (appInfo != null) {
                pm.getApplicationLabel(appInfo).toString().length();
            }
        } catch (Exception e) {
            Log.e("Core", "Can't get app name");
        }
        ImageManager.create(activity);
        soundManager = new SoundManager(activity);
        gameRenderer = new GameRenderer();
        detectSystem();
        String systemMessage = "";
        // Vendor codes other than 0, 1, 4 and 5 are logged as unknown and reset to 0.
        switch (getSystemType()) {
            case 0:
                systemMessage = "System ANDROID";
                break;
            case 1:
                systemMessage = "System AMAZON";
                break;
            case 4:
                systemMessage = "System HUAWEI";
                break;
            case 5:
                systemMessage = "System SAMSUNG";
                break;
            default:
                systemMessage = "System UNKNOWN force ANDROID";
                deviceVendor = 0;
                break;
        }
        logInfo("Core", systemMessage);
        if (crashHandler != null) {
            crashHandler.attach(this);
        }
        scene.init();
        if (isLogEnabled() && Settings.Secure.getString(instance.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID).equalsIgnoreCase("YOUR_DEVICE_ID"))
            setPremium(true);

        logInfo("Core", "Settings '" + prefsName + "'");
        // A PurchaseManager exists only for vendor 0 without premium. Everywhere else
        // purchaseManager stays null, and isAdFree and canShowReward fall back accordingly.
        if (deviceVendor == 0 && !premiumVersion) {
            purchaseManager = new PurchaseManager();
            purchaseManager.init(this);
        }

        logInfo("Core", "Init social media");
        shareManager = new SocialManager();
        shareManager.init();
        timer.start();

        // Clears every layer's region count and any waiting bitmap, so the next load starts from
        // empty tables.
        for (int i = 0; i < imageCounts.length; i++) {
            imageCounts[i] = 0;
            pendingBitmaps[i] = null;
        }
        texturesDirty = false;
        lastFrameTime = SystemClock.uptimeMillis();

        applyOrientation();
        // Every non-premium build gets an AdManager, including ad-free ones. Ad-free builds skip
        // only AdSetup.init, and the banner stays hidden through applyAdState.
        if (!premiumVersion) {
            if (isAdFree()) {
                logInfo("Core", "Version UNLOCK_APPED");
            } else {
                logInfo("Core", "Version FREE");
                try {
                    AdSetup.init();
                } catch (Exception e) {
                    reportException(e);
                }
            }
            adManager = new AdManager(accountId, accountToken);
        } else {
            logInfo("Core", "Version PREMIUM");
        }
        if (!pluginsInitialized) {
            pluginManager.init();
        }
        if (adManager != null) {
            adManager.setup(activity.getAdLayout(), safeAreaMode);
            applyAdState(bannerShown);
        }
    }

    /**
     * Interstitials are blocked while ad suppression is active or the share manager is busy.
     * Errors in either check are reported and do not block.
     */
    public boolean isInterstitialBlocked() {
        try {
            if (AdSuppression.isActive()) {
                return true;
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (shareManager != null) {
                return shareManager.isBusy();
            }
        } catch (Exception e) {
            reportException(e);
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled. Its only button sends the app to the background through
     * moveToBackground.
     */
    public void showUnsupportedError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance.getActivity().isFinishing()) {
                    return;
                }
                ContextThemeWrapper ctw = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setTitle("Sorry :-(");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveToBackground();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * checkPurchase runs on a new thread, off both the UI and GL threads.
     */
    public void startBackgroundWork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkPurchase();
            }
        }).start();
    }

    /**
     * The queue is copied into the snapshot under queueLock and emptied, then the copies are
     * dispatched outside the lock, so queueInput never waits on scene code. If one dispatch
     * throws, the rest of that batch is dropped.
     */
    public final void processInputQueue() {
        int pending;
        synchronized (this.queueLock) {
            pending = this.queuedInputs;
            for (int i = 0; i < this.queuedInputs; i++) {
                this.inputSnapshot[i].copyFrom(this.inputQueue[i]);
            }
            this.queuedInputs = 0;
        }
        for (int i2 = 0; i2 < pending; i2++) {
            try {
                onTouchInput(
                        this.inputSnapshot[i2].posX,
                        this.inputSnapshot[i2].posY,
                        this.inputSnapshot[i2].kind,
                        this.inputSnapshot[i2].pointerId);
            } catch (Exception e) {
                reportException(e);
                return;
            }
        }
    }

    public void requestAd(int eventCode) {
        requestAdWithDelay(eventCode, false);
    }

    /**
     * Returns at once when ad-free. Otherwise premium is false, so initApp has created adManager.
     * The store label sent to analytics follows the vendor code before the ads are loaded and the
     * banner state is applied.
     */
    public void checkPurchase() {
        if (isAdFree()) {
            return;
        }
        if (analytics != null) {
            String label = "Unknow";
            try {
                if (getSystemType() == 1) {
                    label = "Amazon";
                } else if (getSystemType() == 5) {
                    label = "Samsung";
                } else if (getSystemType() == 4) {
                    label = "Huawei";
                } else if (isInstantApp()) {
                    label = "PlayInstant";
                    logInfo("Core", "Instant Version");
                } else {
                    label = "Play";
                    logInfo("Core", "Play Version");
                }
            } catch (Exception e) {
                reportException(e);
            }
            analytics.setStore(activity, label);
        }
        adManager.load();
        applyAdState(bannerShown);
    }

    /**
     * Pauses the game view and records the event code. uiRefreshPending makes the next frame
     * without a visible interstitial deliver it to the scene. An interstitial is requested with
     * delay 1000, or 1 when showInterstitial is true, only if it is not blocked, an AdManager
     * exists and the app is not ad-free.
     */
    public void requestAdWithDelay(int eventCode, boolean showInterstitial) {
        setViewPaused(true);
        pendingEvent = eventCode;
        uiRefreshPending = true;
        if (!isInterstitialBlocked()) {
            if (adManager != null) {
                if (!isAdFree()) {
                    int delay = 1000;
                    if (showInterstitial) {
                        delay = 1;
                    }
                    adManager.showInterstitial(delay);
                }
            }
        }
    }

    public int getTouchDownX() {
        return touchDown.x;
    }

    /**
     * Counts toward load progress even when the file is missing. The lookup order is the external
     * files directory (if enabled), then a plain file path, then the APK assets. Missing files and
     * IO errors give an empty array.
     */
    public byte[] readBytes(String path) {
        incrementLoadCounter();
        String assetPath = resolveAssetName(path);
        if (!assetExists(assetPath)) {
            logError("Core", "File '" + assetPath + "' not found.");
            return new byte[0];
        }
        try {
            InputStream stream = null;
            if (useExternalFiles) {
                File externalDir = new File(activity.getExternalFilesDir(null).getAbsolutePath());
                File externalFile = new File(externalDir, assetPath);
                if (externalFile.exists()) {
                    stream = new FileInputStream(externalFile);
                    logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                }
            }
            if (stream == null) {
                File file = new File(assetPath);
                if (file.exists()) {
                    stream = new FileInputStream(file);
                }
            }
            if (stream == null) {
                stream = activity.getAssets().open(assetPath);
            }
            if (stream == null) {
                logError("Core", "Can not load file '" + assetPath + "'");
                return new byte[0];
            }
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            return data;
        } catch (IOException e) {
            reportException(e);
            return new byte[0];
        }
    }

    public void openInAppBanner() {
        if (shareManager != null) {
            shareManager.open(false, true);
            sendEvent(2, 6);
        }
    }

    public int getTouchDownY() {
        return touchDown.y;
    }

    /**
     * Same lookup as readBytes, without the plain file path step. The bytes are decoded with the
     * platform default charset, and missing files or IO errors give "".
     */
    public String readText(String assetName) {
        incrementLoadCounter();
        String resolvedName = resolveAssetName(assetName);
        if (!assetExists(resolvedName)) {
            logError("Core", "File '" + resolvedName + "' not found.");
            return "";
        }
        try {
            InputStream stream = null;
            if (useExternalFiles) {
                File externalDir = new File(activity.getExternalFilesDir(null).getAbsolutePath());
                File externalFile = new File(externalDir, resolvedName);
                logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                if (externalFile.exists()) {
                    stream = new FileInputStream(externalFile);
                    logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                }
            }
            if (stream == null) {
                stream = activity.getAssets().open(resolvedName);
            }
            if (stream == null) {
                logError("Core", "Can not load file '" + resolvedName + "'");
                return "";
            }
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            return new String(data);
        } catch (IOException e) {
            reportException(e);
            return "";
        }
    }

    public void onResumeScene() {
        if (scene != null) {
            scene.resumeGame();
        }
    }

    public int getTouchX() {
        return touchCurrent.x;
    }

    /**
     * Only non-ad-free apps with an AdManager are refreshed. The banner height is re-read only
     * while the banner is shown.
     */
    public void refreshAds() {
        if (adManager != null) {
            if (!isAdFree()) {
                adManager.refresh(activity.getAdLayout(), safeAreaMode);
                if (bannerShown) {
                    setBannerHeight(adManager.getHeight());
                }
            }
        }
    }

    public void showMoreGames() {
        if (shareManager != null) {
            shareManager.open(true, false);
            sendEvent(2, 20);
        }
    }

    public int getTouchXFor(int pointerId) {
        return getTouchX();
    }

    public void resetColor() {
        spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void showToast(final String message) {
        try {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.show();
                    } catch (Exception e) {
                        reportException(e);
                    }
                }
            });
        } catch (Exception ex) {
            reportException(ex);
        }
    }

    /**
     * Always 0 for ad-free apps, whatever bannerHeight holds.
     */
    public int getBannerHeight() {
        if (isAdFree()) {
            return 0;
        }
        return bannerHeight;
    }

    public int getTouchY() {
        return touchCurrent.y;
    }

    public void applyOrientation() {
        if (orientation == 1) {
            logInfo("Core", "ScreenOrientation LANDSCAPE");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 2) {
            logInfo("Core", "ScreenOrientation PORTRAIT_AND_LANDSCAPE");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            logInfo("Core", "ScreenOrientation PORTRAIT");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Splits a cleaned atlas line on ';' into name, x, y, width and height. For example
     * "hero;10;20;32;48" yields a 32×48 region at (10,20). Lines with fewer than five fields are
     * dropped, extra fields are ignored, and a non-numeric number field throws
     * NumberFormatException out of parseAtlas.
     */
    public void addImageEntry(String entry, int layer, int textureWidth) {
        int entryLength = entry.length();
        if (entryLength <= 0) {
            return;
        }
        // The trailing ';' makes the last field be stored like the others.
        entry += ';';
        entryLength++;
        int field = 0;
        String value = "";
        ImageRegion image = new ImageRegion();
        image.textureSize = textureWidth;
        image.layer = layer;
        for (int i = 0; i < entryLength; i++) {
            char c = entry.charAt(i);
            if (c != ';') {
                value += c;
            } else {
                switch (field) {
                    case 0:
                        image.name = value;
                        break;
                    case 1:
                        image.rect.x = Integer.parseInt(value);
                        break;
                    case 2:
                        image.rect.y = Integer.parseInt(value);
                        break;
                    case 3:
                        image.rect.width = Integer.parseInt(value);
                        break;
                    case 4:
                        image.rect.height = Integer.parseInt(value);
                        break;
                }
                field++;
                value = "";
            }
        }
        if (field >= 5) {
            // UVs are computed from the region rect and the texture size passed to parseAtlas.
            // uploadTexture may recompute them later with the real width.
            image.updateUv();
            imageTable[layer][imageCounts[layer]] = image;
            imageCounts[layer]++;
        }
    }

    public int getTouchYFor(int pointerId) {
        return getTouchY();
    }

    /**
     * Flushes first, so quads queued under the old matrix are drawn before the shader gets the new
     * one. Then it sets the batch offset (insets, plus the banner in mode 0), viewport, clip and a
     * y-down ortho matrix over the full screen.
     */
    public void applyViewport() {
        if (spriteBatch.isInitialized()) {
            spriteBatch.flush();
        }
        if (safeAreaMode == 0 && !isAdFree()) {
            spriteBatch.setOffset(new IntPoint(safeLeft, bannerHeight + safeTop));
        } else {
            spriteBatch.setOffset(new IntPoint(safeLeft, safeTop));
        }
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        spriteBatch.setClip(0, 0, screenWidth, screenHeight);
        modelView.setIdentity();
        modelView.ortho(0.0f, screenWidth, screenHeight, 0.0f, 0.0f, 1.0f);
        if (shader != null) {
            shader.setMatrix(modelView);
        }
    }

    /**
     * Does nothing before the first surface is ready. Sound resumes, and then the scene's onStart
     * runs under lock.
     */
    public void onStart() {
        if (!appReady) {
            return;
        }
        try {
            soundManager.resume();
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (scene != null) {
                lock.lock();
                try {
                    scene.onStart();
                } catch (Exception e) {
                    reportException(e);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (ActivityManager.isUserAMonkey() || isMonkeyMode()) {
                Toast.makeText(activity, "Start Monkey test", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Returns 1 or 0 instead of a boolean. Only a positive x counts as down.
     */
    public int isTouchDown() {
        return touchCurrent.x > 0 ? 1 : 0;
    }

    /**
     * Resumes the managers, listeners, view, lifecycle items and plugins, each in its own try so
     * one failure does not stop the rest. The scene is resumed last, under lock.
     */
    public void onAppResumed() {
        if (!appReady) {
            return;
        }
        logInfo("Core", "Welcome back");
        // Resetting the clock makes the first frame after resume see a negative delta, which
        // renderFrame clamps to 0 instead of counting the time spent away.
        startTime = 0L;
        try {
            if (purchaseManager != null) {
                purchaseManager.onResume();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (adManager != null) {
                adManager.resume();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (lifecycleListener != null) {
                lifecycleListener.onResume();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            activity.getGameView().resumeRendering();
        } catch (Exception e) {
            reportException(e);
        }
        try {
            for (int i = 0; i < lifecycleItems.size; i++) {
                try {
                    lifecycleItems.items[i].onResume();
                } catch (Exception e) {
                    reportException(e);
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            pluginManager.onResume();
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (secondaryListener != null) {
                secondaryListener.onResume();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (scene != null) {
                lock.lock();
                try {
                    scene.onResume();
                } catch (Exception e) {
                    reportException(e);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Pauses rendering and sound first, then items, scene, listener, timer and secondary listener,
     * each guarded separately. Errors from lifecycle items are swallowed without reporting.
     */
    public void onStop() {
        try {
            activity.getGameView().pauseRendering();
            soundManager.pause();
        } catch (Exception e) {
            reportException(e);
        }
        try {
            for (int i = 0; i < lifecycleItems.size; i++) {
                try {
                    lifecycleItems.items[i].onPause();
                } catch (Exception ex) {
                    // Ignore pause errors.
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (scene != null) {
                lock.lock();
                try {
                    scene.onStop();
                } catch (Exception e) {
                    reportException(e);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (lifecycleListener != null) {
                lifecycleListener.onStop();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (timer != null) {
                timer.stop();
            }
        } catch (Exception e) {
            reportException(e);
        }
        try {
            if (secondaryListener != null) {
                secondaryListener.onStop();
            }
        } catch (Exception e) {
            reportException(e);
        }
        logInfo("Core", "bye");
    }

    /**
     * Builds a symmetric frustum from a vertical field of view in degrees. For fov 65 and near
     * 0.1, top = 0.1·tan(32.5°) ≈ 0.0637, and with aspect 0.75 the right edge is about 0.0478.
     */
    public void setPerspective(float fov, float aspect, float near, float far) {
        // Half the field of view, converted from degrees to radians.
        float top = near * (float) Math.tan(fov * 0.008726646259971648);
        float bottom = -top;
        float left = bottom * aspect;
        float right = top * aspect;
        modelView.frustum(left, right, bottom, top, near, far);
    }

    public void handleBack() {
        if (!isInstantApp()) {
        }
    }

    public void setPremium(boolean premium) {
        premiumVersion = premium;
    }

    public void stopSound(final int soundId) {
        if (soundManager != null) {
            activity.post(new Runnable() {
                @Override
                public void run() {
                    soundManager.stop(soundId);
                }
            });
        }
    }

    public void showInstallDialog(final String message) {
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!instance.getActivity().isFinishing()) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                        builder.setTitle(InstallTexts.title);
                        if (message.length() > 3) {
                            builder.setMessage(message);
                        } else {
                            builder.setMessage(InstallTexts.message);
                        }
                        try {
                            builder.setIcon(getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationContext().getPackageName()));
                        } catch (Exception e) {
                        }
                        builder.setPositiveButton(InstallTexts.install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    handleBack();
                                    dialog.cancel();
                                    sendEvent(3, 27);
                                } catch (Exception e) {
                                    reportException(e);
                                }
                            }
                        });
                        builder.setNegativeButton(InstallTexts.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    reportException(e);
                                }
                            }
                        });
                        builder.show();
                    }
                    sendEvent(3, 26);
                } catch (Exception e) {
                    Log.e("Core", "error while showing the install dialog", e);
                    reportException(e);
                }
            }
        });
    }

    public int getSafeBottom() {
        return safeBottom;
    }

    public int getSystemType() {
        return deviceVendor;
    }

    /**
     * Draws one whole frame on the GL thread, starting with cleared buffers. Nothing
     * else happens until loadApp has finished and set appLoaded.
     */
    public final void renderFrame() {
        // The clear happens even while loading, so the screen stays blank instead of showing stale
        // content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (!appLoaded) {
            logInfo("Core", "skip while loading app!");
            return;
        }
        if (reloadRequested) {
            clearSuspended();
        }
        // Waiting atlas bitmaps are uploaded on this thread, which has the GL context.
        // uploadTexture also rescales the UVs of the already parsed regions.
        if (texturesDirty) {
            for (int i = 0; i < pendingBitmaps.length; i++) {
                if (pendingBitmaps[i] != null) {
                    uploadTexture(pendingBitmaps[i], i, true);
                    pendingBitmaps[i] = null;
                }
            }
            texturesDirty = false;
        }
        if (pendingTextures.size > 0) {
            for (int i2 = 0; i2 < pendingTextures.size; i2++) {
                pendingTextures.items[i2].upload();
            }
            pendingTextures.clear();
        }
        // Restores the 2D viewport, clip and matrix every frame, since the scene may have changed
        // them in the previous frame.
        applyViewport();
        projection.setIdentity();
        double time = getElapsedMillis();
        currentTime = time;
        frameDelta = time - lastFrameTime;
        // A negative delta, for example after the clock was reset on resume, is clamped to 0.
        if (frameDelta < 0.0d) {
            frameDelta = 0.0d;
        }
        lastFrameTime = time;
        // Pixels per frame for crossing the design width in one second. For example width 600 at a
        // 16 ms delta gives 9.6.
        scrollSpeed = (float) (designWidth * frameDelta) / 1000.0f;

        // For example 62 frames counted over 1.03 s give fps 60. The counter then restarts for the
        // next window.
        double elapsed = (time - fpsWindowStart) / 1000.0d;
        if (elapsed > 1.0d) {
            fps = (int) (frameCount / elapsed);
            if (fps < 0) {
                fps = 1;
            }
            frameCount = 0;
            fpsWindowStart = time;
        }
        // The cap keeps the frame counter bounded if the window is not reset for a long time.
        if (frameCount < 100000) {
            frameCount++;
        }
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        spriteBatch.begin();
        spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        shader.setMatrix(modelView);
        // Layer 0 is the default texture for every frame, and the batch offset shifts scene
        // drawing below the top banner and insets.
        spriteBatch.bindTexture(textureIds[0]);
        if (safeAreaMode == 0 && !isAdFree()) {
            spriteBatch.setOffset(new IntPoint(safeLeft, bannerHeight + safeTop));
        } else {
            spriteBatch.setOffset(new IntPoint(safeLeft, safeTop));
        }
        lock.lock();
        try {
            int displayWidth = getDisplayWidth();
            int displayHeight = getDisplayHeight();
            // A size change between frames, for example after setBannerHeight, reaches the scene
            // here. The first frame only records the size.
            if (displayWidth != lastDisplayWidth || displayHeight != lastDisplayHeight) {
                if (lastDisplayHeight > 0) {
                    scene.onResize(displayWidth, displayHeight);
                    logInfo("Core", "update display size it was changed between frames");
                }
                lastDisplayWidth = displayWidth;
                lastDisplayHeight = displayHeight;
            }
            // Touches are replayed under the lock and before the menu update and scene draw, so
            // this frame already reflects them.
            processInputQueue();
            if (menuLayout != null) {
                menuLayout.update();
            }
            drawFrame();
            setBlendMode(true);
            Widget.manager.clearDirtyAll();
            scene.draw();
            if (menuLayout != null) {
                menuLayout.draw();
            }
        } catch (Exception e) {
            reportException(e);
        } finally {
            lock.unlock();
        }
        // From here on drawing uses raw screen pixels, without the inset or banner offset.
        spriteBatch.setOffset(new IntPoint(0, 0));
        setColorRgb255(0, 0, 0);
        // The banner background is drawn in black over its strip, at the top in mode 0 or above
        // the bottom inset otherwise. The fallback banner texture is drawn only when no ad is
        // loaded, and nothing is drawn while a screenshot is pending.
        if (!isAdFree() && bannerVisible && !screenshotPending) {
            boolean bannerLoaded = adManager != null && adManager.isLoaded();
            bannerRect.x = 0;
            bannerRect.y = 0;
            if (safeAreaMode != 0) {
                bannerRect.x = (screenWidth / 2) - (bannerRect.width / 2);
                bannerRect.y = screenHeight - (bannerHeight + safeBottom);
                drawRect(0.0f, screenHeight - (safeBottom + bannerHeight), screenWidth, bannerHeight);
                setColorRgb(1.0f, 1.0f, 1.0f);
                if (!bannerLoaded) {
                    drawBannerAt(bannerRect);
                }
            } else {
                bannerRect.x = (screenWidth / 2) - (bannerRect.width / 2);
                bannerRect.y = safeTop;
                drawRect(0.0f, safeTop, screenWidth, bannerHeight);
                setColorRgb(1.0f, 1.0f, 1.0f);
                if (!bannerLoaded) {
                    drawBannerAt(bannerRect);
                }
            }
        }
        // If textures are still marked dirty here, the design area is blacked out and needsRedraw
        // makes tryRunFrame render again at once.
        if (texturesDirty) {
            setColorRgb(0.0f, 0.0f, 0.0f);
            drawRect(0.0f, 0.0f, designWidth, designHeight);
            needsRedraw = true;
        }
        // Fill the areas outside the safe area.
        setColor(topBar);
        drawRect(0.0f, 0.0f, screenWidth, safeTop);
        setColor(leftBar);
        drawRect(0.0f, 0.0f, safeLeft, screenHeight);
        setColor(bottomBar);
        drawRect(0.0f, screenHeight - safeBottom, screenWidth, safeBottom);
        setColor(rightBar);
        drawRect(screenWidth - safeRight, 0.0f, safeRight, screenHeight);
        // While an interstitial shows, the screen is covered in black. If the interstitial has a
        // duration, a progress bar is drawn, and the ad is closed once the elapsed time passes its
        // duration.
        boolean interstitialShowing = false;
        if (!(adManager == null || isAdFree() || adManager.interstitial == null || !adManager.interstitial.showing)) {
            interstitialShowing = true;
            float progress = 1.0f;

            if (adManager.interstitial.startTime > 0) {
                long now = getElapsedMillisLong();

                // progress runs 30% faster than time. For example duration 2000 with 1000 elapsed
                // gives 0.5·1.3 = 0.65, and the bar is full after about 77% of the duration.
                float value = (float) (now - adManager.interstitial.startTime) / adManager.interstitial.duration;
                if (value > 1) {
                    adManager.interstitial.close();
                    adManager.interstitial.startTime = 0;
                }
                progress = clampFloat(0, value * 1.3f, 1);
            }

            setColorRgb(0, 0, 0);
            drawRect(0.0f, 0.0f, screenWidth, screenHeight);
            if (adManager.interstitial.duration > 1) {
                // The bar is 4× a sixth of the smaller display side wide and a quarter of that
                // sixth high. For a 600×800 display that is 400×25, centred in the design area.
                int w = minInt(getDisplayWidth(), getDisplayHeight()) / 6;
                int h = w / 4;
                w *= 4;
                setColorRgb(0.5f, 0.5f, 0.5f);
                drawRect((designWidth - w) / 2.0f, (designHeight - h) / 2.0f, w, h);
                setColorRgb(0, 0.8f, 0);
                drawRect((designWidth - w) / 2.0f, (designHeight - h) / 2.0f, progress * w, h);
                setColorRgba(1, 1, 1, 0.3f);
                drawRect((designWidth - w) / 2.0f, (designHeight - h) / 2.0f, w, h / 2.0f);
            }
            resetColor();
        }
        // Keeps the refresh pending while the interstitial shows, so the scene moves on only after
        // it has closed.
        if (interstitialShowing) {
            this.uiRefreshPending = true;
        }
        // Runs once per request. It refreshes insets and ads on the UI thread, then, under lock,
        // either ends a pending interstitial through onInterstitialDone with event (3, 29) and a
        // black frame, or calls onNextScreen with the same pendingEvent.
        if (this.uiRefreshPending && !interstitialShowing) {
            this.uiRefreshPending = false;
            try {
                instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateSafeArea();
                            if (orientation == 0 && safeTop > 0) {
                                activity.getGameView().applyFullscreen();
                            }
                            applyAdState(bannerShown);
                        } catch (Exception e) {
                            reportException(e);
                        }
                    }
                });
            } catch (Exception e) {
                reportException(e);
            }
            lock.lock();
            try {
                boolean skipNext = false;
                if (!(this.adManager == null || isAdFree() || this.adManager.interstitial == null || !this.adManager.interstitial.pending)) {
                    this.adManager.interstitial.pending = false;
                    this.scene.onInterstitialDone(this.pendingEvent);
                    instance.sendEvent(3, 29);
                    skipNext = true;
                    setColorRgb(0.0f, 0.0f, 0.0f);
                    drawRect(0.0f, 0.0f, screenWidth, screenHeight);
                }
                if (!skipNext) {
                    this.scene.onNextScreen(this.pendingEvent);
                }
            } catch (Exception e) {
                reportException(e);
            } finally {
                lock.unlock();
            }
            logInfo("Core", "next Screen");
        }
        // Flushes any quads still queued.
        spriteBatch.end();
        getElapsedMillis();
    }

    public int getSafeTop() {
        return safeTop;
    }

    public long getElapsedMillisLong() {
        return (long) getElapsedMillis();
    }

    /**
     * Binds the 16×16 white texture so flat rectangles take exactly the current colour. Before
     * onSurfaceCreated creates it, nothing is bound and the previous texture stays in use.
     */
    public void drawPlaceholder() {
        if (placeholderTexture == null) return;
        if (!placeholderTexture.loaded) return;

        spriteBatch.bindTexture(placeholderTexture.ids[0]);
        shader.setTexRect(0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * apply() writes the change in the background. A failure is reported and the value is not
     * stored.
     */
    public void saveSettingInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void setAccount(String accountId, String accountToken) {
        this.accountId = accountId;
        this.accountToken = accountToken;
    }

    public double getElapsedMillis() {
        return getElapsedNanos() / 1000000.0d;
    }

    public boolean isInstantApp() {
        if (getSystemType() != 0) {
        }
        return false;
    }

    /**
     * For example design height 800 with a 50-pixel banner gives 750 in modes 0 and 1. Other modes
     * return the full design height.
     */
    public int getDisplayHeight() {
        if (safeAreaMode == 0 || safeAreaMode == 1) {
            return designHeight - bannerHeight;
        }
        return designHeight;
    }

    public void requestRedraw() {
        try {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateSafeArea();
                    } catch (Exception e) {
                        reportException(e);
                    }
                }
            });
        } catch (Exception e) {
            reportException(e);
        }
    }

    public int getDisplayWidth() {
        return designWidth;
    }

    /**
     * From API 28 on, and only for activities that support cutouts, this reads the display cutout
     * insets. setSafeArea is called only when one of the four values differs from the stored
     * insets. A missing window, insets or cutout leaves everything unchanged.
     */
    public final void updateSafeArea() {
        if (activity == null) {
            return;
        }
        if (activity.supportsCutout() && Build.VERSION.SDK_INT >= 28) {
            try {
                if (activity.getWindow() == null) {
                    return;
                }
                if (activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                    return;
                }
                DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cutout == null) {
                    return;
                }
                int topInset = cutout.getSafeInsetTop();
                int bottomInset = cutout.getSafeInsetBottom();
                int leftInset = cutout.getSafeInsetLeft();
                int rightInset = cutout.getSafeInsetRight();
                logInfo("Core", "safe area left:" + leftInset + ", top:" + topInset + ", right:" + rightInset + ", bottom:" + bottomInset);
                if (topInset != safeTop || bottomInset != safeBottom || leftInset != safeLeft || rightInset != safeRight) {
                    setSafeArea(topInset, leftInset, rightInset, bottomInset);
                }
            } catch (Exception e) {
                logError("Core", "can't get display cutouts.");
            }
        }
    }

    /**
     * Requires a non-ad-free vendor-0 build with a purchase manager that reports a reward as
     * available.
     */
    public boolean canShowReward() {
        if (isAdFree()) {
            return false;
        }
        if (getSystemType() != 0) {
            return false;
        }
        return purchaseManager != null ? purchaseManager.isRewardAvailable() : false;
    }

    public void requestReload() {
        reloadRequested = true;
    }

    /**
     * Hands the state to the running app, for example 0 to return to the level grid.
     */
    public void switchState(int state) {
        scene.onStateChange(state);
    }

    public void onSceneEvent(int eventType, String data) {
        if (scene != null) {
            scene.onEvent(eventType, data);
        }
    }

    /**
     * Premium is always ad-free. Other vendor codes never are. For vendor 0 the purchase manager's
     * unlock state decides, and without a manager the answer is false.
     */
    public boolean isAdFree() {
        if (premiumVersion) {
            return true;
        }
        if (getSystemType() != 0) {
            return false;
        }
        return purchaseManager != null ? purchaseManager.isUnlocked() : false;
    }

    /**
     * Repeated calls with the same value do nothing. bannerVisible always follows the banner state.
     */
    public void setBannerState(boolean shown) {
        // Repeated calls change nothing, so applyAdState runs only on a real change.
        if (bannerShown == shown) {
            return;
        }
        bannerShown = shown;
        bannerVisible = shown;
        applyAdState(shown);
    }

    /**
     * Clears the reload request and, for ad-free apps, forces the banner hidden with zero height.
     */
    public void clearSuspended() {
        reloadRequested = false;
        try {
            if (isAdFree()) {
                bannerShown = false;
                bannerVisible = false;
                applyAdState(false);
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    public boolean isPluginActive() {
        return pluginManager.isActive();
    }

    /**
     * Ad-free users always count. Otherwise the stored IS_NBO_USER flag, default 1, is read once.
     * A purchase reported by AdManager clears the flag, stores 0 and returns false from then on.
     */
    public boolean isNboUser() {
        if (instance.isAdFree()) {
            return true;
        }
        if (!nboChecked) {
            nboChecked = true;
            nboUser = getSettingInt("IS_NBO_USER", 1) == 1;
        }
        if (AdManager.hasPurchased()) {
            if (nboUser) {
                saveSettingInt("IS_NBO_USER", 0);
                nboUser = false;
            }
            return false;
        }
        return nboUser;
    }

    /**
     * Shows the banner at the ad's height only when visible and not ad-free. Otherwise it hides it
     * and sets the height to 0, which also resizes the scene through setBannerHeight.
     */
    public final void applyAdState(boolean visible) {
        if (adManager != null) {
            if (visible && !isAdFree()) {
                adManager.setHidden(false);
                setBannerHeight(adManager.getHeight());
                return;
            }
            adManager.setHidden(true);
            setBannerHeight(0);
        }
    }

    public boolean getUseExternalFiles() {
        return useExternalFiles;
    }

    /**
     * Turns depth test and face culling off again after the 3D pass and rebinds layer
     * 0.
     */
    public void setupDrawState() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        modelView.setIdentity();
        modelView.ortho(0.0f, screenWidth, screenHeight, 0.0f, 0.0f, 1.0f);
        shader.setMatrix(modelView);
        projection.setIdentity();
        spriteBatch.bindTexture(textureIds[0]);
        spriteBatch.begin();
        setColorRgba(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Does nothing when the activity has no game view.
     */
    public void setViewPaused(boolean paused) {
        if (activity.getGameView() != null) {
            activity.getGameView().setPaused(paused);
        }
    }

    public GameActivity getActivity() {
        return activity;
    }

    /**
     * Fills the glyph tables of one layer. Missing character regions get an empty ImageRegion.
     * Names that parse as integers above 255 go into unicodeImages, and non-numeric names are
     * skipped when parseInt throws.
     */
    public void loadImagesFor(int layer) {
        for (int i = 0; i < 255; i++) {
            ImageRegion image = findImage(String.valueOf(i), layer, false);
            if (image != null) {
                asciiImages[i] = image;
            } else {
                asciiImages[i] = new ImageRegion();
            }
        }
        TypedList<String> imageNames = getImageNames(layer);
        for (int i2 = 0; i2 < imageNames.size; i2++) {
            try {
                int code = Integer.parseInt(imageNames.items[i2]);
                if (code > 255) {
                    ImageRegion image2 = findImage(imageNames.items[i2], layer, false);
                    if (image2 != null) {
                        unicodeImages.put(code, image2);
                    }
                }
            } catch (Exception e) {
            }
        }
        numberImages[0] = findImage("n0", layer, false);
        numberImages[1] = findImage("n1", layer, false);
        numberImages[2] = findImage("n2", layer, false);
        numberImages[3] = findImage("n3", layer, false);
        numberImages[4] = findImage("n4", layer, false);
        numberImages[5] = findImage("n5", layer, false);
        numberImages[6] = findImage("n6", layer, false);
        numberImages[7] = findImage("n7", layer, false);
        numberImages[8] = findImage("n8", layer, false);
        numberImages[9] = findImage("n9", layer, false);
        numberImages[10] = findImage("n10", layer, false);
        numberImages[11] = findImage("n11", layer, false);
        // findImage returns the shared default region for missing names, so numberImages[0] always
        // holds an object here.
        numberImages[0].prepare();
    }

    public void setColorAll(float value) {
        spriteBatch.setColor(value, value, value, value);
    }

    public ASView getGameView() {
        return activity.getGameView();
    }

    public ImageRegion getImage(String name) {
        return findImage(name, -1, true);
    }

    /**
     * The alpha is applied to all four channels. For example 128 gives about 0.502 each, which
     * fades the drawing under premultiplied blending.
     */
    public void setAlpha(int alpha) {
        setColorAll(alpha / 255.0f);
    }

    public float getScrollSpeed() {
        return scrollSpeed;
    }

    /**
     * Reads RGBA pixels from the current framebuffer into an ARGB Bitmap. A GL exception returns
     * null, and the two full-size int arrays can throw OutOfMemoryError for large areas.
     */
    public Bitmap readPixels(int x, int y, int width, int height) throws OutOfMemoryError {
        int dataSize = width * height;
        int[] rawPixels = new int[dataSize];
        int[] flippedPixels = new int[dataSize];
        IntBuffer buffer = IntBuffer.wrap(rawPixels);
        buffer.position(0);
        try {
            // GL returns rows bottom-up, which the loop below reverses.
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            // Flip the rows and swap the red and blue channels.
            for (int j = 0; j < height; j++) {
                int srcRow = width * j;
                int dstRow = (height - j - 1) * width;
                for (int i = 0; i < width; i++) {
                    int pixel = rawPixels[srcRow + i];
                    int value = (pixel >> 16) & 255;
                    // Keeps alpha and green and swaps the other two channels. For example
                    // 0xFF112233 becomes 0xFF332211, written into the mirrored row (row 0 goes to
                    // row height-1).
                    flippedPixels[dstRow + i] = (pixel & 0xFF00FF00) | ((pixel << 16) & 0x00FF0000) | value;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return Bitmap.createBitmap(flippedPixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public ImageRegion getImageFor(String name, int layer) {
        return findImage(name, layer, true);
    }

    /**
     * Sets the banner height, marks the banner shown when it is positive and resizes the scene
     * under lock because the display height depends on it. Heights of 1 or less still size the
     * rect as 50. The width keeps a 320:50 ratio: 100 gives 640×100, and 0 gives 320×50.
     */
    public void setBannerHeight(int height) {
        this.bannerHeight = height;
        if (height > 0) {
            bannerShown = true;
        }
        float rectHeight = height;
        if (rectHeight <= 1.0) {
            rectHeight = 50.0f;
        }
        bannerRect = new IntRect(0, 0, (int) (rectHeight / 50 * 320), (int) rectHeight);
        lock.lock();
        try {
            scene.onResize(getDisplayWidth(), getDisplayHeight());
        } catch (Exception e) {
            reportException(e);
        } finally {
            lock.unlock();
        }
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Case-insensitive lookup. Layer -1 searches every layer in order and returns the first match.
     * Any other invalid layer, or a miss, returns the shared 1×1 default region on layer 0. With
     * strict set, a miss is logged.
     */
    public ImageRegion findImage(String name, int layer, boolean strict) {
        if (name == null) {
            name = "return_tmp_img";
        }
        if (layer == -1) {
            for (int table = 0; table < imageTable.length; table++) {
                if (imageTable[table] != null) {
                    for (int j = 0; j < imageCounts[table]; j++) {
                        if (imageTable[table][j] != null && imageTable[table][j].name != null && imageTable[table][j].name.equalsIgnoreCase(name)) {
                            return imageTable[table][j];
                        }
                    }
                }
            }
        } else if (layer >= 0 && layer < imageTable.length && imageTable[layer] != null) {
            for (int i = 0; i < imageCounts[layer]; i++) {
                if (imageTable[layer][i] != null && imageTable[layer][i].name != null && imageTable[layer][i].name.equalsIgnoreCase(name)) {
                    return imageTable[layer][i];
                }
            }
        }
        if (defaultImage == null) {
            defaultImage = new ImageRegion();
            defaultImage.uSize = 1.0f;
            defaultImage.vSize = 1.0f;
            defaultImage.layer = 0;
            defaultImage.rect.width = 1;
            defaultImage.rect.height = 1;
            // A texture size of 10000 turns the 1×1 rect into very small UVs, so the fallback
            // samples a tiny corner of layer 0.
            defaultImage.textureSize = 10000;
            defaultImage.updateUv();
        }
        if (strict) {
            logError("Core", "Image '" + name + "' not found");
        }
        return defaultImage;
    }

    public void setSafeAreaMode(int mode) {
        safeAreaMode = mode;
    }

    public double getTimeSeconds() {
        return System.currentTimeMillis() / 1000.0d;
    }

    public void loadImage(String name) {
        loadBitmapLayer(name, 0, true);
    }

    public void setColorRgb(float r, float g, float b) {
        spriteBatch.setColor(r, g, b, 1.0f);
    }

    /**
     * Encodes the local date as years since 2000, month and day: year 2000+y, month m and day d
     * give y·10000 + m·100 + d. Years before 2000 count as 0.
     */
    public int getDateCode() {
        Calendar cal = Calendar.getInstance();
        return (maxInt(0, cal.get(Calendar.YEAR) - 2000) * 10000) + ((cal.get(Calendar.MONTH) + 1) * 100) + cal.get(Calendar.DAY_OF_MONTH);
    }

    public void loadLayer(String layerName, int slot) {
        loadBitmapLayer(layerName, slot, true);
    }

    public void setColorRgba(float r, float g, float b, float a) {
        spriteBatch.setColor(r, g, b, a);
    }

    /**
     * Decodes two getDateCode values and returns the absolute whole-day difference, so the
     * argument order does not matter. Both calendars keep the current time of day, and the
     * division by 86,400,000 ms truncates. Any exception gives 0.
     */
    public int daysBetween(int dateA, int dateB) {
        try {
            int yearA = 2000 + (dateA / 10000);
            int monthA = (dateA % 10000) / 100;
            int dayA = dateA % 100;
            int yearB = 2000 + (dateB / 10000);
            int monthB = (dateB % 10000) / 100;
            int dayB = dateB % 100;
            // Date codes store months 1-based, Calendar expects them 0-based.
            Calendar dateAObj = Calendar.getInstance();
            dateAObj.set(yearA, monthA - 1, dayA);
            Calendar dateBObj = Calendar.getInstance();
            dateBObj.set(yearB, monthB - 1, dayB);
            return (int) (Math.abs(dateAObj.getTimeInMillis() - dateBObj.getTimeInMillis()) / 86400000L);
        } catch (Exception e) {
            reportException(e);
            return 0;
        }
    }

    /**
     * Decodes an atlas bitmap at sampleSize, from the external directory if enabled or else from
     * assets. The upload is queued for the GL thread (runOnUI true) or done at once. Then the
     * region list is parsed from "<name>.txt", or else "<name>c.txt", using the unresolved name.
     * Layer 0 also sets up glyphs, the line image and the fallback banner.
     */
    public void loadBitmapLayer(String assetName, int layer, boolean runOnUI) {
        int maxTextureSize = 2048;
        String resolvedName = resolveAssetName(assetName);
        Bitmap decoded = null;

        if (!assetExists(resolvedName)) {
            logError("Core", "Image layer '" + resolvedName + "' not found.");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the atlas at its pixel size whatever the screen density. Only
        // inSampleSize shrinks it.
        options.inScaled = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize;

        if (useExternalFiles) {
            try {
                File externalDir = new File(this.activity.getExternalFilesDir(null).getAbsolutePath());
                File externalFile = new File(externalDir, resolvedName);
                if (externalFile.exists()) {
                    decoded = BitmapFactory.decodeFile(externalFile.getAbsolutePath(), options);
                    if (decoded != null) {
                        logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                logError("Core", "Error while loading external file" + e.getMessage());
            }
        }

        if (decoded == null) {
            try (InputStream stream = this.activity.getAssets().open(resolvedName)) {
                decoded = BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception e2) {
                reportException(e2);
                logError("Core", "Error while loading external file" + e2.getMessage());
                return;
            }
        }

        if (decoded == null) {
            logError("Core", "Could not load layer '" + resolvedName + "'.");
            return;
        }

        // With deferred upload the bitmap is only handed over under lock, and the GL thread
        // uploads it at the start of the next rendered frame. The loading thread waits here while
        // a frame is being drawn.
        if (runOnUI) {
            // Upload happens on the GL thread during the next frame.
            this.lock.lock();
            try {
                this.pendingBitmaps[layer] = decoded;
                this.texturesDirty = true;
            } catch (Exception e3) {
                reportException(e3);
            } finally {
                this.lock.unlock();
            }
        } else {
            // The immediate upload makes GL calls, so this branch needs the GL thread. Its return
            // value, the source width, replaces the 2048 default for UV computation.
            maxTextureSize = uploadTexture(decoded, layer, runOnUI);
        }

        if (assetExists(assetName + ".txt")) {
            parseAtlas(readText(assetName + ".txt"), layer, maxTextureSize);
        } else {
            parseAtlas(readText(assetName + "c.txt"), layer, maxTextureSize);
        }
        if (layer == 0) {
            loadImagesFor(0);
            ImageRegion line = getImageFor("system_line", layer);
            lineImage = line;
            // Insets the line image by 4 pixels on each side. For example x 10 and width 100
            // become x 14 and width 92.
            line.rect.x += 4;
            line.rect.width -= 8;
            line.updateUv();
            banner = new Texture("as_banner");
            // The fallback banner rect uses the same 320:50 sizing as setBannerHeight, with 50
            // pixels when no banner height is known yet.
            float rectHeight = getBannerHeight();
            if (rectHeight <= 1.0) {
                rectHeight = 50.0f;
            }
            bannerRect = new IntRect(0, 0, (int) (rectHeight / 50 * 320), (int) rectHeight);
        }
    }

    /**
     * Converts 0–255 channels to the 0–1 range the batch uses. For example (255, 128, 0) gives
     * (1.0, 0.502, 0.0) with full alpha.
     */
    public void setColorRgb255(int r255, int g255, int b255) {
        spriteBatch.setColor(r255 / 255.0f, g255 / 255.0f, b255 / 255.0f, 1.0f);
    }

    /**
     * Counts toward load progress, replaces the layer's GL texture and sets mipmapped filtering.
     * It returns the width multiplied by sampleSize (1 for a null or tiny bitmap), then recycles
     * the bitmap, so the caller cannot use it afterwards.
     */
    public final int uploadTexture(Bitmap bmp, int layer, boolean runOnUIThread) {
        incrementLoadCounter();
        if (bmp == null) {
            logError("Core", "The texture data empty");
            return 1;
        }
        // Only names above 0 are deleted, because -1 marks a layer that was never uploaded.
        if (textureIds[layer] > 0) {
            GLES20.glDeleteTextures(1, textureIds, layer);
        }
        GLES20.glGenTextures(1, textureIds, layer);
        int textureId = textureIds[layer];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Multiplying by sampleSize undoes the decode shrink. For example a 2048-wide atlas
        // decoded at sample size 2 (1024 pixels) still reports 2048, which keeps the atlas pixel
        // rects and their UVs consistent.
        int sourceWidth = bmp.getWidth() * sampleSize;
        if (sourceWidth < 10) {
            logError("Core", "The texture is empty");
            return 1;
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Layer 0 clamps at its edges. Other layers repeat, so their textures can tile.
        if (layer == 0) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        // For a deferred upload the regions were parsed with a guessed size, so each region's
        // textureSize is set to the real width and its UVs recomputed.
        if (runOnUIThread) {
            for (int i = 0; i < imageCounts[layer]; i++) {
                imageTable[layer][i].textureSize = sourceWidth;
                imageTable[layer][i].updateUv();
            }
        }
        bmp.recycle();
        pendingBitmaps[layer] = null;
        return sourceWidth;
    }

    public void setColorRgba255(int r255, int g255, int b255, int a255) {
        spriteBatch.setColor(r255 / 255.0f, g255 / 255.0f, b255 / 255.0f, a255 / 255.0f);
    }

    public static float minFloat(float a, float b) {
        return !(a > b) ? a : b;
    }

    public static int maxInt(int a, int b) {
        return a <= b ? b : a;
    }

    public static int minInt(int a, int b) {
        return a >= b ? b : a;
    }

    public static float absFloat(float value) {
        return value < 0.0f ? -value : value;
    }

    public static float radToDeg(float radians) {
        return radians * 57.29578f;
    }

    /**
     * Arguments are (min, value, max). For example clampFloat(0, 1.3, 1) returns 1.
     */
    public static float clampFloat(float min, float value, float max) {
        if (value < min) return min;

        if (value > max) return max;
        return value;
    }

    public static int clampInt(int min, int value, int max) {
        if (value < min) return min;

        if (value > max) return max;
        return value;
    }

    /**
     * Multiplies by π/180. For example 90 degrees gives about 1.5708 radians.
     */
    public static float degToRad(float degrees) {
        return degrees * 0.017453292f;
    }

    public void onEmptyHook(int index) {
    }

    public boolean isInputEnabled() {
        return false;
    }

    public boolean setSafeAreaFromInsets() {
        return true;
    }

    /**
     * One queued touch. kind is the event kind as used by onTouchInput (0 press, 1 release, 2
     * move).
     */
    public class TouchEvent {
        public int posX;
        public int posY;
        public int kind;
        public int pointerId;

        /**
         * Copies the values, so the queue entry can be reused as soon as the lock is released.
         */
        public void copyFrom(TouchEvent other) {
            this.posX = other.posX;
            this.posY = other.posY;
            this.kind = other.kind;
            this.pointerId = other.pointerId;
        }
    }

    /**
     * Inner class, so flushes and queued quads also update the engine's drawCalls and quadCount.
     * Call order per pass: begin, then setColor, then bind and draw quads, then end. Changing the
     * texture or calling flush sends the queued quads to GL.
     */
    public class SpriteBatch {
        public FloatBuffer vertexBuffer;
        public Shader shader = null;
        /**
         * bindTexture only records the wanted texture here. The GL bind happens lazily in
         * addRotatedRect, which first flushes quads queued for the old texture.
         */
        public int boundTexture = -1;

        public float uvMinX = 0.0f;
        public float uvMinY = 0.0f;
        public float uvMaxX = 1.0f;
        public float uvMaxY = 1.0f;

        public int currentTexture = -1;
        /**
         * Negative colours are the "not set" marker after begin. Quads are dropped until setColor
         * gives a non-negative alpha.
         */
        public float colorR = -1.0f;
        public float colorG = -1.0f;
        public float colorB = -1.0f;
        public float colorA = -1.0f;
        /**
         * Added to every quad position when it is queued, so changing it later does not move quads
         * already in the buffer.
         */
        public IntPoint offset = new IntPoint(0, 0);
        public ClipRect clipRect = new ClipRect();
        public int quadCount = 0;

        /**
         * Activates the shader, forgets the bound texture and the colour, and resets the batch
         * count. The first quad after begin therefore binds its texture, and nothing draws until
         * setColor is called.
         */
        public void begin() {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            this.shader.use();
            this.currentTexture = -1;
            this.quadCount = 0;
            this.colorR = -1.0f;
            this.colorG = -1.0f;
            this.colorB = -1.0f;
            this.colorA = -1.0f;
        }

        public void bindTexture(int textureId) {
            this.boundTexture = textureId;
        }

        public void drawQuad(float x, float y, float w, float h, float rotation) {
            addRotatedRect(x, y, w, h, rotation, 4);
        }

        /**
         * Takes the four corners in the order bottom-left, top-left, top-right, bottom-right (y
         * down) and writes two triangles (0,1,3) and (1,3,2) with the current colour. Quads whose
         * bounding box lies wholly outside the clip are dropped; partly visible ones are kept
         * whole.
         */
        public final void addClippedQuad(float[][] coords) {
            float minX = coords[0][0];
            float maxX = coords[0][0];
            float minY = coords[0][1];
            float maxY = coords[0][1];
            for (int i = 1; i < coords.length; i++) {
                if (minX > coords[i][0]) {
                    minX = coords[i][0];
                }
                if (maxX < coords[i][0]) {
                    maxX = coords[i][0];
                }
                if (minY > coords[i][1]) {
                    minY = coords[i][1];
                }
                if (maxY < coords[i][1]) {
                    maxY = coords[i][1];
                }
            }
            // For example with a 0–600 horizontal clip, a quad spanning x 610–700 is skipped,
            // while one spanning 590–700 is queued in full.
            if (!(maxX < this.clipRect.left || minX > this.clipRect.right || minY > this.clipRect.bottom || maxY < this.clipRect.top)) {
                float[] color = {this.colorR, this.colorG, this.colorB, this.colorA};
                this.vertexBuffer.put(coords[0]);
                this.vertexBuffer.put(color);
                this.vertexBuffer.put(coords[1]);
                this.vertexBuffer.put(color);
                this.vertexBuffer.put(coords[3]);
                this.vertexBuffer.put(color);
                this.vertexBuffer.put(coords[1]);
                this.vertexBuffer.put(color);
                this.vertexBuffer.put(coords[3]);
                this.vertexBuffer.put(color);
                this.vertexBuffer.put(coords[2]);
                this.vertexBuffer.put(color);
                // Each queued quad is 6 vertices of 9 floats, so the 6912-byte buffer from init
                // holds exactly 32 quads. The batch is drawn as soon as 31 quads are queued, so
                // the buffer cannot overflow.
                if (++this.quadCount + 1 >= 32) {
                    flush();
                }
                GameEngine.this.quadCount++;
            }
        }

        /**
         * Offsets the rectangle, rotates its corners by rotation degrees around a pivot and queues
         * it. Pivot 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right and any other value
         * the centre; drawQuad passes 4, the centre.
         */
        public void addRotatedRect(float x, float y, float w, float h, float rotation, int pivot) {
            if (this.colorA >= 0.0f) {
                if (this.boundTexture != this.currentTexture) {
                    flush();
                    this.currentTexture = this.boundTexture;
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.currentTexture);
                }
                float screenX = x + this.offset.x;
                float screenY = y + this.offset.y;
                float[][] verts = {
                        {screenX, screenY + h, 0.0f, this.uvMinX, this.uvMaxY},
                        {screenX, screenY, 0.0f, this.uvMinX, this.uvMinY},
                        {screenX + w, screenY, 0.0f, this.uvMaxX, this.uvMinY},
                        {screenX + w, screenY + h, 0.0f, this.uvMaxX, this.uvMaxY}
                };
                if (rotation != 0.0f) {
                    float pivotX = screenX;
                    float pivotY = screenY;
                    switch (pivot) {
                        case 0:
                            pivotX += 0.0f;
                            pivotY += 0.0f;
                            break;
                        case 1:
                            pivotX += w;
                            pivotY += 0.0f;
                            break;
                        case 2:
                            pivotX += 0.0f;
                            pivotY += h;
                            break;
                        case 3:
                            pivotX += w;
                            pivotY += h;
                            break;
                        default:
                            pivotX += w / 2.0f;
                            pivotY += h / 2.0f;
                            break;
                    }
                    float angleRad = degToRad(rotation);
                    float sinA = sinRad(angleRad);
                    float cosA = cosRad(angleRad);
                    for (int i = 0; i < 4; i++) {
                        // Standard 2D rotation about the pivot. For example a 10×10 square at the
                        // origin rotated 90° about (5,5) moves corner (0,10) to (0,0).
                        float nx = ((verts[i][0] - pivotX) * cosA) - ((verts[i][1] - pivotY) * sinA) + pivotX;
                        float ny = ((verts[i][0] - pivotX) * sinA) + ((verts[i][1] - pivotY) * cosA) + pivotY;
                        verts[i][0] = nx;
                        verts[i][1] = ny;
                    }
                }
                addClippedQuad(verts);
            }
        }

        /**
         * Draws the queued quads as triangles and counts one engine draw call. The buffer position
         * is rewound even when nothing was queued, so the next quad starts at the beginning.
         */
        public final void flush() {
            if (this.quadCount != 0) {
                this.quadCount = minInt(this.quadCount, 32);
                this.shader.setVertices(this.vertexBuffer);
                // Six vertices per queued quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.quadCount * 6);
                this.quadCount = 0;
                GameEngine.this.drawCalls++;
            }
            this.vertexBuffer.position(0);
        }

        public void setColor(float r, float g, float b, float a) {
            this.colorR = r;
            this.colorG = g;
            this.colorB = b;
            this.colorA = a;
        }

        /**
         * A direct buffer in native byte order is needed for GL vertex data. Its 6912 bytes hold
         * 1728 floats, and init must run before any quad is queued.
         */
        public void init(Shader shader) {
            this.shader = shader;
            ByteBuffer buffer = ByteBuffer.allocateDirect(6912);
            buffer.order(ByteOrder.nativeOrder());
            this.vertexBuffer = buffer.asFloatBuffer();
            this.vertexBuffer.position(0);
            this.currentTexture = -1;
        }

        public boolean isInitialized() {
            return this.vertexBuffer != null;
        }

        public void setOffset(IntPoint offset) {
            this.offset = offset;
        }

        /**
         * Stores the clip as the edges cx, cy, cx+cw and cy+ch. For example (0, 0, 600, 800) clips
         * to a 600×800 area at the origin.
         */
        public void setClip(int cx, int cy, int cw, int ch) {
            this.clipRect.set(cx, cy, cx + cw, cy + ch);
        }

        /**
         * Takes a minimum and a size and stores the minimum and maximum. For example u 0.25 with
         * size 0.125 spans 0.25 to 0.375.
         */
        public void setUv(float minU, float minV, float uSize, float vSize) {
            this.uvMinX = minU;
            this.uvMinY = minV;
            this.uvMaxX = minU + uSize;
            this.uvMaxY = minV + vSize;
        }

        /**
         * Draws whatever is still queued, then releases the shader's attributes and program, so
         * the next pass must call begin again.
         */
        public void end() {
            flush();
            this.shader.disableAttributes();
            this.shader.unuse();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }
}
