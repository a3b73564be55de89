/*
 * Stand-in for the Android device and the people and Lua scripts in front of it: starts one of the
 * project's programs under Robolectric and feeds it lines, printing each line and what came of it.
 *   game SCRIPT        starts org.cocos2dx.lua.AppActivity, then runs the script's lines
 *   demo [LINE ...]    starts com.md.videosdkshell.MainActivity; a bare word other than an action
 *                      (wait, back) taps the button of that id
 * A line is a Lua call, Class.method(arg, ...) on a public static method ("strings", ints, booleans,
 * `activity` for the running AppActivity), which may go on with .method(arg, ...) on its result, and
 * where the word `callback` stands for a Java callback interface whose calls are printed and a
 * "string" for a JSONObject parameter is parsed as one; or a user
 * action: tap ID, type ID TEXT, back, menu ID, wait, ($ stands for the last value a call returned)
 * shot FILE.png; or WeChat's answer: wechat ERRCODE [CODE] to a login, wechat pay to a payment (unpaid:
 * the user cancels; it comes back as an activity result to the program's first screen).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.md.videosdkshell.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w731dp-h411dp-land")
public class Host {
    private static final Pattern PART = Pattern.compile("\\.(\\w+)\\(((?:\"(?:[^\"\\\\]|\\\\.)*\"|[^()\"])*)\\)");
    private static final Object CALLBACK = new Object();
    private static final Pattern ARG = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+)");

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts;
    private Object front;
    private Object last;

    public static void main(String[] args) {
        System.setProperty("host.args", String.join("\n", args));
        List<Failure> failures = JUnitCore.runClasses(Host.class).getFailures();
        failures.forEach(f -> System.out.println(f.getTrace()));
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = Arrays.asList(System.getProperty("host.args", "").split("\n"));
        List<String> lines = new ArrayList<>();
        if (args.get(0).equals("game")) {
            start(AppActivity.class);
            lines.addAll(Files.readAllLines(Paths.get(args.get(1))));
        } else if (args.get(0).equals("demo")) {
            start(MainActivity.class);
            for (String a : args.subList(1, args.size())) lines.add(a.matches("\\w+") && !a.matches("wait|back") ? "tap " + a : a);
        } else {
            throw new IllegalArgumentException("usage: game SCRIPT | demo [LINE ...]");
        }
        for (String line : lines) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) step(line.trim());
        }
    }

    /** Starts the program's first screen, as the launcher would. */
    public <T extends Activity> T start(Class<T> activity) throws Exception {
        AccountServer.start();
        countWork();
        if (SystemClock.elapsedRealtime() < 3_600_000) ShadowSystemClock.advanceBy(Duration.ofHours(1)); // a device up for a while
        stack.push(Robolectric.buildActivity(activity).setup());
        report();
        return activity.cast(stack.peek().get());
    }

    /** The game started with the SDK inited and nobody logged in, as the tests begin. */
    public AppActivity startGame() throws Exception {
        AppActivity game = start(AppActivity.class);
        com.garrerex.YGFamily.sdk.XdSdk.initSdk("game", "key", "secret", 1);
        settle();
        if (com.xd.sdklib.helper.XDUser.hasLoggedin()) com.xd.sdklib.helper.XDUser.logout();
        NativeSide.CALLS.clear();
        return game;
    }

    public void step(String line) throws Exception {
        System.out.println("> " + line);
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "wait": settle(); break;
            case "tap": view(w[1]).performClick(); break;
            case "type": ((TextView) view(w[1])).setText(w.length < 3 ? "" : w[2].equals("$") ? String.valueOf(last) : w[2]); break;
            case "back": // the back key, pressed and released, as the device sends it
                android.view.Window.Callback screen = front instanceof Dialog ? (Dialog) front : stack.peek().get();
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "menu": shadowOf(stack.peek().get()).clickMenuItem(id(w[1])); break;
            case "shot": shot(w[1]); break;
            case "wechat": {
                if (w[1].equals("pay")) { // unpaid, as billing stand-ins answer: the user cancels in WeChat
                    PayResp unpaid = new PayResp();
                    unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                    android.os.Bundle answer = new android.os.Bundle();
                    unpaid.toBundle(answer);
                    shadowOf(stack.peekLast().get()).callOnActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtras(answer));
                    break;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = Integer.parseInt(w[1]);
                resp.code = w.length > 2 ? w[2] : null;
                weChatAnswers(resp);
                break;
            }
            default: luaCall(line);
        }
        report();
    }

    private void luaCall(String line) throws Exception {
        Matcher m = PART.matcher(line);
        if (!m.find() || !line.substring(0, m.start()).matches("[\\w.]+")) {
            throw new IllegalArgumentException("not a line: " + line);
        }
        Class<?> type = type(line.substring(0, m.start()));
        Object target = null;
        Method method = null;
        for (int end = m.start(); end < line.length(); end = m.end()) {
            if (end > m.start() && !(m.find() && m.start() == end)) throw new IllegalArgumentException("not a line: " + line);
            List<Object> args = new ArrayList<>();
            for (Matcher a = ARG.matcher(m.group(2)); a.find(); ) {
                args.add(a.group(1) != null ? a.group(1).replaceAll("\\\\(.)", "$1") : value(a.group(2)));
            }
            method = method(target == null ? type : target.getClass(), target == null, m.group(1), args);
            Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (args.get(i) == CALLBACK) args.set(i, callback(params[i]));
                if (params[i] == org.json.JSONObject.class && args.get(i) instanceof String) {
                    args.set(i, new org.json.JSONObject((String) args.get(i)));
                }
            }
            try {
                target = method.invoke(target, args.toArray());
            } catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
                return;
            }
        }
        if (method.getReturnType() != void.class) System.out.println("= " + (last = target));
    }

    private static Method method(Class<?> type, boolean isStatic, String name, List<Object> args) {
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) != isStatic || !method.getName().equals(name)) continue;
            Class<?>[] params = method.getParameterTypes();
            if (method.isVarArgs() && args.size() >= params.length - 1 && !fits(params, args)) {
                List<Object> rest = args.subList(params.length - 1, args.size());
                Object packed = java.lang.reflect.Array.newInstance(params[params.length - 1].getComponentType(), rest.size());
                for (int i = 0; i < rest.size(); i++) java.lang.reflect.Array.set(packed, i, rest.get(i));
                List<Object> all = new ArrayList<>(args.subList(0, params.length - 1));
                all.add(packed);
                if (!fits(params, all)) continue;
                args.clear();
                args.addAll(all);
            }
            if (fits(params, args)) return method;
        }
        throw new IllegalArgumentException("no public " + (isStatic ? "static " : "") + "method " + type.getSimpleName()
                + "." + name + " for " + args.size() + " arguments");
    }

    /** The word `callback` stands for a Java callback interface: each call on it is printed. */
    private static Object callback(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(CALLBACK, a);
            System.out.println("callback <- " + type.getSimpleName() + "." + m.getName() + (a == null ? "[]" : Arrays.deepToString(a)));
            return null;
        });
    }

    private Object value(String a) {
        if (a.equals("true") || a.equals("false")) return Boolean.valueOf(a);
        if (a.equals("nil") || a.equals("null")) return null;
        if (a.equals("activity")) return AppActivity.getActivity();
        if (a.equals("callback")) return CALLBACK;
        if (a.equals("$")) return last;
        return a.contains(".") ? (Object) Double.valueOf(a) : (Object) Integer.valueOf(a);
    }

    private static boolean fits(Class<?>[] params, List<Object> args) {
        if (params.length != args.size()) return false;
        for (int i = 0; i < params.length; i++) {
            Object v = args.get(i);
            Class<?> p = params[i];
            boolean ok = v == null ? !p.isPrimitive()
                    : v == CALLBACK ? p.isInterface()
                    : v instanceof Integer ? p == int.class || p == long.class || p == Integer.class || p == Object.class
                    : v instanceof Double ? p == double.class || p == float.class
                    : v instanceof Boolean ? p == boolean.class || p == Boolean.class
                    : v instanceof String && p == org.json.JSONObject.class ? true
                    : p.isInstance(v);
            if (!ok) return false;
        }
        return true;
    }

    private static Class<?> type(String name) throws Exception {
        if (name.contains(".")) return Class.forName(name);
        Path classes = Paths.get("target/classes");
        List<String> found;
        try (Stream<Path> files = Files.walk(classes)) {
            found = files.filter(p -> p.getFileName().toString().equals(name + ".class"))
                    .map(p -> classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
                    .collect(Collectors.toList());
        }
        if (found.size() != 1) throw new IllegalArgumentException(name + ": " + found.size() + " classes by that name");
        return Class.forName(found.get(0));
    }

    private View view(String name) {
        int id = id(name);
        View v = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; v == null && i >= 0; i--) {
            if (onTop(dialogs.get(i))) v = dialogs.get(i).findViewById(id);
        }
        if (v == null) v = stack.peek().get().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return v;
    }

    private static int id(String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** The WeChat app answers this app at <package>.wxapi.WXEntryActivity, as it does on a device. */
    public static void weChatAnswers(BaseResp resp) {
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        answer.bundle = new android.os.Bundle();
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        resp.toBundle(answer.bundle);
        MMessageActV2.send(RuntimeEnvironment.getApplication(), answer);
    }

    /** The screen in front: a showing dialog, else the top activity. */
    public Object front() {
        return front;
    }

    /**
     * Runs the main looper, the GL thread and background work until all are quiet and every answer is
     * in, then lets the device's time pass for what is posted with a delay (animations, page slides),
     * up to a second a call, as the device would.
     */
    public void settle() throws InterruptedException {
        countWork();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        Duration passed = Duration.ZERO;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            report();
            quiet = main.isIdle() && WORK.get() == 0 ? quiet + 1 : 0;
            Duration next = main.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
            if (quiet == 3 && next.toMillis() > 0 && passed.plus(next).compareTo(Duration.ofSeconds(1)) <= 0) {
                main.idleFor(next);
                passed = passed.plus(next);
                quiet = 2;
            }
            Thread.sleep(10);
        }
    }

    /** Work handed to the SDK's background executors whose answer is not posted yet. */
    private static final AtomicInteger WORK = new AtomicInteger();

    /** Puts a counter before each background executor of the SDK, so that settle knows of work on its way. */
    private static void countWork() {
        count(com.xd.sdklib.helper.XDHTTPService.class, "WORKER");
        count(com.taptap.sdk.http.HttpClient.class, "WORKER");
        count(com.taptap.sdk.SdkUtils.class, "BACKGROUND");
    }

    private static void count(Class<?> owner, String name) {
        java.lang.reflect.Field field;
        try {
            field = owner.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        ExecutorService pool = ReflectionHelpers.getStaticField(field);
        if (pool instanceof Counted) return;
        // the field is final: the host writes it as a debugger would, before the SDK's first request
        sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
        unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), new Counted(pool));
    }

    private static final class Counted extends AbstractExecutorService {
        private final ExecutorService pool;

        Counted(ExecutorService pool) {
            this.pool = pool;
        }

        @Override
        public void execute(Runnable task) {
            WORK.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    WORK.decrementAndGet();
                }
            });
        }

        @Override
        public void shutdown() {
            pool.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return pool.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return pool.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return pool.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return pool.awaitTermination(timeout, unit);
        }
    }

    /** Prints what the last step brought: toasts, activities started or finished, the screen in front. */
    private void report() {
        ShadowLooper.idleMainLooper();
        Cocos2dxActivity.waitForGLThread();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                changed = true;
                if (started.getComponent() == null) {
                    System.out.println("intent: " + started);
                    continue;
                }
                System.out.println("started: " + started.getComponent().getClassName());
                try {
                    stack.push(Robolectric.buildActivity(Class.forName(target(started)).asSubclass(Activity.class), started).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("outside this program: " + started);
                }
            }
            while (stack.size() > 0 && stack.peek().get().isFinishing()) {
                changed = true;
                Activity done = stack.peek().get();
                System.out.println("finished: " + done.getClass().getName());
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) break;
                try {
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    continue;
                }
                ShadowLooper.idleMainLooper();
            }
        }
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (onTop(d)) dialog = d;
        Object now = dialog != null ? dialog : stack.isEmpty() ? null : stack.peek().get();
        if (now != front) System.out.println("screen: " + (now == null ? "none" : now.getClass().getName()));
        front = now;
    }

    /** The class an intent starts, through an activity-alias as Android resolves it. */
    private static String target(Intent intent) {
        try {
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            return info.targetActivity != null ? info.targetActivity : info.name;
        } catch (android.content.pm.PackageManager.NameNotFoundException outside) {
            return intent.getComponent().getClassName();
        }
    }

    /** A dialog that shows over the top activity. */
    private boolean onTop(Dialog d) {
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return d.isShowing() && !stack.isEmpty() && c == stack.peek().get();
    }

    /** Saves the screen in front as a PNG: the activity, with a showing dialog drawn over its middle. */
    public void shot(String file) throws Exception {
        View decor = stack.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (front instanceof Dialog) {
            View d = ((Dialog) front).getWindow().getDecorView();
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), png.toByteArray());
        System.out.println("saved: " + out);
    }
}
