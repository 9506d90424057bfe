package com.zalrefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app under Robolectric: the page's calls through the bridge, and what the
 * system does (intents, keys, permission answers, pushes, notifications, services, time, data).
 * It holds none of the app's logic; the start example (Start) and the tests drive it.
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    public ActivityController<AssistantActivity> assistant;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private int nextCallback = 1;
    private int nextStart = 1;
    private int seen;

    public Phone() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PageRecorder.scripts.clear();
        PhoneData.reset();
        freshProcess();
        shadowOf(app).checkActivities(true);
        // The system's parts that every phone has: the share chooser, the permission prompt and a
        // media player that plays.
        app(new JSONObject().put("label", "Android").put("package", "android").put("launcher", false)
            .put("filters", new JSONArray().put(new JSONObject().put("action", Intent.ACTION_CHOOSER))));
        app(new JSONObject().put("label", "Permissions").put("launcher", false)
            .put("package", app.getPackageManager().getPermissionControllerPackageName())
            .put("filters", new JSONArray().put(new JSONObject().put("action", "android.content.pm.action.REQUEST_PERMISSIONS"))));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Animations off (a developer option): Robolectric's frames advance its clock, and an
        // endless animation would make time run.
        android.animation.ValueAnimator.setDurationScale(0f);
    }

    /** The app's static fields as a new process has them (Robolectric keeps them between runs). */
    private static void freshProcess() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (Class<?> c : new Class<?>[] { MainActivity.class, AssistantActivity.class, AuroraWakeService.class,
                AuroraAccessibilityService.class, AuroraVoiceInteractionService.class, MusicService.class,
                ShareInboxPlugin.class }) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                Object none = null;
                if (t == boolean.class) none = false;
                else if (t == int.class) none = 0;
                else if (t == long.class) none = 0L;
                f.set(null, none);
            }
        }
    }

    /** A phone with the app started as its launcher starts it. */
    public static Phone launched() throws Exception {
        Phone phone = new Phone();
        phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return phone;
    }

    // ----- the page -----

    /** The app screen in front: the assistant while it is open, else MainActivity. */
    public Activity front() {
        return assistant != null && !assistant.get().isFinishing() ? assistant.get() : main.get();
    }

    public WebView webView() {
        return ((com.getcapacitor.BridgeActivity) front()).getBridge().getWebView();
    }

    /** Posts a call as the page's JavaScript does and waits for its answer (null if none came). */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextCallback++);
        callbacks.put(id, plugin + "." + ("addListener".equals(method) ? options.optString("eventName") : method));
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        long until = System.nanoTime() + ("addListener".equals(method) ? 200_000_000L : 5_000_000_000L);
        while (System.nanoTime() < until) {
            settle();
            for (String s : PageRecorder.scripts) {
                JSONObject reply = fromNative(s);
                if (reply != null && id.equals(reply.optString("callbackId"))) return reply;
            }
        }
        return null;
    }

    public JSONObject call(String plugin, String method, String options) throws Exception {
        return call(plugin, method, new JSONObject(options));
    }

    /** The answer's data; fails the caller when the call was rejected or not answered. */
    public JSONObject resolve(String plugin, String method, String options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        if (reply == null || !reply.getBoolean("success")) throw new AssertionError(plugin + "." + method + ": " + reply);
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    static JSONObject fromNative(String script) throws Exception {
        String head = "window.Capacitor.fromNative(";
        return script.startsWith(head) ? new JSONObject(script.substring(head.length(), script.length() - 1)) : null;
    }

    /** What the bridge sent the page since the last look, one line each. */
    public List<String> pageLines() throws Exception {
        List<String> out = new ArrayList<>();
        List<String> all = PageRecorder.scripts;
        for (; seen < all.size(); seen++) {
            String s = all.get(seen);
            JSONObject reply = fromNative(s);
            if (reply == null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^window\\.Capacitor\\.triggerEvent\\([\"']([^\"']+)[\"'], [\"']([^\"']+)").matcher(s);
                out.add(m.find() ? m.group(2) + " " + m.group(1) : "js " + s);
                continue;
            }
            String name = callbacks.getOrDefault(reply.optString("callbackId"), "?");
            if (reply.optBoolean("save")) out.add("event " + name + " " + reply.opt("data"));
            else if (reply.getBoolean("success")) out.add("reply " + name + " " + reply.opt("data"));
            else out.add("reject " + name + " " + reply.getJSONObject("error").optString("message"));
        }
        return out;
    }

    // ----- the system -----

    /** Runs what is due on the main thread and gives background threads a moment. */
    public void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        deliverActivities();
        lifecycles();
    }

    /** Lets ms milliseconds of phone time pass. */
    public void waitMs(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            settle();
        }
    }

    public void launch(Intent intent) throws Exception {
        if (main != null) end(main);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
    }

    /** Delivers an intent to the running MainActivity, as the system does for its single task. */
    public void newIntent(Intent intent) throws Exception {
        if (main == null) launch(intent);
        else toFront(main, intent);
        settle();
    }

    public void openAssistant(Intent intent) throws Exception {
        intent.setComponent(new ComponentName(app, AssistantActivity.class));
        if (assistant == null || assistant.get().isFinishing()) {
            assistant = Robolectric.buildActivity(AssistantActivity.class, intent).setup();
        } else {
            toFront(assistant, intent);
        }
        settle();
    }

    /** The user goes home: every open app screen goes to the background. */
    public void home() throws Exception {
        for (ActivityController<? extends Activity> c : screens()) background(c);
        settle();
    }

    /** The app's screens not yet destroyed, the assistant first. */
    private List<ActivityController<? extends Activity>> screens() {
        List<ActivityController<? extends Activity>> out = new ArrayList<>();
        for (ActivityController<? extends Activity> c : java.util.Arrays.asList(assistant, main)) {
            if (c != null && !c.get().isDestroyed()) out.add(c);
        }
        return out;
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> c) {
        return ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
    }

    /** Pauses and stops a screen, as far as it is not yet. */
    private static void background(ActivityController<? extends Activity> c) {
        Lifecycle.State s = state(c);
        if (s.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        if (s.isAtLeast(Lifecycle.State.STARTED)) c.stop();
    }

    /** Pauses, stops and destroys a screen, unless it is destroyed already. */
    private static void end(ActivityController<? extends Activity> c) {
        if (c.get().isDestroyed()) return;
        background(c);
        c.destroy();
    }

    /** A running screen gets a new intent in front: restarted when stopped, resumed when not in front. */
    private static void toFront(ActivityController<? extends Activity> c, Intent intent) {
        Lifecycle.State s = state(c);
        if (!s.isAtLeast(Lifecycle.State.STARTED)) c.restart();
        c.newIntent(intent);
        if (!s.isAtLeast(Lifecycle.State.RESUMED)) c.resume();
    }

    /** The system ends a screen that finished, and stops one whose task moved to the back. */
    private void lifecycles() {
        for (ActivityController<? extends Activity> c : screens()) {
            if (c.get().isFinishing()) {
                end(c);
            } else if (shadowOf(c.get()).isTaskMovedToBack()) {
                ReflectionHelpers.setField(shadowOf(c.get()), "isTaskMovedToBack", false);
                background(c);
            }
        }
    }

    public boolean volumeUp() throws Exception {
        boolean consumed = main.get().onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP,
            new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        return consumed;
    }

    /**
     * Answers the newest permission prompt of an app screen still open, as the system does: as the
     * result of the permission activity that the request started. False when none is open.
     */
    public boolean answerPermission(boolean grant) throws Exception {
        for (ActivityController<? extends Activity> c : screens()) {
            if (c.get().isFinishing()) continue;
            ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
            if (r == null || answered.contains(r)) continue;
            answered.add(r);
            int[] results = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
            else shadowOf(app).denyPermissions(r.requestedPermissions);
            shadowOf(c.get()).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            settle();
            return true;
        }
        return false;
    }

    public void push(Map<String, String> data) throws Exception {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        Robolectric.buildService(NotifyService.class).create().get().onMessageReceived(new RemoteMessage(b));
        settle();
    }

    public StatusBarNotification[] notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    public StatusBarNotification notification(int id) {
        for (StatusBarNotification n : notifications()) if (n.getId() == id) return n;
        return null;
    }

    static String describe(StatusBarNotification n) {
        Notification x = n.getNotification();
        StringBuilder actions = new StringBuilder();
        if (x.actions != null) for (Notification.Action a : x.actions) actions.append(actions.length() > 0 ? ", " : "").append(a.title);
        return n.getId() + " " + x.getChannelId() + " \"" + x.extras.getCharSequence(Notification.EXTRA_TITLE)
            + "\" \"" + x.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" [" + actions + "]";
    }

    /** Fires a notification's content intent ("content") or the action with that title, with reply text for inline input. */
    public void fire(int id, String target, String replyText) throws Exception {
        Notification n = notification(id).getNotification();
        PendingIntent pi = n.contentIntent;
        Intent fillIn = new Intent();
        if (!"content".equals(target)) {
            for (Notification.Action a : n.actions) {
                if (!a.title.toString().equals(target)) continue;
                pi = a.actionIntent;
                if (a.getRemoteInputs() != null && replyText != null) {
                    Bundle typed = new Bundle();
                    typed.putCharSequence(a.getRemoteInputs()[0].getResultKey(), replyText);
                    android.app.RemoteInput.addResultsToIntent(a.getRemoteInputs(), fillIn, typed);
                }
            }
        }
        pi.send(app, 0, fillIn);
        settle();
    }

    /** Runs the services that the app asked to start or stop, with the intents they were sent. */
    public List<String> runServices() throws Exception {
        List<String> out = new ArrayList<>();
        endSelfStopped(out);
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
            out.add("stopped " + i.getComponent().getShortClassName());
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    services.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.withIntent(i).startCommand(0, nextStart++);
            out.add("started " + i.getComponent().getShortClassName() + (i.getAction() != null ? " " + i.getAction() : ""));
            endSelfStopped(out);
            settle();
        }
        return out;
    }

    /** The system ends a service once it has stopped itself. */
    private void endSelfStopped(List<String> out) {
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (!shadowOf(c.get()).isStoppedBySelf()) continue;
            it.remove();
            c.destroy();
            out.add("stopped " + new ComponentName(app, c.get().getClass()).getShortClassName());
        }
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : c.get();
    }

    /** Activities the app started: its own screens are opened, the others are listed. */
    private final List<Intent> otherActivities = new ArrayList<>();
    private final List<Intent> ownScreens = new ArrayList<>();

    private void deliverActivities() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            String cls = i.getComponent() != null ? i.getComponent().getClassName() : "";
            if (cls.equals(MainActivity.class.getName())) newIntent(i);
            else if (cls.equals(AssistantActivity.class.getName())) openAssistant(i);
            else {
                otherActivities.add(i);
                continue;
            }
            ownScreens.add(i);
        }
    }

    /** The app's own screens that the app or the system opened since the last look. */
    public List<Intent> openedScreens() {
        List<Intent> out = new ArrayList<>(ownScreens);
        ownScreens.clear();
        return out;
    }

    /** Activities started in other apps since the last look; a permission prompt is the system's own. */
    public List<Intent> startedActivities() throws Exception {
        List<Intent> out = new ArrayList<>();
        for (Intent i : otherActivities) if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) out.add(i);
        otherActivities.clear();
        return out;
    }

    /** Permission prompts opened since the last look, their permissions each. */
    public List<String> prompts() {
        List<String> out = new ArrayList<>();
        for (Intent i : otherActivities) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) continue;
            out.add(String.join(" ", i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        }
        return out;
    }

    /** The user taps Aurora's Quick Settings tile: the system binds the tile and starts what it asks for. */
    public void tile() throws Exception {
        IQSService qs = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(), new Class<?>[] { IQSService.class },
            (proxy, method, args) -> {
                if (method.getName().equals("startActivity")) ((PendingIntent) args[1]).send();
                return method.getReturnType() == boolean.class ? false : null;
            });
        Binder system = new Binder();
        system.attachInterface(qs, IQSService.class.getName());
        AuroraTileService tile = Robolectric.buildService(AuroraTileService.class).create().get();
        tile.onBind(new Intent().putExtra(TileService.EXTRA_SERVICE, system).putExtra(TileService.EXTRA_TOKEN, new Binder()));
        tile.onClick();
        settle();
    }

    /** The system shows Aurora's voice session (the assistant gesture), with Aurora ready as the assistant. */
    public void voice() throws Exception {
        if (AuroraVoiceInteractionService.instance == null) {
            Robolectric.buildService(AuroraVoiceInteractionService.class).create().get().onReady();
        }
        Robolectric.buildService(AuroraVoiceSessionService.class).create().get().onNewSession(new Bundle()).onShow(new Bundle(), 0);
        settle();
    }

    /** The visible texts of the app screen in front. */
    public List<TextView> screen() {
        List<TextView> out = new ArrayList<>();
        texts(front().getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), out);
    }

    /** The user taps the screen in front a quarter down from its top (outside the assistant card's pill). */
    public void tap() throws Exception {
        View screen = front().getWindow().getDecorView();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screen.getWidth() / 2f, screen.getHeight() / 4f, 0));
        }
        settle();
    }

    /** https requests answered so far by web(). */
    public final AtomicInteger webRequests = new AtomicInteger();
    private static HttpServer web;

    /**
     * From now on the phone's https requests are answered from the files under dir (the URL's
     * path is the file's; no file: 404), by a server on this machine's loopback.
     */
    public void web(File dir) throws IOException {
        if (web != null) web.stop(0);
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            webRequests.incrementAndGet();
            File f = new File(dir, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        // The handler is the JVM's for good, so it reads the newest server from a property.
        System.setProperty("zalrefen.web", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL(System.getProperty("zalrefen.web") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // An earlier phone of this JVM set it.
        }
    }

    // ----- data on the phone -----

    /** Installs an app: label, package, launcher (default true) and filters [{action, category, scheme, type}]. */
    public void app(JSONObject spec) throws Exception {
        String pkg = spec.getString("package");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = spec.getString("label");
        pm.installPackage(info);
        ActivityInfo activity = pm.addActivityIfNotPresent(cn);
        activity.exported = true;
        activity.nonLocalizedLabel = spec.getString("label");
        activity.applicationInfo = info.applicationInfo;
        if (spec.optBoolean("launcher", true)) {
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, f);
        }
        JSONArray filters = spec.optJSONArray("filters");
        for (int k = 0; filters != null && k < filters.length(); k++) {
            JSONObject fs = filters.getJSONObject(k);
            IntentFilter f = new IntentFilter(fs.getString("action"));
            f.addCategory(fs.optString("category", Intent.CATEGORY_DEFAULT));
            if (fs.has("scheme")) f.addDataScheme(fs.getString("scheme"));
            if (fs.has("type")) f.addDataType(fs.getString("type"));
            pm.addIntentFilterForActivity(cn, f);
        }
    }

    /** Rows for the content provider of an authority (contacts, media, another app's files). */
    public List<String> data(String authority, JSONArray rows) throws Exception {
        PhoneData.ensure(authority);
        List<String> uris = new ArrayList<>();
        for (int k = 0; k < rows.length(); k++) uris.add(PhoneData.insert(app, authority, rows.getJSONObject(k)));
        return uris;
    }

    public void camera(String id, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    public void battery(int level, int scale, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", level).putExtra("scale", scale).putExtra("status", status));
    }

    /** Installs a speech recognition service, so recognisers can be made. */
    public void recogniser() {
        ComponentName cn = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer");
        ServiceInfo s = shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        s.exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("android.speech.RecognitionService"));
    }

    /** What the newest recogniser hears: ready, rms, partial, results, error or end. False when it is destroyed or none was made. */
    public boolean speech(String event, String arg) throws Exception {
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (sr == null || shadowOf(sr).isDestroyed()) return false;
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(arg == null ? "" : arg)));
        switch (event) {
            case "ready": shadowOf(sr).triggerOnReadyForSpeech(new Bundle()); break;
            case "rms": shadowOf(sr).triggerOnRmsChanged(Float.parseFloat(arg)); break;
            case "partial": shadowOf(sr).triggerOnPartialResults(b); break;
            case "results": shadowOf(sr).triggerOnResults(b); break;
            case "error": shadowOf(sr).triggerOnError(Integer.parseInt(arg)); break;
            default: shadowOf(sr).triggerOnEndOfSpeech(); break;
        }
        settle();
        return true;
    }

    /** Connects the accessibility service, as the system does once it is switched on, over a window of these nodes. */
    public AccessibilityNodeInfo accessibility(JSONArray nodes) throws Exception {
        AuroraAccessibilityService svc = Robolectric.buildService(AuroraAccessibilityService.class).create().get();
        svc.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setVisibleToUser(true);
        for (int k = 0; k < nodes.length(); k++) {
            JSONObject n = nodes.getJSONObject(k);
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            if (n.has("text")) child.setText(n.getString("text"));
            child.setClickable(n.optBoolean("clickable"));
            child.setEditable(n.optBoolean("editable"));
            child.setFocused(n.optBoolean("focused"));
            child.setScrollable(n.optBoolean("scrollable"));
            child.setVisibleToUser(true);
            shadowOf(root).addChild(child);
        }
        shadowOf(svc).setRootInActiveWindow(root);
        return root;
    }

    static Map<String, String> strings(JSONObject o) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, String.valueOf(o.get(key)));
        }
        return m;
    }
}
