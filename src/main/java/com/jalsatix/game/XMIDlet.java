/*
 * Entry point of the game as a MIDlet and holder of its single instance. The constructor stores
 * the instance and pushes settings into the image, font and canvas classes. startApp then builds
 * the World with an 80 ms frame period once, shows the canvas and runs the world on its own
 * thread. Static helpers read application properties and open a URL through platformRequest: run()
 * performs the request and reports the outcome through gotoValue, which runPlatformRequest reads
 * on the calling thread.
 */
package com.jalsatix.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameUtils;
import unnamed.Image2;
import unnamed.World;

public class XMIDlet extends MIDlet implements Runnable{
    public static final int SPF = 80;   //Duration per frame;1000/80=12.5 fps
    private static XMIDlet instance;
    private static Thread thread;
    private World world;

    //url jump parameter
    private boolean useNewThread = false;
    private boolean setFullScreen = false;
    private int gotoValue = -1;// -1untaked over 0fail  1success
    private String url = "";

    public XMIDlet() {
        // Set before setParam, so the instance is already available to static helpers while the
        // canvas is being configured.
        instance = this;
        setParam();
    }

    public static XMIDlet getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static Thread getThread() {
        return thread;
    }

    protected void startApp() {
        // The null check keeps a resume after pauseApp from creating a second World and a second
        // thread.
        if (world == null) {
            world = new World(SPF);
            getDisplay().setCurrent(GameCanvas.getInstance());
            thread = new Thread(world);
            thread.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean flag) {
        getDisplay().setCurrent(null);
        world = null;
        notifyDestroyed();
    }

    public static void quitApp() {
        // instance is cleared afterwards, so any static helper called after quitApp fails with a
        // NullPointerException.
        instance.destroyApp(true);
        instance = null;
    }

    public static String getProperty(String key) {
        // A missing property comes back as an empty string, never null.
        String value = instance.getAppProperty(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static boolean equalsProperty(String key, String value) {
        boolean equals = false;
        String property = getProperty(key);
        // A missing or blank property never matches. Only the argument is trimmed, so a property
        // stored with surrounding spaces does not equal its trimmed text.
        if (property != null && !"".equals(property.trim())) {
            if (property.equals(value.trim())) {
                equals = true;
            }
        }
        return equals;
    }

    private void setMIDletJumpWapParam(boolean useNewThread, boolean setFullScreen) {
        this.useNewThread = useNewThread;
        this.setFullScreen = setFullScreen;
    }

    public static boolean gotoWebSite(String url, boolean fail) {
        System.out.println("[URL] = " + url);
        boolean gotoSite = false;
        // The flag passed in is returned as is unless the request reports success, in which case
        // the result is true.
        gotoSite = instance.runPlatformRequest(url, fail);
        return gotoSite;
    }

    private boolean runPlatformRequest(String url, boolean success) {
        this.url = url;
        // gotoValue is reset so the wait loop below ends only once this request has reported.
        gotoValue = -1;
        if (this.useNewThread) {
            Thread thread = new Thread(this);
            thread.start();
            // Polls every 500 ms on the calling thread until the worker's run() sets gotoValue to
            // 0 or 1. run() always sets one of them, even when platformRequest throws.
            while (gotoValue == -1) {
                GameUtils.sleep(500L);
            }
        } else {
            // When enabled, full screen is left for the duration of the request and restored
            // afterwards.
            if (this.setFullScreen) {
                GameCanvas.setFullScreen(false);
            }
            instance.run();
            if (this.setFullScreen) {
                GameCanvas.setFullScreen(true);
            }
        }
        // Only a reported success can turn the result to true; a failure keeps the flag the caller
        // passed.
        if (gotoValue == 1) {
            success = true;
        }
        return success;
    }

    public void run() {
        gotoValue = -1;
        boolean gotoSite = false;
        try {
            // Any Throwable from platformRequest is caught and counted as a failure.
            gotoSite = instance.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (gotoSite) {
            gotoValue = 1;
        } else {
            gotoValue = 0;
        }
    }

    //额外的系统参数设置
    private void setParam() {
        // Runs from the constructor, before startApp, so these static settings are in place before
        // the canvas and world are first used.
        setMIDletJumpWapParam(false, false);
        setXImageParam();
        setCanvasParam();
    }


    /**
     * 设置XImage系统参数
     */
    private void setXImageParam() {
        Image2.setUseNative(true);
    }

    /**
     * 设置MIDlet系统参数
     */
    private void setMIDletParam() {
        setMIDletJumpWapParam(false, false);
    }

    /**
     * 设置画布系统参数
     */
    private void setCanvasParam() {
        BitmapFont.setUseSystemFont(true);  //是否使用系统字库
        GameCanvas.setupScreen(true, 0xB0, 0xD0);  //paint前是否清屏，屏幕宽高
        GameCanvas.loadBackground(true);  //是否加载背景
        GameCanvas.resetFlags(false, false, false);  //是则否屏幕全屏，是否是触摸屏，是否允许屏幕方向变化
        // Both key tables come from methods that return null.
        GameCanvas.setKeyCodes(getArrowKeyValue(), getNumKeyValue());  //设置方向键数值和数字键数值
        GameCanvas.markFinished(true);  //游戏中所需素材资源是否打包结束
        GameCanvas.setMidlet(this);  //MIDlet
        GameCanvas.resume(false);  //是否在resume中重置GC
        GameCanvas.updateSize(false, -1, -1);  //宽高是否自适应
    }

    private int[] getArrowKeyValue() {
        return null;
    }

    private int[] getNumKeyValue() {
        return null;
    }
}
